/*
 * Lighter base activity for transparent screens: it prepares the app if needed, attaches an
 * ActivityThemeHelper that reapplies the theme on every resume, and reports start and stop to
 * Analytics, without dialog removal or saved-state checks.
 */
package com.sylalor.colornote.activity;

import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.sylalor.colornote.Analytics;
import com.sylalor.colornote.ColorNoteApp;
import com.sylalor.colornote.compat.PlatformCompat;
import com.sylalor.colornote.compat.ThemeUtils;
import com.sylalor.colornote.theme.ActivityThemeHelper;
import com.sylalor.colornote.theme.IconDrawableCache;
import com.sylalor.colornote.theme.ThemePalette;

public class ThemeTransparentActivity extends AppCompatActivity implements ActivityThemeHelper.ThemeListener {

    ActivityThemeHelper themeHelper;

    @Override
    public void onThemeChanged(ThemePalette palette) {
        // Only dark palettes force a black navigation bar.
        if (ThemeUtils.isNavigationBarColorSupported() && !palette.isLightTheme()) {
            PlatformCompat.setNavigationBarColor(getWindow(), Color.BLACK);
        }
    }

    public void applyTheme(int variant) {
        themeHelper.setVariant(variant);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Initialization precedes super.onCreate.
        if (!ColorNoteApp.isInitialized()) {
            ColorNoteApp.initialize(this);
        }
        super.onCreate(savedInstanceState);

        // applyTheme depends on this helper, so it must not be called before onCreate.
        themeHelper = new ActivityThemeHelper(this, this);
        IconDrawableCache.getInstance(getApplicationContext()).refreshDensity();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reapplied on each resume to pick up theme changes.
        themeHelper.applyTheme();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Analytics.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        Analytics.onActivityStop(this);
    }
}
