package com.sylalor.colornote.view;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.DateFormatHelper;
import com.sylalor.colornote.data.BackupPaths;
import com.sylalor.colornote.data.NoteColumns;
import com.sylalor.colornote.data.NoteProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BackupFileAdapterTest {

    @After
    public void tearDown() {
        NoteProvider.closeDatabase();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void backupListShowsEachBackupWithItsDate() {
        Context context = RuntimeEnvironment.getApplication();
        ContentValues v = new ContentValues();
        v.put("type", 0);
        v.put("note_type", 0);
        v.put("color_index", 1);
        v.put("title", "Shopping");
        context.getContentResolver().insert(NoteColumns.NoteColumnsKeys.CONTENT_URI, v);
        BackupPaths.createBackup(context);
        BackupPaths.performLocalBackup(context);

        BackupPaths paths = new BackupPaths(context);
        BackupFileAdapter adapter = new BackupFileAdapter(context, paths, paths.listBackups());
        assertEquals(2, adapter.getCount());
        String today = DateFormatHelper.getInstance(context).formatDate(System.currentTimeMillis());
        Set<String> types = new HashSet<String>();
        for (int i = 0; i < 2; i++) {
            View row = adapter.getView(i, null, null);
            assertEquals(today, text(row, android.R.id.text1));
            assertEquals("1", text(row, R.id.count));
            // Each backup is written to the app's own folder and to the external one.
            assertEquals(View.VISIBLE, row.findViewById(R.id.internal).getVisibility());
            assertEquals(View.VISIBLE, row.findViewById(R.id.sdcard).getVisibility());
            types.add(text(row, android.R.id.text2));
        }
        assertEquals(new HashSet<String>(Arrays.asList("Manual backup", "Auto backup")), types);
    }
}
