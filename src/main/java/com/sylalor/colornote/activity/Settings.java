/*
 * Hosts settings in one fragment container: the root SettingsFragment is added once, and each
 * nested preference screen opens as a new SettingsFragment rooted at that screen's key and pushed
 * onto the back stack. The title follows the open screen and returns to the settings title when
 * the back stack empties.
 */
package com.sylalor.colornote.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.activity2.SettingsFragment;

public class Settings extends AppCompatActivity
        implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback, FragmentManager.OnBackStackChangedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // Skipped when a fragment is already present, such as after recreation, so the restored
        // one is not replaced.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
            fm.replace(R.id.fragment_container, new SettingsFragment());
            fm.commit();
        }
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        // Once state is saved, a commit would throw, so the screen change is declined by returning
        // false.
        if (getSupportFragmentManager().isStateSaved()) {
            return false;
        }

        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        Fragment fragment = new SettingsFragment();
        Bundle args = new Bundle(1);
        // PreferenceFragmentCompat reads this argument key to show only the subtree under the
        // given key instead of the whole hierarchy.
        args.putString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", pref.getKey());
        setTitle(pref.getTitle());
        fragment.setArguments(args);
        fragment.setTargetFragment(caller, 0);
        fm.replace(R.id.fragment_container, fragment);
        fm.addToBackStack("PreferenceFragment");
        fm.commit();

        return true;
    }

    @Override
    public void onBackStackChanged() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            setTitle(R.string.settings);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
        // The action bar's up button acts like back, popping one nested screen or leaving the
        // activity at the root.
        case android.R.id.home:
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
