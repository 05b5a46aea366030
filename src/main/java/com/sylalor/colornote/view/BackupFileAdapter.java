/*
 * Binds a list of SyncLogEntry records to rows inflated from view_backup_filelist_item. Each row
 * keeps a BackupFileViewHolder in its view tag so that recycled rows can reuse it. The constructor
 * reads three directory strings from BackupPaths once. The holder later passes an entry's message
 * list to hasBackupDir and hasAnyAutoBackupDir to decide which icons to show.
 */
package com.sylalor.colornote.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.data.BackupPaths;
import com.sylalor.colornote.data.SyncLogEntry;

import java.util.List;

public class BackupFileAdapter extends ArrayAdapter<SyncLogEntry> {

    String backupDir;
    String autoBackupDir;
    List<String> extraBackupDirs;

    public BackupFileAdapter(Context context, BackupPaths paths, List<SyncLogEntry> list) {
        super(context, 0, list);

        backupDir = paths.getBackupDir();
        autoBackupDir = paths.getSdcardBackupDir();
        extraBackupDirs = paths.getSdcardBackupDirs();
    }

    /**
     * True only when the list holds a string equal to the path captured from getBackupDir().
     * List.contains compares with equals, so there is no prefix or path normalisation.
     */
    public boolean hasBackupDir(List<String> dirs) {
        return dirs.contains(backupDir);
    }

    /**
     * Tests the single sdcard directory first, then each extra directory in order, and stops at
     * the first match. An empty list gives false.
     */
    public boolean hasAnyAutoBackupDir(List<String> dirs) {
        if (dirs.contains(autoBackupDir)) {
            return true;
        }
        for (String dir : extraBackupDirs) {
            if (dirs.contains(dir)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BackupFileViewHolder holder;
        // A null convertView means there is no row to recycle: inflate one and store a new holder
        // as its tag. Later reuse then skips the findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.view_backup_filelist_item, null);

            holder = new BackupFileViewHolder(this, convertView);
            convertView.setTag(holder);
        } else {
            holder = (BackupFileViewHolder) convertView.getTag();
        }
        holder.bind(getItem(position));
        return convertView;
    }

}
