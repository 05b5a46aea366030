/*
 * Holds a menu bar controller for a fragment, built to match the current screen layout type, and
 * connects it to a host that shows the menu bar. The host comes from the activity at attach time,
 * or from the fragment itself if it implements MenuBarHost. onCreate caches the application
 * context and activity theme, which later menu building reads. The controller is built on resume,
 * rebuilt when the layout type changes or on reset, and its popup is closed on pause. handleMode
 * binds either the controller or nothing to the host, based on the controller's toolbar mode.
 */
package com.sylalor.colornote.activity2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.sylalor.colornote.ScreenLayout;
import com.sylalor.colornote.menu.MenuActionHandler;
import com.sylalor.colornote.menu.MenuBarController;
import com.sylalor.colornote.menu.MenuBarHost;
import com.sylalor.colornote.menu.MenuItemHost;
import com.sylalor.colornote.theme.IconDrawableCache;
import com.sylalor.colornote.util.DialogFactory;
import com.sylalor.colornote.view.NoteEditorHost;

public abstract class BaseFragment extends Fragment implements MenuItemHost {
    private Context context;
    private Resources.Theme theme;
    private MenuBarHost host;

    private MenuBarController menuController;
    private MenuBarController activeController;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // If neither the activity nor the fragment implements MenuBarHost, host stays null, so
        // getHostActivity can return null.
        if (activity instanceof MenuBarHost) {
            host = (MenuBarHost) activity;
        } else if (this instanceof MenuBarHost) {
            host = (MenuBarHost) this;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before initMenuController, because the layout type lookup and the icon
        // cache both read context; onResume comes after onCreate, so the order holds.
        context = getActivity().getApplicationContext();
        theme = getActivity().getTheme();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A true result from onMenuAction consumes the selection; otherwise the default Fragment
        // handling runs.
        if (onMenuAction(item.getItemId(), null, MenuActionHandler.MenuOrigin.OPTIONS_MENU)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (menuController != null) {
            // Closes any open popup so it does not stay on screen while the fragment is paused.
            menuController.dismissPopup();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (getMenuController() != null) {
            // Subclasses are told the menu is hidden before the options menu is filled, using the
            // theme cached in onCreate.
            onMenuHidden(getMenuController());
            getMenuController().populateOptionMenu(getAppContext(), theme, menu);
        }
    }

    public void initMenuController() {
        // When the fragment is not added, nothing is built and menuController keeps its old value.
        if (isAdded()) {
            // 화면 크기에 맞는 메뉴 뷰 다시 셋팅
            int menuType = ScreenLayout.getLayoutType(context);

            // 이미 해당 메뉴 컨트롤러가 있을경우
            if(menuController != null && menuController.getMenuType() == menuType) {
                // Returning here skips onMenuBuilt, so subclasses are not told about a rebuild
                // when the type is unchanged.
                return;
            }

            if(menuController != null) {
                // The old popup is closed first, because the old controller is no longer
                // referenced once it is replaced.
                menuController.dismissPopup();
            }

            IconDrawableCache iconDrawableCache = IconDrawableCache.getInstance(context);
            // 메뉴 컨트롤러 새롭게 만들기.
            menuController = new MenuBarController(iconDrawableCache, this, menuType);

            onMenuBuilt(menuController);
        }
    }

    public Context getAppContext() {
        return context;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A controller is built here only if none exists; a later layout change needs
        // resetMenuController.
        if(menuController == null) {
            initMenuController();
        }
    }

    protected MenuBarHost getHostActivity() {
        return this.host;
    }

    public MenuBarController getMenuController() {
        return menuController;
    }

    EditText getSearchEditText() {
        return host.getMenuBarView().getTitleField();
    }


    public boolean isLocked() {
        // 현재 fragment가 locked 상태인지 검사
        return DialogFactory.isFragmentLocked(this);
    }

    public void resetMenuController() {
        // Clearing first makes initMenuController skip the same-type check and always build a new
        // controller, provided isAdded() is true.
        menuController = null;
        initMenuController();
    }

    /** Remembers the controller bound to the menu bar, or null in search mode. */
    void setMenuListener(MenuBarController controller) {
        activeController = controller;
    }

    public void handleMode() {
        if (getMenuController() != null) {
            // getMenuListener returns a toolbar mode; any mode other than MENU or SEARCH leaves
            // the binding unchanged.
            NoteEditorHost.ToolbarMode mode = getMenuController().getMenuListener();
            if (mode == NoteEditorHost.ToolbarMode.MENU) {
                setMenuListener(getMenuController());
                host.bindMenu(this, getMenuController());
            }
            else if (mode == NoteEditorHost.ToolbarMode.SEARCH) {
                setMenuListener(null);
                host.refreshMenuBar();
            }
        }
    }
}
