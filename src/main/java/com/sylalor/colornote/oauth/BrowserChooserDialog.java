/*
 * Shows a sign-in dialog where the user picks a browser from a spinner, then passes the choice to
 * the hosting SyncActivity. newInstance stores the account hint and title resource in the fragment
 * arguments. onAttach copies them into fields and keeps the host. createDialog builds the spinner
 * over a BrowserSelectorAdapter, and onStart swaps the message's movement method once the dialog
 * exists. The host must be a SyncActivity, because onAttach casts to it.
 */
package com.sylalor.colornote.oauth;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.activity.SyncActivity;
import com.sylalor.colornote.compat.Toaster;
import com.sylalor.colornote.dialog.BaseDialogFragment;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

public class BrowserChooserDialog extends BaseDialogFragment {

    SyncActivity activity;
    String accountHint;
    int titleRes;

    public static BrowserChooserDialog newInstance(String accountHint, int titleRes) {
        BrowserChooserDialog dialog = new BrowserChooserDialog();
        Bundle args = new Bundle();
        args.putString("ACCOUNT_HINT", accountHint);
        args.putInt("TITLE", titleRes);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException for any other host. createDialog later passes this
        // field to the adapter, so attach must run before the dialog is built.
        this.activity = (SyncActivity) activity;
        Bundle args = getArguments();
        // Without arguments the fields keep their defaults: a null hint and a title resource of
        // zero.
        if (args != null) {
            accountHint = args.getString("ACCOUNT_HINT");
            titleRes = args.getInt("TITLE");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            Dialog dialog = getDialog();
            // The message view exists only after super.onStart has shown the dialog, so the lookup
            // comes after it. Any failure, such as a null view, is reported rather than thrown.
            TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
            messageView.setMovementMethod(BrowserLinkMovementMethod.getInstance());
        } catch (Exception e) {
            ReportBuilder report = Reporter.newReport();
            report.error("BROWSER DIALOG MESSAGE SET LINK FAILED");
            report.setThrowable(e);
            report.send();
        }
    }

    @Override
    public Dialog createDialog() {
        return createDialog(getActivity());
    }

    public Dialog createDialog(Context context) {
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_spinner, null);
        Spinner browserSelector = (Spinner) v.findViewById(R.id.spinner);
        // The adapter starts with one null entry for the default browser and adds the found
        // browsers later from its loader.
        final BrowserSelectorAdapter adapter = new BrowserSelectorAdapter(activity);
        browserSelector.setAdapter(adapter);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setTitle(titleRes);
        builder.setMessage(R.string.select_browser_desc);
        builder.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Position zero holds the null default entry, so a null selection is replaced by
                // the first found browser when one exists. Example: items [null, A, B] with
                // nothing chosen give A, while items [null] alone leave b null and pass a null
                // package name.
                BrowserSelectorAdapter.BrowserItem b = (BrowserSelectorAdapter.BrowserItem) browserSelector.getSelectedItem();
                if (b == null) {
                    if (adapter.getCount() > 1) {
                        b = adapter.getItem(1);
                    }
                }
                String packageName = b == null ? null :b.info.packageName;
                activity.startSignIn(accountHint, packageName);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(v);

        return builder.create();
    }

    public static final class BrowserLinkMovementMethod extends LinkMovementMethod {
        private static BrowserLinkMovementMethod instance;

        /**
         * Lazily creates one shared instance. The method keeps no per-view state, so every dialog
         * can use it.
         */
        public static BrowserLinkMovementMethod getInstance() {
            if (instance == null) {
                instance = new BrowserLinkMovementMethod();
            }
            return instance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            // Tapping a link that no app can open throws ActivityNotFoundException. It becomes a
            // short error toast, and the touch is reported as unhandled.
            try {
                return super.onTouchEvent(widget, buffer, event);
            } catch (ActivityNotFoundException e) {
                Toaster.createToastFromResource(widget.getContext(), R.string.error, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }
}
