/*
 * Hosts a NotesOptions panel inflated from a layout and initialized with the owner, this dialog
 * and the caller's left, right and click-condition values. The panel is registered in onStart and
 * unregistered in onStop, so it is registered only while the dialog is started.
 */
package com.sylalor.colornote.dialog;

import android.app.Dialog;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.activity2.NoteActivity;
import com.sylalor.colornote.view.NotesOptions;

public class NotesOptionsDialog extends Dialog {
    
    NotesOptions options;
    
    public NotesOptionsDialog(NoteActivity owner, int theme, int left, int right, int clickCondition) {
        super(owner.getActivity(), theme);
        setContentView(R.layout.dialog_notes_options);
        setCanceledOnTouchOutside(true);
        
        options = (NotesOptions) findViewById(R.id.notes_options);
        options.initialize(owner, this, left, right, clickCondition);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        options.registerPanel();
    }

    @Override
    protected void onStop() {
        super.onStop();
        options.unregisterPanel();
    }

}
