/*
 * Shows the note colors in a dialog through a ColorPicker tagged "MENU", with a title-bar action
 * button that toggles an edit mode. Leaving edit mode, by the button or by back, saves the colors
 * and hides the keyboard. Each start reloads the picker and registers it with the NoteActivity,
 * and each stop unregisters it, so the activity only reaches the picker while the dialog is
 * visible.
 */
package com.sylalor.colornote.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.activity2.NoteActivity;
import com.sylalor.colornote.util.DialogFactory;
import com.sylalor.colornote.view.ColorPicker;
import com.sylalor.colornote.view.DebouncedClickListener;

public class ColorMenuDialog extends AlertDialog {
    /**
     * True between the toggleEditing call that enters edit mode and the one that leaves it; back
     * and touch-outside behave differently while it is set.
     */
    private boolean editing;

    private NoteActivity activity;
    private ColorPicker menuController;
    private TextView titleView;
    private ImageButton actionButton;

    public ColorMenuDialog(NoteActivity activity) {
        super(activity.getActivity());

        View vTabs = LayoutInflater.from(getContext()).inflate(
                R.layout.dialog_color_list_selection, null);
        titleView = (TextView) vTabs.findViewById(R.id.title);
        titleView.setText(R.string.menu_color);
        actionButton = vTabs.findViewById(R.id.action_button);
        setView(vTabs);
        setCanceledOnTouchOutside(true);
        editing = false;

        this.activity = activity;
        menuController = new ColorPicker(getContext(), activity, this, vTabs, "MENU");

        actionButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                toggleEditing();
            }
        });
    }

    private void toggleEditing() {
        // Leaving edit mode restores touch-outside dismissal, swaps the icon back to edit, hides
        // the keyboard opened for editing and then saves the colors.
        if (editing == true) {
            setCanceledOnTouchOutside(true);
            editing = false;
            actionButton.setImageResource(R.drawable.ic_vector_edit);
            menuController.setEditMode(false);
            DialogFactory.hideSoftInputFromWindow(getContext(), actionButton.getApplicationWindowToken(), false);
            menuController.saveColors();
        } else {
            // Entering edit mode blocks touch-outside dismissal, so a stray tap cannot close the
            // dialog before saveColors runs.
            setCanceledOnTouchOutside(false);
            editing = true;
            actionButton.setImageResource(R.drawable.ic_vector_done);
            menuController.setEditMode(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves edit mode, which saves the colors; only a second back closes the
        // dialog.
        if (editing == true) {
            toggleEditing();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // let the soft keyboard appear for text fields in the custom view
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    @Override
    protected void onStart() {
        super.onStart();
        menuController.reloadColors();
        activity.registerColorPicker(menuController);
    }

    @Override
    protected void onStop() {
        super.onStop();
        activity.unregisterColorPicker(menuController);
    }
}
