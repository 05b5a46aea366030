/*
 * Lists the backups that BackupPaths finds and restores the one the user confirms. A tap reads the
 * backup's id from the row's view holder and asks in an alert. On OK, RestoreTask restores off the
 * main thread and reports the outcome in a toast.
 */
package com.sylalor.colornote.activity2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.data.BackupPaths;
import com.sylalor.colornote.dialog.DialogFactory;
import com.sylalor.colornote.view.BackupFileAdapter;
import com.sylalor.colornote.view.BackupFileViewHolder;

/**
 * The local backups, newest first, each with its date, type and note count; a tap asks whether to
 * restore that backup into the notes.
 */
public class BackupFragment extends ListFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(getString(R.string.msg_no_backup));
        refresh();
    }

    /**
     * Builds a new BackupPaths and adapter on each call, so the list shows the files present at
     * that moment; with none, the empty text from onViewCreated shows.
     */
    void refresh() {
        BackupPaths paths = new BackupPaths(requireContext());
        setListAdapter(new BackupFileAdapter(requireContext(), paths, paths.listBackups()));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The row's tag must be the BackupFileViewHolder that BackupFileAdapter sets; the cast
        // fails for any other view.
        final int fileId = ((BackupFileViewHolder) v.getTag()).getFileId();
        // The application context outlives this fragment, so the task and its toast still work if
        // the screen closes mid-restore.
        final Context context = requireContext().getApplicationContext();
        DialogFactory.newAlert(R.string.menu_restore, R.string.msg_restore_backup,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new RestoreTask(context, fileId).execute();
                    }
                }).show(getParentFragmentManager(), "dialog");
    }

    /**
     * Static, so it holds no reference to the fragment, only the application context and the
     * backup id.
     */
    static class RestoreTask extends AsyncTask<Void, Void, Integer> {
        final Context context;
        final int fileId;

        RestoreTask(Context context, int fileId) {
            this.context = context;
            this.fileId = fileId;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            return new BackupPaths(context).restoreBackup(fileId);
        }

        @Override
        protected void onPostExecute(Integer count) {
            // A count below zero from restoreBackup shows the error; zero or more shows the done
            // message.
            Toast.makeText(context, count < 0 ? R.string.error : R.string.msg_restore_done,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
