/*
 * Builds the app's dialogs, each wrapped in a BaseDialogFragment subclass whose createDialog
 * returns the Dialog to use. Most of these fragments take their inputs through a non-default
 * constructor into plain fields rather than a Bundle. A copy recreated through the empty
 * constructor therefore has none of that state, and most of them call dismissAllowingStateLoss in
 * onPause so they are not kept across a pause. ColorSortFragment and ColorMenuFragment instead
 * keep their inputs in arguments and in the target fragment, which their static new methods set.
 */
package com.sylalor.colornote.dialog;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.AppConfig;
import com.sylalor.colornote.ViewUtils;
import com.sylalor.colornote.activity2.NoteActivity;
import com.sylalor.colornote.data.NoteItem;
import com.sylalor.colornote.menu.MenuItemData;
import com.sylalor.colornote.menu.PopupMenuBuilder;
import com.sylalor.colornote.theme.IconDrawableCache;
import com.sylalor.colornote.tutorial.TutorialHelper;
import com.sylalor.colornote.tutorial.TutorialManager;
import com.sylalor.colornote.tutorial.TutorialManager.TutorialStep;

import com.sylalor.colornote.util.debug.DebugLog;

import java.util.ArrayList;
import java.util.Calendar;

public class DialogFactory {

    @SuppressLint( "ValidFragment")
    public static class ListFragment extends BaseDialogFragment {

        /**
         * Set only by the three-argument constructor; createDialog and applyFilter both act on
         * this same EnterTextDialog instance.
         */
        EnterTextDialog listDialog;

        public ListFragment() {
        }

        public ListFragment(Context context, EnterTextDialog.OnTextEnteredListener listener,
                int type) {
            listDialog = new EnterTextDialog(context, type, listener);
        }

        @Override
        public void onPause() {
            super.onPause();
            // Dismissed on every pause, so the fragment is not kept past a pause; listDialog
            // exists only when the three-argument constructor ran.
            dismissAllowingStateLoss();
        }

        @Override
        public Dialog createDialog() {
            return listDialog;
        }

        public void applyFilter(String text) {
            listDialog.setInitialText(text);
        }
    }

    public static DialogFragment newListDialog(Context context,
            EnterTextDialog.OnTextEnteredListener listener, int type) {
        return new ListFragment(context, listener, type);
    }

    @SuppressLint( "ValidFragment")
    public static class DatePickerFragment extends BaseDialogFragment {

        DatePickerDialog.OnDateSetListener listener;
        int year;
        int month;

        public DatePickerFragment() {
        }

        public DatePickerFragment(DatePickerDialog.OnDateSetListener listener, int year, int month) {
            this.listener = listener;
            this.year = year;
            this.month = month;
        }

        @Override
        public void onPause() {
            super.onPause();
            dismissAllowingStateLoss();
        }

        @Override
        public Dialog createDialog() {
            // Built by the util DialogFactory, a separate class from this one, from the stored
            // year and month; it can be cancelled by back or by touching outside.
            Dialog dialog = com.sylalor.colornote.util.DialogFactory
                    .createDatePickerDialog(getActivity(), listener, year, month, 1, true);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            return dialog;
        }
    }

    public static DialogFragment newDatePicker(DatePickerDialog.OnDateSetListener listener, int year,
            int month) {
        return new DatePickerFragment(listener, year, month);
    }

    @SuppressLint( "ValidFragment")
    public static class AlertFragment extends BaseDialogFragment {
        int iconRes;
        int titleRes;
        int messageRes;
        int positiveRes;
        /**
         * neutralRes labels the negative button, not a neutral one, and that button gets no
         * listener, so it only closes the dialog.
         */
        int neutralRes;
        String messageText;
        /**
         * Applied only through setCanceledOnTouchOutside in createDialog.
         */
        boolean cancelable;

        DialogInterface.OnClickListener listener;
        boolean showNeutral;
        /**
         * When true, createDialog takes the cache's disabled icon instead of the enabled one.
         */
        boolean useAltIcon = false;

        public AlertFragment(int iconRes, int titleRes, int messageRes,
                int positiveRes, int neutralRes, boolean showNeutral, boolean isCancelable,
                DialogInterface.OnClickListener listener) {
            this.titleRes = titleRes;
            this.iconRes = iconRes;
            this.messageRes = messageRes;
            this.positiveRes = positiveRes;
            this.neutralRes = neutralRes;
            this.listener = listener;
            this.showNeutral = showNeutral;
            this.cancelable = isCancelable;
        }

        /**
         * Defaults to OK as the positive label, Cancel as the negative label, and touch-outside
         * cancel turned on.
         */
        public AlertFragment(int iconRes, int titleRes, int messageRes,
                             boolean showNeutral, DialogInterface.OnClickListener listener) {
            this(iconRes, titleRes, messageRes,
                    android.R.string.ok,
                    android.R.string.cancel, showNeutral,
                    true, // isCancelable
                    listener);

        }

        /**
         * Passes messageRes 0, so createDialog falls through to messageText.
         */
        public AlertFragment(int iconRes, int titleRes, String messageText,
                             boolean showNeutral, DialogInterface.OnClickListener listener) {
            this(iconRes, titleRes, 0,
                    android.R.string.ok,
                    android.R.string.cancel, showNeutral,
                    true, // isCancelable
                    listener);
            this.messageText = messageText;
        }

        public AlertFragment() {
        }

        @Override
        public void onPause() {
            super.onPause();
            dismissAllowingStateLoss();
        }

        @Override
        public Dialog createDialog() {
            return createDialog(getActivity());
        }

        /**
         * Each part is optional: iconRes 0 gives no icon, titleRes 0 gives no title, and a nonzero
         * messageRes wins over messageText. For example, newAlert(t, m, l) yields title t, message
         * m, an OK button wired to l and a Cancel button.
         */
        public Dialog createDialog(Context context) {
            AlertDialog.Builder b = new AlertDialog.Builder(context);
            Drawable icon = null;
            if (iconRes != 0) {
                if (useAltIcon) {
                    icon = IconDrawableCache.getDefaultInstance().getDisabledIcon(iconRes);
                } else {
                    icon = IconDrawableCache.getDefaultInstance().getEnabledIcon(iconRes);
                }
            }
            if (icon != null) {
                b.setIcon(icon);
            }
            if (titleRes != 0) {
                b.setTitle(titleRes);
            }
            if (messageRes != 0) {
                b.setMessage(messageRes);
            } else if (messageText != null) {
                b.setMessage(messageText);
            }
            // The positive button is always added and wired to listener; the negative one is added
            // only when showNeutral is true.
            b.setPositiveButton(positiveRes, listener);
            if (showNeutral) {
                b.setNegativeButton(neutralRes, null);
            }
            AlertDialog d = b.create();
            d.setCanceledOnTouchOutside(cancelable);

            if (icon != null) {
                d.setIcon(icon);
            }
            return d;
        }

        public void setUseAltIcon(boolean useAltIcon) {
            this.useAltIcon = useAltIcon;
        }
    }

    /**
     * Icon alert with a caller-chosen positive label, no second button, and touch-outside cancel
     * turned on.
     */
    public static AlertFragment newIconAlert(int iconRes, int titleRes, int messageRes,
            int positiveRes, DialogInterface.OnClickListener listener) {
        return new AlertFragment(iconRes, titleRes, messageRes, positiveRes, 0, false,true,listener);
    }

    /**
     * Uses R.string.update for both the title and the positive button, and turns off touch-outside
     * cancel, so tapping outside does not close it.
     */
    public static AlertFragment newUpdateAlert(DialogInterface.OnClickListener listener) {
        return new AlertFragment(R.raw.ic_warning, R.string.update,
                R.string.msg_version_unsupported, R.string.update, 0, false, false, listener);
    }

    /**
     * OK and Cancel buttons, no icon.
     */
    public static AlertFragment newAlert(int titleRes, int messageRes, DialogInterface.OnClickListener listener) {
        return new AlertFragment(0, titleRes, messageRes, true, listener);
    }

    /**
     * OK button only, no icon.
     */
    public static AlertFragment newSimpleAlert(int titleRes, int messageRes, DialogInterface.OnClickListener listener) {
        return new AlertFragment(0, titleRes, messageRes,false, listener);
    }

    @SuppressLint( "ValidFragment")
    public static class ColorSelectorFragment extends BaseDialogFragment {

        ColorSelectorDialog.ColorSelectListener selectListener;

        /**
         * color is the note color that ColorSelectorDialog uses for the names; selectedColor is
         * the number to highlight, and NO_COLOR highlights none.
         */
        int color;
        int selectedColor;

        public ColorSelectorFragment() {
        }

        @Override
        public void onPause() {
            super.onPause();
            dismissAllowingStateLoss();
        }

        public ColorSelectorFragment(int color, int selectedColor, ColorSelectorDialog.ColorSelectListener l) {
            this.color = color;
            this.selectedColor = selectedColor;
            this.selectListener = l;
        }

        @Override
        public Dialog createDialog() {
            // A new dialog is built on each createDialog call from the stored fields, and the
            // listener is attached after construction.
            ColorSelectorDialog dialog = new ColorSelectorDialog(getActivity(), color, selectedColor);
            dialog.setListener(selectListener);
            return dialog;
        }
    }

    public static DialogFragment newColorSelector(
            int color, int selectedColor, ColorSelectorDialog.ColorSelectListener l) {
        return new ColorSelectorFragment(color, selectedColor, l);
    }

    @SuppressLint( "ValidFragment")
    public static class SubmenuChooserFragment extends BaseDialogFragment {
        /**
         * Supplies the title, list adapter, click listener, items and tag of the chooser.
         */
        PopupMenuBuilder info;
        ListView listView;

        public SubmenuChooserFragment() {
        }

        @SuppressLint( "ValidFragment")
        public SubmenuChooserFragment(PopupMenuBuilder info) {
            this.info = info;
        }

        @Override
        public Dialog createDialog() {
            return createDialog(getActivity());
        }

        public Dialog createDialog(Context context) {
            AlertDialog.Builder b = new AlertDialog.Builder(context);

            b.setTitle(info.getTitle());
            b.setAdapter(info.createListAdapter(context), info.createClickListener());
            AlertDialog dialog = b.create();
            // Captured here so the tutorial targets can reach the rows later.
            listView = dialog.getListView();
            dialog.setCanceledOnTouchOutside(true);
            // Tutorials run only for the chooser tagged ADD_NEW_SUBMENU; step 3 is checked first,
            // so at most one of the two steps is set up per dialog.
            if ("ADD_NEW_SUBMENU".equals(info.getTag())) {
                if (TutorialManager.getInstance().shouldShowStep(
                        TutorialStep.STEP3_CHOOSE_TYPE_DIALOG)) {

                    TutorialHelper.showTutorialWhenReady(getActivity(),
                            TutorialStep.STEP3_CHOOSE_TYPE_DIALOG,
                            new TutorialHelper.TutorialTarget() {

                                @Override
                                public View findTarget() {
                                    // Debug check that row 0 holds the item with id 0; getChildAt
                                    // indexes visible rows, so index 0 is the first item only
                                    // while the list is at its top.
                                    DebugLog.check(info.getItems().get(0).getId()
                                            == 0);
                                    return listView.getChildAt(0);
                                }

                                @Override
                                public void onClick(View v) {
                                    // Advances the tutorial first, then clicks row 0 through the
                                    // list, so its item click listener runs with position and id
                                    // both 0.
                                    TutorialManager.getInstance().nextStep();
                                    listView.performItemClick(findTarget(), 0, 0);
                                }

                            });

                } else if (TutorialManager.getInstance().shouldShowStep(
                        TutorialStep.STEP7_CHOOSE_CHECKLIST_DIALOG)) {

                    TutorialHelper.showTutorialWhenReady(getActivity(),
                            TutorialStep.STEP7_CHOOSE_CHECKLIST_DIALOG,
                            new TutorialHelper.TutorialTarget() {

                                @Override
                                public View findTarget() {
                                    // Same pattern for the second row, which the debug check
                                    // expects to hold the item with id 16.
                                    DebugLog.check(info.getItems().get(1).getId()
                                            == 16);
                                    return listView.getChildAt(1);
                                }

                                @Override
                                public void onClick(View v) {
                                    TutorialManager.getInstance().nextStep();
                                    listView.performItemClick(findTarget(), 1, 1);
                                }

                            });

                }
            }
            return dialog;
        }
    }

    @SuppressLint( "ValidFragment")
    public static class PasswordFragment extends BaseDialogFragment {

        private PasswordDialog.PasswordChecker passwordChecker;
        private DialogInterface.OnCancelListener cancelListener;
        private boolean dismissOnResume;
        private int titleRes;
        private int messageRes;
        private boolean showCancel;

        public PasswordFragment() {
        }

        public PasswordFragment(PasswordDialog.PasswordChecker checker, DialogInterface.OnCancelListener cl,
                boolean dismissOnResume, boolean showCancel, int titleRes, int messageRes) {
            this.passwordChecker = checker;
            this.cancelListener = cl;
            this.dismissOnResume = dismissOnResume;
            this.titleRes = titleRes;
            this.messageRes = messageRes;
            this.showCancel = showCancel;
        }

        @Override
        public void onPause() {
            super.onPause();
            // Unlike the other fragments, dismissAllowingStateLoss runs from onPause only when dismissOnResume is set.
            // newPasswordSetup always sets it; newPasswordPrompt passes the caller's value.
            if (dismissOnResume) {
                dismissAllowingStateLoss();
            }
        }

        @Override
        public void onInitialize() {
            super.onInitialize();
            // A fragment rebuilt without a checker calls dismissAllowingStateLoss right away, because the OK handler
            // would call check on null.
            if (passwordChecker == null) {
                dismissAllowingStateLoss();
            }
        }

        @Override
        public Dialog createDialog() {
            // showCancel decides whether PasswordDialog adds a Cancel button, and a messageRes of
            // 0 hides its message line.
            return new PasswordDialog(getActivity(), passwordChecker, titleRes, messageRes, showCancel);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // The caller's cancel listener runs before the base class handles the cancel.
            if (cancelListener != null) {
                cancelListener.onCancel(dialog);
            }
            super.onCancel(dialog);
        }
    }

    public static DialogFragment newPasswordPrompt(
            PasswordDialog.PasswordChecker checker, DialogInterface.OnCancelListener cl, boolean dismissOnResume, int messageRes) {
        // Prompt with no Cancel button, titled R.string.enter_password, with the message chosen by
        // the caller.
        return new PasswordFragment(checker, cl, dismissOnResume, false, R.string.enter_password, messageRes);
    }

    public static DialogFragment newPasswordSetup(PasswordDialog.PasswordChecker checker,
            DialogInterface.OnCancelListener cl) {
        // Setup dialog with a Cancel button, titled R.string.password, with no message, and always
        // dismissed on pause.
        return new PasswordFragment(checker, cl, true, true, R.string.password, 0);
    }

    @SuppressLint( "ValidFragment")
    public static class ReminderFragment extends BaseDialogFragment {

        /**
         * Created once in the constructor, so later updateReminder calls change the same dialog
         * that createDialog returns.
         */
        MonthDayDialog reminderDialog;

        public ReminderFragment(NoteActivity activity, ArrayList<NoteItem> notes,
                Calendar selectedDate) {
            reminderDialog = MonthDayDialog.create(activity);

            // showNotes runs here only when both notes and date are given; otherwise nothing is
            // passed until updateReminder is called.
            if (notes != null && selectedDate != null) {
                updateReminder(notes, selectedDate);
            }
        }

        public ReminderFragment() {

        }

        @Override
        public void onPause() {
            super.onPause();
            dismissAllowingStateLoss();
        }

        @Override
        public Dialog createDialog() {
            return reminderDialog;
        }

        /**
         * Forwards to showNotes with the date first and the notes second; it can be called again
         * to swap in another date and note list.
         */
        public void updateReminder(
                ArrayList<NoteItem> notes, Calendar selectedDate) {
            reminderDialog.showNotes(selectedDate, notes);
        }
    }

    public static ReminderFragment newReminder(
            NoteActivity activity, ArrayList<NoteItem> notes, Calendar selectedDate) {
        return new ReminderFragment(activity, notes, selectedDate);
    }

    /**
     * Keeps the inputs in the arguments Bundle and the activity as the target fragment, so
     * ColorSortFragment can rebuild the dialog from them after recreation; NoteActivity must be a
     * Fragment for setTargetFragment to accept it.
     */
    public static DialogFragment newColorSort(
            NoteActivity activity, int color, int sort, int viewType) {
        ColorSortFragment f = new ColorSortFragment();
        Bundle args = new Bundle();
        args.putInt("color", color);
        args.putInt("view_type", viewType);
        args.putInt("sort", sort);
        f.setArguments(args);
        f.setTargetFragment(activity, 0);
        return f;
    }

    public static class ColorSortFragment extends BaseDialogFragment {
        public ColorSortFragment() {
        }

        @Override
        public void onPause() {
            super.onPause();
            dismissAllowingStateLoss();
        }

        @Override
        public Dialog createDialog() {
            Bundle args = getArguments();
            // getInt returns 0 for any key that is missing.
            int color = args.getInt("color");
            int sort = args.getInt("sort");
            int viewType = args.getInt("view_type");

            Context context = getActivity();
            // The host returned by getTargetFragment must be a NoteActivity; any other host throws
            // ClassCastException.
            NoteActivity activity = (NoteActivity) getTargetFragment();
            // The option list comes from the util DialogFactory for this context and is passed
            // along with the color, sort and view type read above.
            NotesOptionsDialog dialog = new NotesOptionsDialog(
                    activity, com.sylalor.colornote.util.DialogFactory.getOptions(context), color, sort, viewType);
            return dialog;
        }
    }

    public static class ColorMenuFragment extends BaseDialogFragment {

        public ColorMenuFragment() {
        }

        @Override
        public void onPause() {
            super.onPause();
            dismissAllowingStateLoss();
        }

        @Override
        public Dialog createDialog() {
            // Same NoteActivity cast as ColorSortFragment; a new ColorMenuDialog is created on
            // each createDialog call.
            NoteActivity activity = (NoteActivity) getTargetFragment();
            ColorMenuDialog dialog = new ColorMenuDialog(activity);
            return dialog;
        }
    }

    /**
     * Carries no arguments; its only input is the NoteActivity set as the target fragment.
     */
    public static ColorMenuFragment newColorMenu(NoteActivity activity) {
        ColorMenuFragment f = new ColorMenuFragment();
        f.setTargetFragment(activity, 0);
        return f;
    }

    /**
     * Has no onPause override, so, unlike most fragments here, this class does not dismiss it on
     * pause.
     */
    public static class DictionaryInstallFragment extends BaseDialogFragment {

        public DictionaryInstallFragment() {
        }

        @Override
        public Dialog createDialog() {
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setTitle(R.string.dl_colordict_title);
            b.setMessage(R.string.dl_colordict_msg);
            // The market: URI asks an installed store app for a search;
            // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET lets that activity be cleared from this task
            // when the task is reset.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "market://search?q=pname:com.sylalor.colordict"));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            // The download button is added only when AppConfig.marketEnabled is set and some
            // installed app can handle the intent; otherwise an OK button with an empty listener
            // is added, and it still closes the dialog as any AlertDialog button does.
            if (AppConfig.marketEnabled && ViewUtils.isIntentResolvable(getActivity(), intent)) {
                b.setPositiveButton(R.string.dl_colordict_btn, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(intent);
                    }
                });
            } else {
                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }

            return b.create();
        }
    }

    public static DialogFragment newDictionaryInstall() {
        return new DictionaryInstallFragment();
    }
}
