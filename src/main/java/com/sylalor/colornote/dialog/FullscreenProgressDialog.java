/*
 * Non-cancellable progress overlay in a transparent dialog theme; back and outside taps cannot
 * close it, so whoever shows it must dismiss it.
 */
package com.sylalor.colornote.dialog;

import android.app.Dialog;
import android.content.Context;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;

public class FullscreenProgressDialog extends Dialog {

    public FullscreenProgressDialog(Context context) {
        super(context, R.style.theme_dialog_transparent);
        setContentView(R.layout.dialog_fullscreen_progress);
        setCancelable(false);
    }
}
