/*
 * Asks for a password in an AlertDialog and passes the trimmed entry to a PasswordChecker. The OK
 * button's click handler is replaced in onStart, so a wrong password shakes and clears the field
 * instead of closing the dialog, and only a true check dismisses it. The keyboard is opened on
 * each start and hidden on each stop.
 */
package com.sylalor.colornote.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.util.DialogFactory;
import com.sylalor.colornote.view.DebouncedClickListener;

public class PasswordDialog extends AlertDialog {
    public static interface PasswordChecker {
        boolean check(String password);
    }

    EditText passwordField;
    TextView messageView;
    PasswordChecker checker;

    @SuppressWarnings("deprecation")
    public PasswordDialog(Context context, PasswordChecker checker, int titleRes, int messageRes,
            boolean showCancel) {
        super(context);

        // A titleRes of 0 falls back to the enter_password title.
        if (titleRes != 0) {
            setTitle(titleRes);
        } else {
            setTitle(R.string.enter_password);
        }
        setIcon(0);
        View vPassword = LayoutInflater.from(getContext()).inflate(
                R.layout.dialog_enter_password, null);
        setView(vPassword);

        passwordField = (EditText) vPassword.findViewById(R.id.password);

        messageView = (TextView) vPassword.findViewById(R.id.text);
        if (messageRes != 0) {
            messageView.setText(messageRes);
        } else {
            messageView.setVisibility(View.GONE);
        }

        this.checker = checker;

        // The empty listener only makes the dialog create the OK button; onStart replaces its
        // click handler, because the built-in handler closes the dialog after any click.
        setButton(Dialog.BUTTON_POSITIVE, getContext().getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }

                });

        if (showCancel) {
            setButton(Dialog.BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Calls cancel rather than dismiss, so any cancel listener on the
                            // dialog runs.
                            cancel();
                        }

                    });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // getButton returns the button only after the dialog's views are built, so the handler is
        // swapped in onStart, not in the constructor.
        getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(
                new DebouncedClickListener() {

                    @Override
                    public void onDebouncedClick(View v) {
                        // Surrounding spaces are removed first, so " abc " is checked as "abc".
                        String password = passwordField.getText().toString().trim();

                        if (checker.check(password)) {
                            PasswordDialog.this.dismiss();
                        } else {
                            Animation anim = AnimationUtils.loadAnimation(
                                    getContext(), R.anim.shake);

                            passwordField.startAnimation(anim);
                            passwordField.setText("");
                        }
                    }
                });

        // Cleared on each start so a previous entry never reappears.
        passwordField.setText("");
        passwordField.requestFocus();
        Window window = getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Posted so showSoftInput runs after the field is attached and focused.
        passwordField.post(new Runnable() {
            @Override
            public void run() {
                DialogFactory.showSoftInput(getContext(), passwordField);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        passwordField.post(new Runnable() {
            @Override
            public void run() {
                DialogFactory.hideSoftInput(getContext(), passwordField, true);
            }
        });
    }

    /**
     * Returning false keeps the search key from starting a search while the dialog is open.
     */
    @Override
    public boolean onSearchRequested() {
        return false;
    }
}
