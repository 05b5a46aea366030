/*
 * Base activity that prepares the app, attaches an ActivityThemeHelper that reapplies the theme on
 * every resume, and reports start and stop to Analytics. Before state is saved it removes
 * fragments tagged "dialog", in onSaveInstanceState or in onStop depending on
 * ThemeUtils.isSaveStateAfterStop(). After saving, it measures the bundle; above 512 KB it sends
 * one critical report naming the activity, its fragments and each large Parcelable entry, then
 * clears the bundle.
 */
package com.sylalor.colornote.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sylalor.colornote.Analytics;
import com.sylalor.colornote.ColorNoteApp;
import com.sylalor.colornote.ViewUtils;
import com.sylalor.colornote.compat.PlatformCompat;
import com.sylalor.colornote.compat.ThemeUtils;
import com.sylalor.colornote.theme.ActivityThemeHelper;
import com.sylalor.colornote.theme.IconDrawableCache;
import com.sylalor.colornote.theme.ThemePalette;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

public class ThemeFragmentActivity extends AppCompatActivity implements ActivityThemeHelper.ThemeListener {

    private ActivityThemeHelper themeHelper;

    /**
     * Removes every fragment tagged "dialog" and executes the pending transactions.
     */
    private void removeDialogs() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Each pass removes one match and executes it at once; without executePendingTransactions
        // the removed fragment would still be found and the loop would never end.
        while(true) {
            Fragment dialog = fragmentManager.findFragmentByTag("dialog");
            if (dialog != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(dialog);
                // Allowing state loss lets this run when state may already be saved, as on the
                // onStop path.
                transaction.commitAllowingStateLoss();
                fragmentManager.executePendingTransactions();
            } else {
                break;
            }
        }
    }

    @Override
    public void onThemeChanged(ThemePalette palette) {
        // Only dark palettes force a black navigation bar; light palettes leave it unchanged.
        if (ThemeUtils.isNavigationBarColorSupported() && !palette.isLightTheme()) {
            PlatformCompat.setNavigationBarColor(getWindow(), Color.BLACK);
        }
    }

    /**
     * themeHelper exists only after onCreate, so this and applyTheme must be called after it.
     */
    public void addThemeListener(ActivityThemeHelper.ThemeListener listener) {
        themeHelper.setListener(listener);
    }

    public void applyTheme(int variant) {
        themeHelper.setVariant(variant);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, which may recreate saved fragments.
        if (!ColorNoteApp.isInitialized()) {
            ColorNoteApp.initialize(this);
        }

        super.onCreate(savedInstanceState);

        PlatformCompat.applyStatusBarColor(getWindow());

        themeHelper = new ActivityThemeHelper(this, this);
        IconDrawableCache.getInstance(getApplicationContext()).refreshDensity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reapplies the theme on each resume so changes made while the activity was hidden take
        // effect.
        themeHelper.applyTheme();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The flag picks exactly one of this method or onStop to remove dialogs.
        if (!ThemeUtils.isSaveStateAfterStop()) {
            // Remove dialogs before the state is saved
            removeDialogs();
        }
        super.onSaveInstanceState(outState);

        // An exception before clear leaves outState as saved.
        try {
            // Report and drop an oversized saved state
            if (ThemeUtils.isLargeTransactionCheckEnabled() && ViewUtils.getBundleSize(outState) > 512 * 1024) {
                // Builds entries such as "k=204800;" for each Parcelable of at least 102400 bytes,
                // once the whole bundle exceeds 524288 bytes.
                String key = "";
                for (String k : outState.keySet()) {
                    Object o = outState.get(k);
                    if (o instanceof Parcelable) {
                        long fileSize = ViewUtils.getParcelableSize((Parcelable) o);
                        if (fileSize >= 100 * 1024) {
                            key = key + k + "=" + fileSize + ";";
                        }
                    }
                }

                final FragmentManager fm = getSupportFragmentManager();
                String fragments = "";
                for (final Fragment fragment : fm.getFragments()) {
                    fragments = fragments + fragment.getClass().getName() + ";";
                }

                final ReportBuilder report = Reporter.newReport();
                report.once();
                report.critical("LARGE TRANSACTION DETECTED");
                report.setParam(
                        "activity:" + this.getClass().getName() +
                                ",fragments:" + fragments +
                                ",key:" + key);
                report.send();
                // Dropping all saved state means the activity restores from scratch rather than
                // with a partial bundle.
                outState.clear();
            }
        } catch (Exception e) {
            // Never crash
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Analytics.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        // Dialogs are removed before super.onStop so the removal precedes state saving on this
        // path.
        if (ThemeUtils.isSaveStateAfterStop()) {
            removeDialogs();
        }
        super.onStop();

        Analytics.onActivityStop(this);
    }
}
