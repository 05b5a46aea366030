/*
 * Assembles, as plain strings, the SQLite statements and WHERE conditions run against the notes
 * and SyncAccount tables. Small helpers render single comparisons. andAll and orAll combine them
 * through join, and the results are nested into composite conditions such as unsyncedCondition,
 * which several statements share. Fixed statements are built once per instance as fields. Methods
 * build the statements that embed a caller's number or list. Statements containing ? expect their
 * bind arguments in the order the placeholders appear.
 */
package com.sylalor.colornote.data;

import com.sylalor.colornote.util.TextUtils2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NoteQueries {

    /**
     * Runs each element through TextUtils2.wrap, then lets TextUtils2.join place op between them;
     * andAll and orAll are its only callers.
     */
    private String join(String op, String... elements) {
        List<String> list = new ArrayList<String>();
        for (String element : elements) {
            list.add(TextUtils2.wrap(element));
        }
        return TextUtils2.join(op, list);
    }

    /**
     * Inlines the number into the SQL, so ("_id", 7) gives "(_id) = (7)"; equalsParam leaves a ?
     * to bind instead.
     */
    public String equalsValue(String field, long value) {
        return "(" + field + ") = (" + value + ")";
    }

    public String equalsParam(String field) {
        return "(" + field + ") = ?";
    }

    private String notEquals(String field, int value) {
        return "(" + field + ") != (" + value + ")";
    }

    private String greaterThan(String field, long value) {
        return "(" + field + ") > " + value;
    }

    private String notEmpty(String field) {
        return "(" + field + ") != ''";
    }

    public String isNull(String field) {
        return "(" + field + ") IS NULL";
    }

    /**
     * Field initializers run top to bottom, so each composed condition below must stay after the
     * fields it reads; the helper methods can be called from any initializer.
     */
    private final String isDirty = notEquals("dirty", 0);
    private final String isStaged = notEquals("staged", 0);
    private final String hasRevision = notEquals("revision", 0);
    private final String isActive = notEquals("active_state", 32);
    private final String hasText = orAll(
            notEmpty("title"),
            notEmpty("note"));
    private final String activeWithText = andAll(isActive, hasText);
    private final String notTypeFlag = notEquals("type", 256);
    private final String revisionOrContent = orAll(
            hasRevision,
            activeWithText);
    /**
     * Masks status with 16384 and compares the result to the mask, which is true only when that
     * bit is set; for example, status 16388 matches and status 4 does not.
     */
    private final String statusFlagSet = bitEquals(bitAnd("status", 16384), 16384);
    private final String statusFlagClear = not(statusFlagSet);
    /**
     * A row counts as unsynced when dirty or staged is nonzero, and it has a nonzero revision or
     * is an active note (active_state not 32) with a non-empty title or note, and status bit 16384
     * is clear.
     */
    private final String unsyncedCondition = andAll(orAll(isDirty, isStaged), revisionOrContent, statusFlagClear);
    /**
     * Folds staged into dirty and clears staged. SET expressions read the row's old values, so
     * dirty 1 with staged 2 becomes dirty 3 with staged 0.
     */
    public String mergeStagedSql = String.format(
            "UPDATE\n" +
            "    %1$s\n" +
            "SET %2$s = %2$s | %3$s,\n" +
            "    %3$s = 0\n" +
            "WHERE\n" +
            "    %3$s != 0\n",
            "notes", "dirty", "staged");
    public String countSql = String.format(
            "SELECT\n" +
                    "   COUNT(%s)\n" +
                    "FROM\n" +
                    "   %s\n" +
                    "WHERE\n" +
                    "   %s\n",
            "_id", "notes",
            unsyncedCondition);
    /**
     * Requires a revision above 0, a type other than 256, and an active_state that is neither 32
     * nor 256.
     */
    private final String uploadableCondition = andAll(
            greaterThan("revision", 0),
            notEquals("type", 256),
            notEquals("active_state", 32),
            notEquals("active_state", 256));
    private String countUploadableSql = String.format(
            "SELECT\n" +
                    "   COUNT(%s)\n" +
                    "FROM\n" +
                    "   %s\n" +
                    "WHERE\n" +
                    "   %s\n",
            "_id", "notes",
            uploadableCondition);
    /**
     * Takes two bind arguments: the new uuid first, then the uuid to match. Matching rows whose
     * type is not 256 get revision 0, dirty 1 and status bit 4096 set.
     */
    public String assignUuidSql = String.format(
            "UPDATE\n" +
                    "   %1$s\n" +
                    "SET\n" +
                    "   %2$s = ?,\n" +
                    "   %3$s = 0,\n" +
                    "   %4$s = %5$s,\n" +
                    "   %6$s = %6$s | %7$s\n" +
                    "WHERE\n" +
                    "   %8$s\n",
            "notes",
            "uuid", "revision", "dirty", 1,
            "status", 4096,
            andAll(
                    equalsParam("uuid"),
                    notTypeFlag
            ));
    /**
     * Has no WHERE clause, so on its own it sets dirty to 3 on every row; markDirtyByUuidSql
     * narrows it to one uuid.
     */
    public String markDirtySql = String.format(
            "UPDATE\n" +
                    "   %s\n" +
                    "SET\n" +
                    "   %s = %s\n",
            "notes",
            "dirty", 3
    );
    public String markDirtyByUuidSql = markDirtySql + whereSql(equalsParam("uuid"));
    private String selectAllSql = selectNotesSql(Collections.singletonList("*"));
    private String selectAllByUuidSql = selectAllSql + whereSql(equalsParam("uuid"));
    private String selectAllStagedSql = selectAllSql + whereSql(isStaged);
    public String selectIdUuidSql = selectNotesSql(Arrays.asList("_id", "uuid"));
    /**
     * Selects only _id, so callers read the id from column 0.
     */
    public String selectIdWithoutUuidSql = selectNotesSql(Collections.singletonList("_id")) +
            whereSql(isNull("uuid"));
    private String selectIdUuidRevisionSql = selectNotesSql(
            Arrays.asList("_id", "uuid", "revision"));
    private String selectByUuidAndStagedSql = selectNotesSql(Arrays.asList(
            "_id",
            "dirty",
            "staged",
            "revision",
            "uuid")) +
            whereSql(equalsParam("uuid"));
    /**
     * Bind order is the new uuid, then the _id; NoteUuidAssigner uses it to fill one row at a
     * time.
     */
    public String setUuidSql = String.format(
            "UPDATE\n" +
                    "   %s\n" +
                    "SET\n" +
                    "   %s = ?\n" +
                    "WHERE\n" +
                    "   %s = ?\n",
            "notes",
            "uuid",
            "_id");
    /**
     * Returns the count of unsynced rows, and for each row picks a date by dirty | staged: a value
     * of 1 takes modified_date, 2 takes minor_modified_date, and anything else takes the smaller
     * of the two. For example, dirty 1 with staged 2 gives 3, so the earlier date is used. MIN
     * then yields the oldest date over all the rows.
     */
    public final String oldestDirtyTimeSql = String.format(
            "SELECT\n" +
                    "  COUNT(_ID),\n" +
                    "  MIN(\n" +
                    "    CASE (%4$s | %5$s)\n" +
                    "    WHEN 1 THEN %1$s\n" +
                    "    WHEN 2 THEN %2$s\n" +
                    "    ELSE (CASE WHEN (%1$s < %2$s) THEN %1$s ELSE %2$s END)\n" +
                    "    END\n" +
                    "  ) as oldest_dirty_time\n" +
                    "FROM\n" +
                    "  %3$s\n" +
                    "WHERE\n" +
                    "  %6$s",
            "modified_date", "minor_modified_date", "notes",
            "dirty", "staged",
            unsyncedCondition);
    private String selectAllSyncAccountSql = selectSyncAccountSql(Collections.singletonList("*"));
    private String updateFbUserNameSql = String.format(
            "UPDATE\n" +
                    "   %s\n" +
                    "SET\n" +
                    "   %s = ?\n" +
                    "WHERE\n" +
                    "   %s = ?\n",
            "SyncAccount",
            "fb_user_name", "_id");
    private String updateBaseRevisionSql = String.format(
            "UPDATE\n" +
                    "   %s\n" +
                    "SET\n" +
                    "   %s = ?\n" +
                    "WHERE\n" +
                    "   %s = ?\n",
            "SyncAccount",
            "base_revision", "_id");
    private String updateRepositoryBuildSql = String.format(
            "UPDATE\n" +
                    "   %s\n" +
                    "SET\n" +
                    "   %s = ?,\n" +
                    "   %s = ?\n" +
                    "WHERE\n" +
                    "   %s = ?\n",
            "SyncAccount",
            "repository_built", "base_revision", "_id");
    public final String updateClientUuidSql = String.format(
            "UPDATE\n" +
                    "   %s\n" +
                    "SET\n" +
                    "   %s = ?,\n" +
                    "   %s = ?\n" +
                    "WHERE\n" +
                    "   %s = ?\n",
            "SyncAccount",
            "client_uuid", "auth_token", "_id");

    /**
     * Uses the same unsynced filter as countSql, orders by modified_date and then
     * minor_modified_date, and caps the result at limit rows; only _id is returned.
     */
    public String selectLimitedSql(int limit) {
        return String.format(
                "SELECT\n" +
                        "   %s\n" +
                        "FROM\n" +
                        "   %s\n" +
                        "WHERE\n" +
                        "   %s\n" +
                        "ORDER BY\n" +
                        "   %s, %s\n" +
                        "LIMIT\n" +
                        "   %s\n",
                "_id", "notes", unsyncedCondition,
                "modified_date", "minor_modified_date",
                limit);
    }

    /**
     * Resets each row whose revision is above oldRevision. For example, with oldRevision 10,
     * revision 12 becomes 0 with dirty 3, while revision 10 is left alone.
     */
    public String markRevisionSql(long oldRevision) {
        return String.format(
                "UPDATE\n" +
                        "   %s\n" +
                        "SET\n" +
                        "   %s = 0,\n" +
                        "   %s = %s\n" +
                        "WHERE\n" +
                        "   %s\n",
                "notes",
                "revision",
                "dirty", 3,
                greaterThan("revision", oldRevision));
    }

    public String selectSyncAccountSql(List<String> fields) {
        return String.format(
                "SELECT\n" +
                        "   %s\n" +
                        "FROM\n" +
                        "   %s\n",
                TextUtils2.join(", ", fields),
                "SyncAccount");
    }

    public String selectNotesSql(List<String> fields) {
        return String.format(
                "SELECT\n" +
                        "   %s\n" +
                        "FROM\n" +
                        "   %s\n",
                TextUtils2.join(", ", fields),
                "notes");
    }

    public String selectByUuidSql(List<String> fields) {
        return selectNotesSql(fields) +
                whereSql(equalsParam("uuid"));
    }

    public String selectStagedSql(List<String> fields) {
        return selectNotesSql(fields) +
                whereSql(isStaged);
    }

    /**
     * Both numbers are inlined rather than bound, and staged is cleared in the same statement; for
     * example, (5, 20) sets revision 20 and staged 0 on _id 5.
     */
    public String updateRevisionSql(long noteId, long newRevision) {
        return String.format(
                "UPDATE\n" +
                        "   %s\n" +
                        "SET\n" +
                        "   %s = %s,\n" +
                        "   %s = 0\n" +
                        "WHERE\n" +
                        "   %s = %s\n",
                "notes",
                "revision", newRevision,
                "staged",
                "_id", noteId);
    }

    /**
     * newRevision is inlined, and the single ? takes the uuid.
     */
    public String updateRevisionByUuidSql(long newRevision) {
        return String.format(
                "UPDATE\n" +
                        "   %s\n" +
                        "SET\n" +
                        "   %s = %s\n" +
                        "WHERE\n" +
                        "   %s = ?\n",
                "notes",
                "revision", newRevision,
                "uuid");
    }

    /**
     * staged is ORed with the row's old dirty while dirty becomes 0, so dirty 3 with staged 0
     * becomes dirty 0 with staged 3. The ids are joined with ", " directly into the IN list.
     */
    public String markDirtyByIdsSql(List<Long> noteIds) {
        return String.format(
                "UPDATE\n" +
                        "    %1$s\n" +
                        "SET %2$s = 0,\n" +
                        "    %3$s = %3$s | %2$s\n" +
                        "WHERE\n" +
                        "    %4$s IN (%5$s)\n",
                "notes", "dirty", "staged",
                "_id", TextUtils2.join(", ", noteIds));
    }

    private String bitAnd(String field, int value) {
        return "(" + field + ") & (" + value + ")";
    }

    private String bitEquals(String field, int value) {
        return "(" + field + ") = (" + value + ")";
    }

    private String not(String condition) {
        return "NOT (" + condition + ")";
    }

    private String andAll(String... elements) {
        return join("AND", elements);
    }

    private String orAll(String... elements) {
        return join("OR", elements);
    }

    /**
     * The result is appended after a SELECT or UPDATE built without a WHERE clause, as
     * selectByUuidSql does.
     */
    public String whereSql(String condition) {
        return "WHERE\n   " + condition + "\n";
    }
}
