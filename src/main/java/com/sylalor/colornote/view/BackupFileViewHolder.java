/*
 * Caches the views of one backup row and fills them from a SyncLogEntry. It shows a formatted
 * timestamp, the error count, a type label colored by result code, and two icons whose visibility
 * comes from the adapter's directory checks. The last bound entry is kept for getFileId, so bind
 * must run before getFileId because file starts out null.
 */
package com.sylalor.colornote.view;

import android.view.View;
import android.widget.TextView;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.DateFormatHelper;
import com.sylalor.colornote.data.SyncLogEntry;

public class BackupFileViewHolder {
    private BackupFileAdapter adapter;
    private TextView nameView;
    private TextView typeView;
    private TextView countView;
    private SyncLogEntry file;
    private View internalIcon;
    private View sdcardIcon;

    public BackupFileViewHolder(BackupFileAdapter adapter, View view) {
        this.adapter = adapter;
        nameView = (TextView) view.findViewById(android.R.id.text1);
        typeView = (TextView) view.findViewById(android.R.id.text2);
        countView = (TextView) view.findViewById(R.id.count);
        internalIcon = view.findViewById(R.id.internal);
        sdcardIcon = view.findViewById(R.id.sdcard);
    }

    /**
     * Result code 1 shows the manual label in yellow and 2 the auto label in white. Every other
     * code falls to default and shows the error label in red. The colors are opaque ARGB values.
     */
    private void setTypeLabel(int code) {
        switch (code) {
            default:
                typeView.setText(R.string.error);
                typeView.setTextColor(0xFFFF0000);
                break;
            case 1:
                typeView.setText(R.string.manual_backup);
                typeView.setTextColor(0xFFFFFF00);
                break;
            case 2:
                typeView.setText(R.string.auto_backup);
                typeView.setTextColor(0xFFFFFFFF);
                break;
        }
    }

    public void bind(SyncLogEntry file) {
        this.file = file;

        DateFormatHelper formatter = DateFormatHelper.getInstance(adapter.getContext());
        String text = formatter.formatDate(file.getTimestampMillis());
        nameView.setText(text);
        countView.setText(String.valueOf(file.getErrorCount()));
        setTypeLabel(file.getResultCode());

        // Each check runs on its own, so an entry can show both icons or neither. GONE rather than
        // INVISIBLE lets a hidden icon give up its space in the row.
        if (adapter.hasBackupDir(file.getMessages())) {
            internalIcon.setVisibility(View.VISIBLE);
        } else {
            internalIcon.setVisibility(View.GONE);
        }
        if (adapter.hasAnyAutoBackupDir(file.getMessages())) {
            sdcardIcon.setVisibility(View.VISIBLE);
        } else {
            sdcardIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the sync version of the last bound entry, not its position in the list.
     */
    public int getFileId() {
        return file.getSyncVersion();
    }

}
