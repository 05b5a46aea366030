/*
 * Builds the settings screen from the preferences XML at the root key it is given, and shows the
 * app's own colour selector for colour preferences instead of the library's dialogs.
 */
package com.sylalor.colornote.activity2;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.dialog.ColorSelectorDialog;
import com.sylalor.colornote.dialog.DialogFactory;
import com.sylalor.colornote.view.ColorPreference;

/**
 * One screen of the settings: the root of res/xml/preferences.xml, or the nested screen named by
 * the PREFERENCE_ROOT argument that Settings passes.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    public SettingsFragment() {
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // A null rootKey gives the top screen; a key gives the nested screen with that key.
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    /**
     * ColorPreference has no dialog fragment of the preference library; it shows the app's colour
     * selector and stores the chosen colour.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (preference instanceof ColorPreference) {
            final ColorPreference colorPreference = (ColorPreference) preference;
            int color = colorPreference.getColor();
            // The stored colour is both the initial and the current choice; the picked colour is
            // saved with setColor.
            DialogFactory.newColorSelector(color, color, new ColorSelectorDialog.ColorSelectListener() {
                @Override
                public void onColorSelected(int selectedColor) {
                    colorPreference.setColor(selectedColor);
                }
            }).show(getParentFragmentManager(), "dialog");
            // Returning here keeps the library's own dialog handling from running for colour
            // preferences.
            return;
        }
        super.onDisplayPreferenceDialog(preference);
    }
}
