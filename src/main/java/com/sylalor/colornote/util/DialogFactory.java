/*
 * Static helpers for common Android UI tasks: simple alerts and date pickers, reading colours,
 * drawables, floats and booleans from the current theme, showing and hiding the soft keyboard, and
 * colouring or unstyling text. Nothing is kept between calls, and each method reads from the
 * Context it is given. The palette-based methods go through ThemeManager.getPalette each time. The
 * fragment checks look only for a fragment tagged "dialog" in the fragment's manager, so a dialog
 * added under another tag does not lock the screen.
 */
package com.sylalor.colornote.util;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ThemeManager;

/**
 * Theme and dialog helpers for views and activities.
 */
public final class DialogFactory {
    private DialogFactory() {
    }

    /** Shows a message with an OK button. */
    public static void showAlert(Context context, int titleId, int messageId) {
        // The positive button has a null listener, so tapping OK only dismisses the dialog.
        new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** The colour a theme attribute of the context's theme resolves to; 0 when it is not set. */
    public static int resolveColorAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveAttribute with resolveRefs set follows references to their end; false means the
        // theme does not define the attribute, and the 0 returned is the same value as transparent
        // black, so a caller cannot tell the two apart.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A nonzero resourceId means the value came from a colour resource, read through getColor
        // with the theme so themed colour resources resolve; otherwise data already holds the ARGB
        // value.
        if (value.resourceId != 0) {
            return context.getResources().getColor(value.resourceId, context.getTheme());
        }
        return value.data;
    }

    /** A fragment is locked while a dialog (tag "dialog") is shown over its screen. */
    public static boolean isFragmentLocked(Fragment fragment) {
        // getFragmentManager gives null for a fragment that is not attached, and such a fragment
        // counts as unlocked.
        FragmentManager fm = fragment.getFragmentManager();
        return fm != null && fm.findFragmentByTag("dialog") != null;
    }

    /** A sync screen may go on to its next step: it is in front and no dialog is over it. */
    public static boolean isSyncAllowed(Fragment fragment) {
        // Both conditions must hold: a paused fragment does not advance, and neither does a
        // resumed one under a dialog.
        return fragment.isResumed() && !isFragmentLocked(fragment);
    }

    public static void showSoftInput(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as implicit, so a later hide with HIDE_IMPLICIT_ONLY may
        // close this keyboard.
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /** implicitOnly hides the keyboard only when it was not opened explicitly by the user. */
    public static void hideSoftInput(Context context, EditText editText, boolean implicitOnly) {
        hideSoftInputFromWindow(context, editText.getWindowToken(), implicitOnly);
    }

    public static void hideSoftInputFromWindow(Context context, IBinder windowToken, boolean implicitOnly) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hide the keyboard however it was opened; HIDE_IMPLICIT_ONLY leaves a keyboard
        // that was shown explicitly.
        imm.hideSoftInputFromWindow(windowToken, implicitOnly ? InputMethodManager.HIDE_IMPLICIT_ONLY : 0);
    }

    /** The drawable a theme attribute points at, or null. */
    public static Drawable resolveDrawable(Context context, int attr) {
        // A one-element attribute array reads only this attribute from the context's theme, so its
        // value sits at index 0.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getDrawable(0);
        } finally {
            // Recycling in finally returns the TypedArray to its pool even when getDrawable
            // throws.
            a.recycle();
        }
    }

    /** The float a theme attribute holds, or the default. */
    public static float resolveFloat(Context context, int attr, float defaultValue) {
        TypedValue value = new TypedValue();
        // Only a value of float type counts; an attribute defined as a dimension or an integer
        // gives the default.
        if (context.getTheme().resolveAttribute(attr, value, true) && value.type == TypedValue.TYPE_FLOAT) {
            return value.getFloat();
        }
        return defaultValue;
    }

    /** A date picker; monthOnly hides the day field where the picker shows spinners. */
    public static Dialog createDatePickerDialog(Context context, DatePickerDialog.OnDateSetListener listener,
            int year, int month, int day, boolean monthOnly) {
        DatePickerDialog dialog = new DatePickerDialog(context, listener, year, month, day);
        if (monthOnly) {
            // The platform id named "day" is looked up at run time, because the picker's inner
            // fields have no public ids.
            View dayField = dialog.getDatePicker().findViewById(
                    Resources.getSystem().getIdentifier("day", "id", "android"));
            // When the picker's layout has no such view, dayField is null and the picker keeps its
            // day field.
            if (dayField != null) {
                // GONE, not INVISIBLE, so the remaining fields close up. The listener still
                // receives a day, either the one passed in or the one last chosen.
                dayField.setVisibility(View.GONE);
            }
        }
        return dialog;
    }

    /** Theme of the app's plain dialogs, light or dark as the palette. */
    public static int getDialogTheme(Context context) {
        if (ThemeManager.getPalette(context).isLightTheme()) {
            return R.style.Theme_MaterialComponents_Light_Dialog;
        }
        return R.style.Theme_Dialog_Dark;
    }

    /** Theme of the notes options dialog. */
    public static int getOptions(Context context) {
        return getDialogTheme(context);
    }

    /** The text in the colour the palette gives to the colour index (0: no colour). */
    public static CharSequence formatWithColor(Context context, String text, int colorIndex) {
        SpannableString s = new SpannableString(text);
        // The span covers the whole string. Exclusive at both ends means text later typed at
        // either edge is not coloured.
        s.setSpan(new ForegroundColorSpan(ThemeManager.getPalette(context).getPaletteColor(colorIndex)),
                0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    public static Drawable getAttrDrawable(Context context, int attr) {
        return resolveDrawable(context, attr);
    }

    public static boolean getAttrBoolean(Context context, int attr, boolean defaultValue) {
        TypedValue value = new TypedValue();
        // Only a boolean-typed value counts. Any nonzero data is true, and any other type gives
        // the default.
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type == TypedValue.TYPE_INT_BOOLEAN) {
            return value.data != 0;
        }
        return defaultValue;
    }

    /** Drops the styling that pasted text brings along, keeping the text. */
    public static void clearFormatting(android.text.Editable text) {
        // Every CharacterStyle span is removed, including colours, sizes, bold and underline;
        // paragraph-level spans stay. getSpans returns a new array, so removing spans inside the
        // loop is sound.
        for (Object span : text.getSpans(0, text.length(), android.text.style.CharacterStyle.class)) {
            text.removeSpan(span);
        }
    }
}
