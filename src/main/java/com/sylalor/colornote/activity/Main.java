/*
 * Hosts the app's launcher screen. onCreate builds the toolbar, drawer, FAB and a four-item bottom
 * navigation. After that, every screen change goes through onMenuSelected, which swaps one
 * fragment into R.id.content and records its id in selectedMenuId; that id drives the checked tab,
 * back handling and search detection, and is saved across recreation. Launch intents, app actions,
 * side-menu picks and tab taps all reach onMenuSelected. List fragments call back through ListHost
 * and MenuBarHost to show progress, bind the toolbar and lock navigation with a counter; finishing
 * the activity starts a local backup and, when sync is available, an exit sync.
 */
package com.sylalor.colornote.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationBarView;
import com.sylalor.colornote.activity2.SearchFragment;
import com.sylalor.colornote.activity2.RecycleBinFragment;
import com.sylalor.colornote.ColorNoteApp;
import com.sylalor.colornote.sync.BackgroundSyncListener;
import com.sylalor.colornote.sync.SyncService;
import com.sylalor.colornote.sync.SyncServiceListener;
import com.sylalor.colornote.sync.auth.SyncRequest;
import com.sylalor.colornote.tutorial.TutorialManager;
import com.sylalor.colornote.tutorial.TutorialHelper;
import com.sylalor.colornote.ThemeManager;
import com.sylalor.colornote.compat.Toaster;
import com.sylalor.colornote.activity2.BaseFragment;
import com.sylalor.colornote.activity2.BaseListFragment;
import com.sylalor.colornote.activity2.ListHost;
import com.sylalor.colornote.activity2.MoreFragment;
import com.sylalor.colornote.activity2.NoteActivity;
import com.sylalor.colornote.activity2.SideMenuFragment;
import com.sylalor.colornote.data.NoteSettings;
import com.sylalor.colornote.dialog.RatingHelper;
import com.sylalor.colornote.menu.MenuActionHandler;
import com.sylalor.colornote.menu.MenuBarController;
import com.sylalor.colornote.menu.MenuBarHost;
import com.sylalor.colornote.menu.MenuFactory;
import com.sylalor.colornote.service.BackgroundSyncService;
import com.sylalor.colornote.service.LocalBackupService;
import com.sylalor.colornote.theme.IconDrawableCache;
import com.sylalor.colornote.theme.ThemePalette;
import com.sylalor.colornote.view.FabBottomNavigationView;
import com.sylalor.colornote.view.NoteEditorHost;
import com.sylalor.colornote.view.SearchToolbar;
import com.sylalor.colornote.w.AppActionHandler;

import java.util.UUID;

/**
 * The launcher screen: the menu bar, the side menu, the bottom navigation with its FAB, and one
 * list fragment at a time (notes, archive, more).
 */
public class Main extends ThemeFragmentActivity implements ListHost, MenuBarHost,
        SideMenuFragment.OnMenuSelectListener, AppActionHandler.FeatureHandler {
    /**
     * Intent action matched in handleIntent: it switches to the calendar screen and opens Today
     * above it.
     */
    public static final String ACTION_VIEW_TODAY_CALENDAR = "note.sylalor.intent.action.VIEW_TODAY_CALENDAR";

    /** Bottom navigation id of the More tab. */
    static final int MENU_MORE = 6;

    private SearchToolbar menuBar;
    private DrawerLayout drawer;
    private FabBottomNavigationView bottomNavigation;
    private FloatingActionButton fab;
    /**
     * Id of the screen on show, one of 1 to 6 as set in onMenuSelected. On a fresh start it stays
     * 0 until handleIntent selects a screen, and onSaveInstanceState saves it under "menu".
     */
    private int selectedMenuId;
    /**
     * Count of lockNavigation calls not yet matched by unlockNavigation; the controls come back
     * only when it returns to zero.
     */
    private int navigationLocks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyTheme(1);
        setContentView(R.layout.activity_main);

        drawer = (DrawerLayout) findViewById(R.id.drawer);
        // menuBar wraps a view of the inflated layout, so it can only be made after
        // setContentView; until then it is null, which onThemeChanged tests.
        menuBar = new SearchToolbar(findViewById(R.id.main_toolbar));
        menuBar.applyTheme(ThemeManager.getPalette(this));
        menuBar.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        menuBar.setNavClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.openDrawer(GravityCompat.START);
            }
        });

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The FAB has no action of its own: a click is passed to the list fragment on screen
        // through onEmptyStateChanged, and any other fragment ignores it.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment f = getCurrentFragment();
                if (f instanceof BaseListFragment) {
                    ((BaseListFragment) f).onEmptyStateChanged();
                }
            }
        });

        bottomNavigation = (FabBottomNavigationView) findViewById(R.id.bottom_navigation);
        IconDrawableCache icons = IconDrawableCache.getInstance(this);
        // Item ids are onMenuSelected ids (1 notes, 2 calendar, 5 search, MENU_MORE), and the
        // order values 0 to 3 set their order in the bar; archive (4) and recycle bin (3) have no
        // tab.
        bottomNavigation.getMenu().add(0, 1, 0, R.string.notes).setIcon(icons.getTitleIcon(R.raw.ic_notes));
        bottomNavigation.getMenu().add(0, 2, 1, R.string.calendar).setIcon(icons.getTitleIcon(R.raw.ic_calendar));
        bottomNavigation.getMenu().add(0, 5, 2, R.string.search).setIcon(icons.getTitleIcon(R.raw.ic_search));
        bottomNavigation.getMenu().add(0, MENU_MORE, 3, R.string.more).setIcon(icons.getTitleIcon(R.raw.ic_more_vert));
        bottomNavigation.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Reselecting the tab already on show does nothing, while another tab goes through
                // onMenuSelected, which updates selectedMenuId. Example: on notes (1), a tap on
                // calendar (2) sets selectedMenuId to 2, so the listener returns true and that tab
                // is drawn selected.
                if (item.getItemId() != selectedMenuId) {
                    onMenuSelected(item.getItemId());
                }
                // Tabs whose screens are still missing leave the selection where it was.
                return item.getItemId() == selectedMenuId;
            }
        });

        // Only a fresh start adds the side menu and reads the launch intent; after recreation the
        // fragment manager restores the fragments it held, and only the selection id has to be
        // read back.
        if (savedInstanceState == null) {
            // commitNow attaches the side menu synchronously, before handleIntent shows the first
            // list fragment.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.side_menu, new SideMenuFragment())
                    .commitNow();
            handleIntent(getIntent());
            RatingHelper.showRatingPrompt(this);
            // A new user gets the tutorial once (en, ko and ja only).
            if (TutorialManager.getInstance().isLocaleSupported()
                    && TutorialManager.getInstance().shouldStart()) {
                startTutorial("NEW_USER");
            }
        } else {
            // The default 1 selects the notes screen if the bundle lacks the key.
            selectedMenuId = savedInstanceState.getInt("menu", 1);
        }
    }

    /** An app action's open_app_feature: opens the screen of that name, if there is one. */
    @Override
    public boolean isFeatureSupported(String feature) {
        // Feature names map to onMenuSelected ids. An unknown name returns false before any screen
        // change; a known one switches screen and returns true. Example: "archive" gives 4, which
        // shows the archive list and leaves the previously checked tab as it was.
        int menu;
        if ("notes".equals(feature)) {
            menu = 1;
        } else if ("calendar".equals(feature)) {
            menu = 2;
        } else if ("archive".equals(feature)) {
            menu = 4;
        } else if ("search".equals(feature)) {
            menu = 5;
        } else {
            return false;
        }
        onMenuSelected(menu);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, so back handling and the checked tab survive recreation, such as
        // the recreate calls in onThemeChanged and themeHandler.
        outState.putInt("menu", selectedMenuId);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest intent for any later reader.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * NoteIntents.mainIntent opens the notes; the Today widget's action opens the calendar, and an
     * app action the screen it names.
     */
    void handleIntent(Intent intent) {
        // The steps run in order: an app action may switch screen, the Today action then selects
        // the calendar and starts Today over it, and the last check falls back to notes. Example:
        // a plain launcher intent, first or through onNewIntent, matches neither and lands on
        // notes (1). An app action naming an unknown feature still gets notes on a first start,
        // because no fragment is shown yet.
        boolean appAction = AppActionHandler.isAppActionIntent(intent);
        if (appAction) {
            AppActionHandler.handleAppAction(this, intent);
        }
        boolean today = ACTION_VIEW_TODAY_CALENDAR.equals(intent.getAction());
        if (today) {
            onMenuSelected(2);
            startActivity(new Intent(this, Today.class));
        }
        if (getCurrentFragment() == null || !(today || appAction)) {
            onMenuSelected(1);
        }
    }

    @Override
    public void onThemeChanged(ThemePalette palette) {
        super.onThemeChanged(palette);
        // menuBar is null until onCreate has inflated the layout, so a theme change reported
        // before that does not recreate.
        if (menuBar != null) {
            // A theme changed while Main was away: all of Main is drawn anew in it.
            recreate();
        }
    }

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * requestRefresh is asked for before the fragment is attached. commitNow makes the swap
     * immediate, so getCurrentFragment returns the new fragment as soon as this returns;
     * handleIntent and the tab check in onMenuSelected read it straight after.
     */
    private void showFragment(Fragment fragment) {
        if (fragment instanceof BaseListFragment) {
            ((BaseListFragment) fragment).requestRefresh();
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, fragment)
                .commitNow();
    }

    @Override
    public void onMenuSelected(int menu) {
        // The drawer is closed for every id, including the dialog and activity ones below, so a
        // side-menu pick never leaves it open.
        drawer.closeDrawers();
        switch (menu) {
            // Ids 1 to 6 change screen and fall through to the tab check below. Ids 11 to 14 open
            // a dialog, an activity, a web page or the tutorial and return early, leaving
            // selectedMenuId and the fragment as they were. An id with no case changes nothing but
            // re-checks the current tab.
            case 1:
                selectedMenuId = menu;
                showFragment(NoteActivity.newInstance(0));
                break;
            case 4:
                selectedMenuId = menu;
                showFragment(NoteActivity.newInstance(NoteActivity.CATEGORY_ARCHIVE));
                break;
            case MENU_MORE:
                selectedMenuId = menu;
                showFragment(new MoreFragment());
                break;
            case 2:
                selectedMenuId = menu;
                showFragment(NoteActivity.newCalendar());
                break;
            case 3:
                selectedMenuId = menu;
                showFragment(new RecycleBinFragment());
                break;
            case 5:
                selectedMenuId = menu;
                showFragment(SearchFragment.newInstance(null));
                break;
            case 11:
                // The pick made in this dialog comes back through themeHandler.
                MenuFactory.createThemeMenu(this, themeHandler).createDialogFragment(this)
                        .show(getSupportFragmentManager(), "dialog");
                return;
            case 12:
                startActivity(new Intent(this, Settings.class));
                return;
            case 13:
                // With no app to handle the view intent, a long toast is shown instead of letting
                // ActivityNotFoundException escape.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.app.example/facebook")));
                } catch (ActivityNotFoundException e) {
                    Toaster.createToastFromResource(this, R.string.error_could_not_find_web_browser,
                            Toast.LENGTH_LONG).show();
                }
                return;
            case 14:
                startTutorial("MENU");
                return;
        }
        // findItem returns null for archive (4) and recycle bin (3), which have no tab, so the tab
        // checked before stays checked.
        MenuItem item = bottomNavigation.getMenu().findItem(selectedMenuId);
        if (item != null) {
            item.setChecked(true);
        }
    }

    /**
     * The tutorial's first steps: the welcome, then the add button, which goes on to the note
     * type chooser.
     */
    void startTutorial(String source) {
        // nextStep is called before showStepIfCurrent asks for step 2. Step 2 is anchored on the
        // FAB, and its runnable clicks the FAB.
        TutorialManager.getInstance().start(source);
        TutorialHelper.showTutorialStep(this, TutorialManager.TutorialStep.STEP1_WELCOME, null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TutorialManager.getInstance().nextStep();
                        TutorialHelper.showStepIfCurrent(Main.this,
                                TutorialManager.TutorialStep.STEP2_ADD_NEW_BUTTON, fab,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        fab.performClick();
                                    }
                                });
                    }
                });
    }

    /**
     * Handles a pick in the theme dialog: the item's key is written under NoteSettings.THEME with
     * commit, which writes before returning, so the recreated activity reads the new theme. Every
     * pick returns true as handled.
     */
    private final MenuActionHandler themeHandler = new MenuActionHandler() {
        @Override
        public boolean onMenuAction(int id, String key, MenuOrigin origin) {
            PreferenceManager.getDefaultSharedPreferences(Main.this).edit()
                    .putString(NoteSettings.THEME, key).commit();
            recreate();
            return true;
        }
    };

    public int getSelectedMenuId() {
        return selectedMenuId;
    }

    // FAB and bottom navigation, as the list fragments ask.

    public void setTabsVisible(boolean visible, int iconRes, int labelRes) {
        // When shown, the icon and its accessibility label are set before the FAB animates in;
        // when hidden, both arguments go unused. Example: setNormalState(true) passes
        // R.raw.ic_mode_edit, whose type name is "raw", so the large icon from IconDrawableCache
        // is used.
        if (visible) {
            // Drawable icons are shown as they are; raw ones are SVG.
            fab.setImageDrawable("raw".equals(getResources().getResourceTypeName(iconRes))
                    ? IconDrawableCache.getInstance(this).getLargeIcon(iconRes)
                    : ContextCompat.getDrawable(this, iconRes));
            fab.setContentDescription(getString(labelRes));
            fab.show();
        } else {
            fab.hide();
        }
    }

    public void setCollapsed(boolean collapsed) {
        // GONE rather than INVISIBLE, so the navigation takes no layout space while collapsed.
        bottomNavigation.setVisibility(collapsed ? View.GONE : View.VISIBLE);
    }

    public void setNormalState(boolean normal) {
        // The normal state shows the navigation and an add-note FAB; any other state hides both,
        // leaving the icon and label arguments unused.
        setCollapsed(!normal);
        setTabsVisible(normal, R.raw.ic_mode_edit, R.string.menu_add_note);
    }

    /**
     * Manual sync, from the side menu and the More tab: binds the sync service and runs the job;
     * a sign-in it needs is asked for on the screen.
     */
    public void requestSync(final String motive, final boolean showProgress, final String origin) {
        // The sync waits for the service binding: performAutoSync runs only once
        // onServiceConnected is called. Each request gets a fresh random UUID, and the listener is
        // tied to this activity.
        ColorNoteApp.getInstance(this).bindSyncService(new SyncServiceListener() {
            @Override
            public void onServiceConnected(SyncService service) {
                service.performAutoSync(new SyncRequest(UUID.randomUUID(), motive, origin, showProgress),
                        new BackgroundSyncListener(Main.this, false));
            }
        }, Main.class.getSimpleName());
    }

    public void startSync(String motive, boolean showProgress, String origin) {
        requestSync(motive, showProgress, origin);
        // onSyncRequested is an empty hook, so startSync does the same as requestSync alone.
        onSyncRequested();
    }

    public void onSyncRequested() {
    }

    public boolean isSearchActive() {
        // Search is id 5, the same id that the search tab and the "search" feature select.
        return selectedMenuId == 5;
    }

    // ListHost

    @Override
    public void lockNavigation() {
        // Each lock raises the counter, so nested locks from several callers need as many unlocks.
        // The drawer is locked shut, and the toolbar controls, the navigation and the FAB are
        // taken away.
        navigationLocks++;
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        menuBar.disableControls();
        bottomNavigation.setVisibility(View.GONE);
        fab.hide();
    }

    @Override
    public void unlockNavigation() {
        // The counter is floored at zero, so an extra unlock cannot unbalance later locks.
        // Example: lock, lock, unlock leaves 1 and the controls stay hidden; a second unlock
        // reaches 0 and restores the drawer, toolbar, navigation and FAB. An unlock with no lock
        // also restores them.
        if (navigationLocks > 0) {
            navigationLocks--;
        }
        if (navigationLocks == 0) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            menuBar.enableControls();
            bottomNavigation.setVisibility(View.VISIBLE);
            fab.show();
        }
    }

    @Override
    public void showProgress() {
        menuBar.setProgressVisible(true);
    }

    @Override
    public void hideProgress() {
        menuBar.setProgressVisible(false);
    }

    @Override
    public boolean shouldRefresh(BaseListFragment fragment) {
        // Only the fragment in R.id.content refreshes; a fragment already replaced by showFragment
        // gets false.
        return fragment == getCurrentFragment();
    }

    // MenuBarHost

    @Override
    public void refreshMenuBar() {
        // Fragments that are not BaseFragment, or have no controller, leave the toolbar untouched.
        // A controller in SEARCH mode switches the toolbar to its search field instead of binding
        // menu state.
        Fragment f = getCurrentFragment();
        if (f instanceof BaseFragment && ((BaseFragment) f).getMenuController() != null) {
            MenuBarController controller = ((BaseFragment) f).getMenuController();
            if (controller.getMenuListener() == NoteEditorHost.ToolbarMode.SEARCH) {
                menuBar.showSearch();
            } else {
                bindMenu((BaseFragment) f, controller);
            }
        }
    }

    /** Whether the fragment is the one on screen. */
    public boolean isCurrentFragment(Fragment fragment) {
        return fragment == getCurrentFragment();
    }

    public void setFloatingButtonVisible(boolean visible) {
        if (visible) {
            fab.show();
        } else {
            fab.hide();
        }
    }

    @Override
    public NoteEditorHost getMenuBarView() {
        return menuBar;
    }

    @Override
    public void bindMenu(BaseFragment fragment, MenuBarController controller) {
        // A fragment no longer on screen may still call in; its state is dropped so it cannot
        // overwrite the toolbar of the fragment on show. invalidateOptionsMenu then rebuilds the
        // options menu.
        if (fragment == getCurrentFragment()) {
            menuBar.bindState(controller);
            invalidateOptionsMenu();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // leaving the app: its changes sync and are backed up in the background, when due
        if (isFinishing()) {
            if (ColorNoteApp.isSyncAvailable(this)) {
                BackgroundSyncService.startExitSync(this);
            }
            LocalBackupService.startBackup(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Back works in this order: close an open drawer, else return any other screen to notes,
        // else fall to the default handling. Example: on the archive (4), the first back shows
        // notes and the second goes to super.onBackPressed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawers();
        } else if (selectedMenuId != 1) {
            onMenuSelected(1);
        } else {
            super.onBackPressed();
        }
    }
}
