/*
 * Tests the Settings activity in two ways. First, a nested preference screen opens through the
 * fragment back stack and the title follows it back and forth. Second, the theme and default
 * colour chosen there are read back through NoteSettings and taken up by another activity of the
 * app. shown() fetches the fragment in the container afresh each time, because navigating replaces
 * it.
 */
package com.sylalor.colornote.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.util.TypedValue;

import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ThemeManager;
import com.sylalor.colornote.data.NoteSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static PreferenceFragmentCompat shown(Settings settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
    }

    @Test
    public void nestedScreenOpensAndBackReturns() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // The activity starts on the root screen, whose key is "pref_root".
        assertEquals("pref_root", shown(settings).getPreferenceScreen().getKey());

        shown(settings).findPreference("pref_screen_backup").performClick();
        // Idling runs the pending fragment transaction that shows the nested screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("pref_screen_backup", shown(settings).getPreferenceScreen().getKey());
        assertEquals("Backup", settings.getTitle().toString());
        // The nested screen was pushed as the only back stack entry, so one back press returns to
        // the root.
        assertEquals(1, settings.getSupportFragmentManager().getBackStackEntryCount());

        settings.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("pref_root", shown(settings).getPreferenceScreen().getKey());
        assertEquals("Settings", settings.getTitle().toString());
    }

    private static boolean isLight(ThemeFragmentActivity activity) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so the attribute's final boolean lands in data, where
        // nonzero means true.
        activity.getTheme().resolveAttribute(R.attr.isLight, value, true);
        return value.data != 0;
    }

    @Test
    public void themeAndDefaultColorAreReadBackByTheApp() {
        // An activity of the app, under the light theme its manifest entry would give.
        ActivityController<ThemeFragmentActivity> other = Robolectric.buildActivity(ThemeFragmentActivity.class);
        // Set before setup() so the activity is created under the light theme.
        other.get().setTheme(R.style.Theme_NoTitle_Light);
        other.setup();
        assertTrue(isLight(other.get()));

        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // With nothing stored yet, the defaults are this theme key and colour 3.
        assertEquals("COLORTABLE/DEFAULT", NoteSettings.getThemeKey(settings));
        assertEquals(3, NoteSettings.getDefaultColor(settings));

        ListPreference theme = shown(settings).findPreference(NoteSettings.THEME);
        // Setting the value stores the preference that NoteSettings reads from, so the new key is
        // visible at once.
        theme.setValue("COLORTABLE/DARK");
        assertEquals("COLORTABLE/DARK", NoteSettings.getThemeKey(settings));
        // An activity of the app coming back to the front takes the new theme.
        other.pause().resume();
        // Both the resolved theme attribute and the palette from ThemeManager must switch to dark
        // after the resume.
        assertFalse(isLight(other.get()));
        assertFalse(ThemeManager.getPalette(other.get()).isLightTheme());

        // The colour preference opens the colour selector; choosing colour 5 stores it.
        shown(settings).findPreference(NoteSettings.DEFAULT_COLOR).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The selector is found by the tag "dialog" in the manager that holds the preference
        // fragment.
        DialogFragment selector = (DialogFragment) shown(settings).getParentFragmentManager().findFragmentByTag("dialog");
        Dialog dialog = selector.getDialog();
        dialog.findViewById(R.id.btn5).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking btn5 stores colour 5 in place of the default 3.
        assertEquals(5, NoteSettings.getDefaultColor(settings));
    }
}
