/*
 * Handles deep-link intents that act on notes. A VIEW intent with the expected scheme, host and a
 * non-empty path is logged for analytics, then either answered as a feature query or dispatched by
 * path to create, find or update a text note or checklist. Note lookups and writes run on a
 * high-priority background task, which returns an Intent for the screen to open. The result is
 * started on the activity and reported through Firebase user actions as completed or failed, if
 * the incoming intent carries an action token. A stored preference remembers the last document
 * note touched by an action, giving later get and update requests a fallback target.
 */
package com.sylalor.colornote.w;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.AssistActionBuilder;

import com.sylalor.colornote.Analytics;
import com.sylalor.colornote.ViewUtils;
import com.sylalor.colornote.data.ChecklistItem;
import com.sylalor.colornote.data.InternalPrefs;
import com.sylalor.colornote.data.NoteColumns.NoteColumnsKeys;
import com.sylalor.colornote.data.NoteIntents;
import com.sylalor.colornote.data.NoteItem;
import com.sylalor.colornote.data.NoteQuery;
import com.sylalor.colornote.data.NoteSettings;
import com.sylalor.colornote.error.NoteException;
import com.sylalor.colornote.notetype.ChecklistNoteType;
import com.sylalor.colornote.util.Assertions;
import com.sylalor.colornote.util.BackgroundTask;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class AppActionHandler {

    private static final Logger log = Logger.getLogger("ColorNote.AppAction");

    /**
     * Checks only the action and host, not the scheme, so it is a looser test than the full
     * validation in handleAppAction. A missing data URI returns false before getHost could be
     * called on null.
     */
    public static boolean isAppActionIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            return false;
        }

        return (ACTION_VIEW.equals(intent.getAction()) && APPACTION_HOST.equals(intent.getData().getHost()));
    }

    /**
     * Implemented by the activity to answer the open_app_feature path; an activity that does not
     * implement it gets a failed status.
     */
    public interface FeatureHandler {
        boolean isFeatureSupported(String feature);
    }

    /**
     * Each guard returns silently, so a malformed intent produces no status report; only intents
     * that pass every check are logged and answered.
     */
    public static void handleAppAction(Activity a, Intent intent) {

        if (!ACTION_VIEW.equals(intent.getAction())) {
            return;
        }

        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }

        if (!COLORNOTE_SCHEME.equals(uri.getScheme())) {
            return;
        }
        if (!APPACTION_HOST.equals(uri.getHost())) {
            return;
        }

        if (uri.getPath() == null) {
            return;
        }

        // Rejecting an empty path guarantees substring(1) below has a leading slash to drop, so
        // for example /get_item_list is logged as get_item_list.
        if (uri.getPath().length() < 1) {
            return;
        }

        log.fine("AppAction handle : " + uri.toString());
        Analytics.logEvent(a, "APP", "APP_ACTION", "ACTION", uri.getPath().substring(1));

        // Feature requests are answered directly on the calling thread; every other path,
        // including unknown ones, goes through AppActionTask.
        if (APP_FEATURE_PATH.equals(uri.getPath())) {
            String feature = uri.getQueryParameter(PARAM_APP_FEATURE);
            handleFeature(a, intent, feature);
        } else {
            new AppActionTask(a, intent).execute();
        }
    }

    /**
     * The token extra ties this result to the assistant request, so without it nothing is
     * reported. The status is one of two type strings chosen by success, and the built action is
     * ended through FirebaseUserActions.
     */
    private static void reportActionStatus(final Intent intent, boolean success) {
        String actionId = intent.getStringExtra("actions.fulfillment.extra.ACTION_TOKEN");
        if (actionId == null) {
            return;
        }

        String RESULT_JSON_LD_TYPE = "http://schema.org/CompletedActionStatus";
        String ERROR_JSON_LD_TYPE = "http://schema.org/FailedActionStatus";

        String type;
        if (success) {
            type = RESULT_JSON_LD_TYPE;
        } else {
            type = ERROR_JSON_LD_TYPE;
        }

        AssistActionBuilder builder = new AssistActionBuilder();
        builder.setActionToken(actionId);
        builder.setActionStatus(type);

        Action action = builder.build();
        FirebaseUserActions.getInstance().end(action);
    }

    private static void handleFeature(Activity a, Intent intent, String feature) {
        boolean featureSupported;
        // The activity's support answer itself becomes the status, so an unsupported feature is
        // reported as failed.
        if (a instanceof FeatureHandler) {
            featureSupported = ((FeatureHandler) a).isFeatureSupported(feature);
            reportActionStatus(intent, featureSupported);
        } else {
            reportActionStatus(intent, false);
            Assertions.fail();
        }
    }

    /**
     * Runs on the background thread from AppActionTask. It matches the URI path against the known
     * action paths and passes on the relevant query parameters; parameters absent from the URI
     * arrive as null. An unmatched path fails an assertion and yields null, which onResult reports
     * as failure.
     */
    private static Intent dispatchAction(Activity activity, Intent intent) {
        Uri uri = intent.getData();

        if (APP_ADD_DIGITIAL_DOCUMENT_PATH.equals(uri.getPath())) {
            return createDigitalDocument(
                    activity,
                    uri.getQueryParameter(PARAM_BT_NAME),
                    uri.getQueryParameter(PARAM_BT_ARTICLE_BODY),
                    uri.getQueryParameter(PARAM_BT_DESCRIPTION),
                    uri.getQueryParameter(PARAM_BT_DISAMBIGUATING_DESCRIPTION));
        } else if (APP_GET_DIGITAL_DOCUMENT_PATH.equals(uri.getPath())) {
            return getDigitalDocument(activity, uri.getQueryParameter(PARAM_BT_AUTHOR),
                    uri.getQueryParameter(PARAM_BT_DATE_CREATED),
                    uri.getQueryParameter(PARAM_BT_DESCRIPTION),
                    uri.getQueryParameter(PARAM_BT_DISAMBIGUATING_DESCRIPTION));
        } else if (APP_UPDATE_DIGITAL_DOCUMENT_PATH.equals(uri.getPath())) {
            return updateDigitalDocument(activity,
                    uri.getQueryParameter(PARAM_BT_DESCRIPTION),
                    uri.getQueryParameter(PARAM_BT_DISAMBIGUATING_DESCRIPTION));
        } else if (APP_ADD_ITEM_LIST_PATH.equals(uri.getPath())) {
            return createItemList(activity,
                    uri.getQueryParameter(PARAM_BT_NAME),
                    uri.getQueryParameter(PARAM_BT_ITEM_LIST_ELEMENT_ITEMS),
                    uri.getQueryParameter(PARAM_BT_DESCRIPTION));
        } else if (APP_GET_ITEM_LIST_PATH.equals(uri.getPath())) {
            return getItemList(activity,
                    uri.getQueryParameter(PARAM_BT_NAME),
                    uri.getQueryParameter(PARAM_BT_DESCRIPTION),
                    uri.getQueryParameter(PARAM_BT_CATEGORY));
        } else if (APP_UPDATE_ITEM_LIST_PATH.equals(uri.getPath())) {
            return updateItemList(activity,
                    uri.getQueryParameter(PARAM_BT_NAME),
                    uri.getQueryParameter(PARAM_BT_ITEM_LIST_ELEMENT_ITEMS));
        }

        Assertions.failWithMessage("Unknown app action intent");
        return null;
    }

    /****************************************************************************
     * Create Digitial Document PARAMS expect |articleBody| or |name|.
     */
    private static Intent createDigitalDocument(Activity activity,
            String name, String articleBody, String description,
            String disambiguatingDescription) {

        // New notes go into the folder set as default in the note settings.
        int folder = NoteSettings.getDefaultFolder(activity);

        // With no name but a body, the title is derived from the body text, so either parameter
        // alone is enough; with neither, nothing is inserted and null signals failure.
        if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(articleBody)) {
            name = ViewUtils.extractTitle(articleBody);
        }

        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(articleBody)) {
            return null;
        }

        // The note is inserted before the view intent is returned, and its id is remembered as the
        // fallback for later get and update actions.
        Uri uri = NoteQuery.insertNote(activity, 0, 0, 0, folder, name, articleBody);
        long id = ContentUris.parseId(uri);
        log.severe("id ; " + id);
        recordAccess(activity, id);
        return NoteIntents.viewIntent(activity, uri, "APP_ACTION");
    }

    /****************************************************************************
     * Get Digitial Document
     */
    private static Intent getDigitalDocument(Activity activity, String author,
            String dateCreated, String description,
            String disambiguatingDescription) {

        // findNoteId returns 0 when neither the description nor the remembered id yields a note,
        // which maps to null and a failed status.
        long id = findNoteId(activity, dateCreated, description);

        if (id != 0) {
            // Opening a note through this path also makes it the new fallback target.
            recordAccess(activity, id);
            return NoteIntents.viewNoteIntent(activity, NoteColumnsKeys.CONTENT_URI, id, "APP_ACTION");
        }

        return null;
    }

    /****************************************************************************
     * Update Digitial Document
     */
    private static Intent updateDigitalDocument(Activity activity, String description, String disambiguatingDescription) {

        // Unlike get, no creation date is passed, so only the description or the remembered note
        // is used; the result opens the editor rather than the viewer.
        long id = findNoteId(activity, null, description);

        if (id != 0) {
            recordAccess(activity, id);
            return NoteIntents.editNoteIntent(activity, NoteColumnsKeys.CONTENT_URI, id);
        }

        return null;
    }

    /****************************************************************************
     * Update Item List
     */
    private static Intent updateItemList(Activity activity, String name, String itemListElementItems) {

        // With no name there is nothing to look up, so the item becomes a new checklist instead;
        // the same happens further down when no note has that name.
        if (TextUtils.isEmpty(name)) {
            return createItemList(activity, name, itemListElementItems, null);
        }

        long id;

        Cursor c = NoteQuery.queryByName(activity, name);
        if (c == null) {
            return null;
        }

        // Only the first matching row is used when several notes share the name.
        if (c.moveToNext()) {
            id = c.getLong(c.getColumnIndex("_id"));
        } else {
            c.close();
            return createItemList(activity, name, itemListElementItems, null);
        }

        c.close();

        Uri uri = ContentUris.withAppendedId(NoteColumnsKeys.CONTENT_URI, id);
        NoteItem note = NoteQuery.getNote(activity, uri);

        // A note that cannot be loaded, or is locked, is left untouched and the action fails.
        if (note == null) {
            return null;
        }

        if (note.isLocked()) {
            return null;
        }

        try {
            // The stored content is parsed into checklist items, the new unchecked item is
            // appended, and the list is serialized back. Title, folder, color, tag, reminder date
            // and category are passed unchanged, so only the content differs; for example, a
            // two-item list becomes three with the new item last.
            List<ChecklistItem> items = ChecklistNoteType.parseItems(note.getContent(activity));
            items.add(new ChecklistItem(itemListElementItems, false));
            String content = ChecklistNoteType.serializeItems(items);
            NoteQuery.updateNote(activity, uri,
                    note.getTitle(), note.getFolderId(), content, note.getColor(), note.getTag(),
                    note.getReminderDate(), note.getCategory());

            return NoteIntents.viewNoteIntent(activity, NoteColumnsKeys.CONTENT_URI, id, "APP_ACTION");
        } catch (NoteException e) {
        }

        // Also reached when a NoteException is caught above, so the action is reported as failed.
        return null;
    }

    /****************************************************************************
     * Get Item List
     */
    private static Intent getItemList(Activity activity, String name, String description, String category) {

        long id;

        // The list is found by name alone; description and category play no part in the lookup.
        Cursor c = NoteQuery.queryByName(activity, name);
        if (c == null) {
            return null;
        }

        if (c.moveToNext()) {
            id = c.getLong(c.getColumnIndex("_id"));
        } else {
            c.close();
            return null;
        }

        c.close();
        // Unlike the document actions, finding a list here does not record it as the fallback
        // note.
        return NoteIntents.viewNoteIntent(activity, NoteColumnsKeys.CONTENT_URI, id, "APP_ACTION");
    }

    /****************************************************************************
     * Create Item List
     */
    private static Intent createItemList(Activity activity,
            String name, String itemListElementItems, String description) {
        String content;
        // A missing item leaves content null, so a list can still be requested with only a title;
        // a present item becomes a single unchecked checklist entry.
        if (itemListElementItems == null) {
            content = null;
        } else {
            List<ChecklistItem> items = new ArrayList<ChecklistItem>();
            items.add(new ChecklistItem(itemListElementItems, false));
            content = ChecklistNoteType.serializeItems(items);
        }

        // With both title and content empty there is nothing to create, and null reports failure.
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(content)) {
            return null;
        }

        // Unlike createDigitalDocument, this inserts no row itself and records no id; it only
        // returns the intent built from the title and serialized content.
        return NoteIntents.createNoteIntent(activity, NoteColumnsKeys.CONTENT_URI, 0, 16, 0, name, content);
    }

    /**
     * Looks up a note by description, falling back to the note last used by an app action.
     */
    private static long findNoteId(Context context, String dateCreated, String description) {
        /* description - the primary type */
        if (!TextUtils.isEmpty(description)) {
            // The first row matching the description wins, and the finally block closes the cursor
            // even on that early return.
            Cursor c = NoteQuery.queryByDescription(context, description);
            if (c != null) {
                try {
                    if (c.moveToNext()) {
                        return c.getLong(c.getColumnIndex("_id"));
                    }
                } finally {
                    c.close();
                }
            }
        }

        if (TextUtils.isEmpty(dateCreated) == false) {
        }

        // Without a description match, the id remembered by recordAccess is used; a value of 0
        // passes through and tells callers there is no target.
        long id = getDefaultNoteId(context);
        if (id != 0L) {
            return id;
        }

        return 0L;
    }

    private static long getDefaultNoteId(Context context) {
        return InternalPrefs.getAppActionLastTextNoteId(context);
    }

    /**
     * Called after each successful create, get or update of a digital document, so the last such
     * note becomes the fallback for findNoteId.
     */
    private static void recordAccess(Context context, long id) {
        InternalPrefs.setAppActionLastTextNoteId(context, id);
    }

    /**
     * Same string as Intent.ACTION_VIEW.
     */
    private static final String ACTION_VIEW = "android.intent.action.VIEW";

    private static final String COLORNOTE_SCHEME = "colornote";

    private static final String APPACTION_HOST = "appaction";

    /**
     * Paths include the leading slash returned by Uri.getPath and are compared exactly, so any
     * other case or a trailing slash makes a path unknown.
     */
    private static final String APP_ADD_DIGITIAL_DOCUMENT_PATH = "/create_digital_document";

    private static final String APP_GET_DIGITAL_DOCUMENT_PATH = "/get_digital_document";

    private static final String APP_UPDATE_DIGITAL_DOCUMENT_PATH = "/update_digital_document";

    private static final String APP_ADD_ITEM_LIST_PATH = "/create_item_list";

    private static final String APP_GET_ITEM_LIST_PATH = "/get_item_list";

    private static final String APP_UPDATE_ITEM_LIST_PATH = "/update_item_list";

    private static final String APP_FEATURE_PATH = "/open_app_feature";

    /** param */
    private static final String PARAM_BT_NAME = "name";
    private static final String PARAM_BT_ARTICLE_BODY = "articleBody";
    private static final String PARAM_BT_AUTHOR = "author";
    private static final String PARAM_BT_DATE_CREATED = "dateCreated";
    private static final String PARAM_BT_DISAMBIGUATING_DESCRIPTION = "disambiguatingDescription";
    private static final String PARAM_BT_DESCRIPTION = "description";
    /**
     * Query key for the text of one checklist item; its value is a single item, not a list.
     */
    private static final String PARAM_BT_ITEM_LIST_ELEMENT_ITEMS = "itemListElementName";
    private static final String PARAM_BT_CATEGORY = "category";
    private static final String PARAM_APP_FEATURE = "feature";

    /**
     * Holds the activity and the incoming intent so the background result can be started and
     * reported later. onResult receives the dispatched intent, while this.intent stays the
     * incoming one whose token is used for the status.
     */
    static class AppActionTask extends BackgroundTask<Void, Integer, Intent> {
        private Activity activity;
        private Intent intent;

        AppActionTask(Activity a, Intent intent) {
            super(BackgroundTask.Priority.HIGH);
            this.activity = a;
            this.intent = intent;
        }

        @Override
        protected Intent runInBackground(Void... arg0) {
            return dispatchAction(activity, intent);
        }

        @Override
        protected void onResult(Intent intent) {
            // A null intent covers every failure path, from missing parameters to an unknown path,
            // and is reported as failed without opening anything.
            if (intent != null) {
                activity.startActivity(intent);
                reportActionStatus(this.intent, true);
            } else {
                reportActionStatus(this.intent, false);
            }
        }

    }
}
