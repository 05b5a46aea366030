/*
 * Drives a toolbar layout with two containers, shown one at a time: a menu bar (nav icon, logo or
 * title, three menu buttons) and a search bar (back button, text field, clear button). The
 * constructor looks up every view and sends nav, logo, back and clear clicks through one debounced
 * listener, which forwards nav, logo and back clicks to listeners the caller sets. bindState fills
 * the menu bar from a MenuBarController and records which item id each button shows, so getButton
 * can find it. showSearch switches to the search bar and returns its field, and applyTheme colors
 * the views from a ThemePalette.
 */
package com.sylalor.colornote.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ScreenLayout;
import com.sylalor.colornote.ViewUtils;
import com.sylalor.colornote.compat.ThemeUtils;
import com.sylalor.colornote.data.InternalPrefs;
import com.sylalor.colornote.menu.MenuBarController;
import com.sylalor.colornote.menu.MenuItemData;
import com.sylalor.colornote.theme.IconDrawableCache;
import com.sylalor.colornote.theme.ThemePalette;

public class SearchToolbar implements NoteEditorHost {
    AnchorView anchorView;
    TextView titleText;

    /**
     * menuButtonIds[i] holds the id of the menu item bound to menuButtons[i]; 0 marks a slot with
     * no item bound, so getButton(0) returns the first such slot.
     */
    MyImageButton[] menuButtons = new MyImageButton[3];
    int[] menuButtonIds = new int[] {
            0, 0, 0
    };
    ImageView logoImage;
    ImageView navIcon;
    ImageView searchBackButton;
    View rootView;
    View menuContainer;
    View searchContainer;
    EditText searchEdit;
    View logoButton;
    TextView notiText;
    View.OnClickListener navClickListener;
    View.OnClickListener backClickListener;
    ImageView searchClearButton;
    HorizontalProgressBar progressBar;

    /**
     * Shows the clear button only while the search text is non-empty.
     */
    TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (TextUtils.isEmpty(s)) {
                searchClearButton.setVisibility(View.INVISIBLE);
            } else {
                searchClearButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    View.OnClickListener toolbarClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.icon_nav:
                case R.id.main_logo:
                        // The first nav or logo click stores 1 as the title noti number and hides
                        // the notification; later clicks read 1 and skip this block.
                        if (InternalPrefs.getTitleNotiNumber(v.getContext()) < 1) {
                            InternalPrefs.setTitleNotiNumber(v.getContext(), 1);
                            hideNoti();
                        }
                        if (navClickListener != null) {
                            navClickListener.onClick(v);
                        }
                    break;
                case R.id.search_back:
                        if (backClickListener != null) {
                            backClickListener.onClick(v);
                        }
                    break;
                case R.id.search_clear:
                    // Emptying the text fires searchWatcher, which hides the clear button again.
                    searchEdit.setText("");
                    break;
            }
        }
    };

    /**
     * Only the menu-bar controls are switched; the search bar's back, clear and text field keep
     * their state.
     */
    private void setMainControlsEnabled(boolean enabled) {
        navIcon.setEnabled(enabled);
        logoButton.setEnabled(enabled);
        titleText.setEnabled(enabled);
        logoImage.setEnabled(enabled);
        menuButtons[0].setEnabled(enabled);
        menuButtons[1].setEnabled(enabled);
        menuButtons[2].setEnabled(enabled);
    }

    public void disableControls() {
        setMainControlsEnabled(false);
    }

    public void enableControls() {
        setMainControlsEnabled(true);
    }

    public void applyTheme(ThemePalette palette) {
        // Icons are fetched again from the cache each time a theme is applied.
        loadIcons();
        // Vertical gradient between two palette colors, the first at the top and the second at the
        // bottom.
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                palette.getTextPrimaryColor(6), palette.getTextPrimaryColor(7),
        });
        rootView.setBackgroundDrawable(drawable);
        titleText.setTextColor(palette.getTextPrimaryColor(8));
        rootView.findViewById(R.id.sep_bottom).setBackgroundColor(palette.getTextPrimaryColor(9));
        logoImage.setImageResource(palette.getLogoResId());
        searchEdit.setTextColor(palette.getTitleColor());
        searchEdit.setHintTextColor(palette.getSubtitleColor());
    }

    private void loadIcons() {
        navIcon.setImageDrawable(IconDrawableCache.getDefaultInstance().getLargeIcon(R.raw.ic_menu));
        searchBackButton.setImageDrawable(
                IconDrawableCache.getDefaultInstance().getLargeIcon(R.raw.ic_arrow_back));

        searchClearButton.setImageDrawable(
                IconDrawableCache.getDefaultInstance().getLargeIcon(R.raw.ic_close_x));
    }

    public void setNavIcon(boolean isMenu) {
        if (isMenu) {
            navIcon.setImageDrawable(
                    IconDrawableCache.getDefaultInstance().getLargeIcon(R.raw.ic_menu));
        } else {
            navIcon.setImageDrawable(
                    IconDrawableCache.getDefaultInstance().getLargeIcon(R.raw.ic_arrow_back));
        }
    }

    public void setNavVisible(boolean visible) {
        if (visible) {
            navIcon.setVisibility(View.VISIBLE);
            logoButton.setPadding(0, 0, 0, 0);
        } else {
            // GONE takes the icon out of the layout, and the logo button then gets 12 dp of left
            // padding instead of none.
            navIcon.setVisibility(View.GONE);
            logoButton.setPadding(ViewUtils.dpToPx(rootView.getContext(), 12), 0, 0, 0);
        }
    }

    public void setNavClickListener(View.OnClickListener l) {
        navClickListener = l;
    }

    public void setBackClickListener(View.OnClickListener l) {
        backClickListener = l;
    }

    public void setBackVisible(boolean visible) {
        Context context = searchBackButton.getContext();
        if (visible) {
            searchBackButton.setVisibility(View.VISIBLE);
            // The left padding is 57 dp with the back button shown and 6 dp without it; the right
            // padding stays 52 dp in both cases.
            searchEdit.setPadding(ViewUtils.dpToPx(context, 57), 0, ViewUtils.dpToPx(context, 52), 0);
        } else {
            searchBackButton.setVisibility(View.GONE);
            searchEdit.setPadding(ViewUtils.dpToPx(context, 6), 0, ViewUtils.dpToPx(context, 52), 0);
        }
    }

    @Override
    public MyImageButton getButton(int id) {
        // Linear search over the three slots; returns null when no slot has the id, so callers
        // must handle null.
        for (int i = 0; i < 3; i++) {
            if (menuButtonIds[i] == id) {
                return menuButtons[i];
            }
        }
        return null;
    }

    @Override
    public MyImageButton findButton(int index) {
        // No bounds check; index must be 0, 1 or 2.
        return menuButtons[index];
    }

    @Override
    public AnchorView getAnchor() {
        return anchorView;
    }

    @Override
    public EditText getTitleField() {
        return searchEdit;
    }

    public void bindState(MenuBarController menuBarState) {
        // Every bind switches back to the menu bar, leaving search mode.
        showMode(NoteEditorHost.ToolbarMode.MENU);
        Context context = rootView.getContext();

        // Replaced so that ids from an earlier binding no longer match in getButton. Slot 2 never
        // gets an id below, so it keeps 0.
        menuButtonIds = new int[] {
                0, 0, 0
        };
        // When the title equals the R.string.colornote string, the logo image is shown in place of
        // the title text.
        if (menuBarState.getTitle().equals(context.getString(R.string.colornote))) {
            titleText.setVisibility(View.INVISIBLE);
            logoImage.setVisibility(View.VISIBLE);
        } else {
            titleText.setVisibility(View.VISIBLE);
            logoImage.setVisibility(View.INVISIBLE);
            titleText.setText(menuBarState.getTitle());
        }
        if (menuBarState.getToolbarItems().size() > 0) {
            menuButtons[0].setVisibility(View.VISIBLE);
            menuBarState.getToolbarItems().get(0).bindButton(menuButtons[0]);
            menuButtonIds[0] = menuBarState.getToolbarItems().get(0).getId();
            // Menu type 1 binds only button 0; type 3 also binds button 1 when a second toolbar
            // item exists.
            switch (menuBarState.getMenuType()) {
                case 1:
                    // hide the second button
                    menuButtons[1].setVisibility(View.GONE);
                    break;
                case 3:
                    // bind the second button
                    if (menuBarState.getToolbarItems().size() == 1) {
                        // or hide the second button
                        menuButtons[1].setVisibility(View.GONE);
                    } else {
                        menuBarState.getToolbarItems().get(1).bindButton(menuButtons[1]);
                        menuButtonIds[1] = menuBarState.getToolbarItems().get(1).getId();
                    }
                    break;
            }
        } else {
            menuButtons[0].setVisibility(View.GONE);
            menuButtons[1].setVisibility(View.GONE);
        }
        if (menuBarState.getPopupItems().size() > 0) {
            menuButtons[2].setVisibility(View.VISIBLE);
            // With the expected toolbar count, button 2 shows the default toolbar item; otherwise
            // it shows the overflow icon with title 0.
            if (menuBarState.hasExpectedToolbarCount()) {
                // bind default item
                menuBarState.getDefaultToolbarItem().bindButton(menuButtons[2]);
            } else {
                // set more_menu icon
                menuButtons[2].setImageDrawable(
                        IconDrawableCache.getDefaultInstance().getLargeIcon(R.raw.ic_more_vert));
                menuButtons[2].setTitle(0);
            }
        } else {
            menuButtons[2].setVisibility(View.GONE);
        }
        // All three buttons, hidden ones included, share the controller's click listener and are
        // sized to the menu item height.
        for (MyImageButton b : menuButtons) {
            b.setOnClickListener(menuBarState.getMenuBarClickListener());
            ViewUtils.applySize(b, ScreenLayout.getMenuItemHeght(context));
        }
    }

    public EditText showSearch() {
        showMode(NoteEditorHost.ToolbarMode.SEARCH);
        return searchEdit;
    }

    /**
     * Modes other than MENU and SEARCH change nothing. jumpDrawablesToCurrentState makes the newly
     * shown container's state drawables skip their transition animations, where ThemeUtils reports
     * support.
     */
    private void showMode(NoteEditorHost.ToolbarMode mode) {
        if (mode == NoteEditorHost.ToolbarMode.MENU) {
            menuContainer.setVisibility(View.VISIBLE);
            searchContainer.setVisibility(View.GONE);
            if (ThemeUtils.supportsJumpDrawables()) {
                menuContainer.jumpDrawablesToCurrentState();
            }
        } else if (mode == NoteEditorHost.ToolbarMode.SEARCH) {
            menuContainer.setVisibility(View.GONE);
            searchContainer.setVisibility(View.VISIBLE);
            if (ThemeUtils.supportsJumpDrawables()) {
                searchContainer.jumpDrawablesToCurrentState();
            }
        }
    }

    /**
     * Only sets the text; hideNoti hides the view and nothing in this class makes it visible
     * again.
     */
    public void setNotiText(String text) {
        notiText.setText(text);
    }

    public void hideNoti() {
        notiText.setVisibility(View.GONE);
    }

    public void setProgressVisible(boolean visible) {
        if (visible) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the bar's space in the layout, so nearby views do not move when it
            // hides.
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Every id must exist in root; a missing view leaves a null field and later calls on it throw
     * NullPointerException.
     */
    public SearchToolbar(View root) {
        rootView = root;
        menuContainer = root.findViewById(R.id.top_menu);
        searchContainer = root.findViewById(R.id.top_search);
        searchEdit = (EditText) root.findViewById(R.id.edit_search);
        searchBackButton = (ImageView) root.findViewById(R.id.search_back);
        navIcon = (ImageView) root.findViewById(R.id.icon_nav);
        titleText = (TextView) root.findViewById(R.id.main_title);
        logoImage = (ImageView) root.findViewById(R.id.logo_image);
        menuButtons[0] = (MyImageButton) root.findViewById(R.id.main_btn1);
        menuButtons[1] = (MyImageButton) root.findViewById(R.id.main_btn2);
        menuButtons[2] = (MyImageButton) root.findViewById(R.id.main_btn3);
        anchorView = (AnchorView) root.findViewById(R.id.anchor);
        logoButton = root.findViewById(R.id.main_logo);
        notiText = (TextView) root.findViewById(R.id.noti);
        searchClearButton = (ImageView) root.findViewById(R.id.search_clear);
        progressBar = (HorizontalProgressBar) root.findViewById(R.id.progress_bar);
        navIcon.setOnClickListener(toolbarClickListener);
        if (!ScreenLayout.isFlagEnabled(root.getContext())) {
            logoButton.setOnClickListener(toolbarClickListener);
        } else {
            logoButton.setOnClickListener(toolbarClickListener);
        }
        searchBackButton.setOnClickListener(toolbarClickListener);
        searchClearButton.setOnClickListener(toolbarClickListener);
        // Attached once here, so the clear button's visibility follows every later text change.
        searchEdit.addTextChangedListener(searchWatcher);
    }
}
