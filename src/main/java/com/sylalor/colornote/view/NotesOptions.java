/*
 * A LinearLayout that runs a three-tab options dialog for color, sort and view, with a TabLayout
 * and a MyViewPager kept in step with each other. initialize must run after the layout is
 * inflated, because it looks up both child views by id, adds the tabs and their icons, and reopens
 * the tab chosen last time. The pager adapter builds a ColorPicker grid on page 0 and menu-backed
 * lists on pages 1 and 2. Tapping a list row sends that item's id and key to the menu's listener
 * and then dismisses the dialog.
 */
package com.sylalor.colornote.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.google.android.material.tabs.TabLayout;
import com.sylalor.colornote.activity2.NoteActivity;
import com.sylalor.colornote.menu.MenuActionHandler;
import com.sylalor.colornote.menu.MenuFactory;
import com.sylalor.colornote.menu.MenuItemData;
import com.sylalor.colornote.menu.PopupMenuBuilder;
import com.sylalor.colornote.theme.IconDrawableCache;
import com.sylalor.colornote.ThemeManager;
import com.sylalor.colornote.ViewUtils;

public class NotesOptions extends LinearLayout {
    /**
     * Static, so the chosen tab carries over from one dialog to the next within the process; it
     * starts at 1, the sort tab, and only onTabSelected changes it.
     */
    static private int lastSelectedTab = 1;

    NoteActivity activity;

    Dialog dialog;

    MyViewPager viewPager;

    TabLayout tabLayout;

    /**
     * Null until the pager instantiates page 0; registerPanel and unregisterPanel pass whatever is
     * stored here at that moment.
     */
    ColorPicker optionsPanel;

    public NotesOptions(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    /**
     * An icon of 0 means the tab gets no icon. With tintEnabled, the icon takes the tab layout's
     * text color list, so it follows the selected and unselected states the same way the label
     * does.
     */
    private void addTab(TabLayout tabLayout, String title, int description, int icon, boolean tintEnabled) {
        Context appContext = getContext().getApplicationContext();
        TabLayout.Tab tab = tabLayout.newTab();

        tab.setText(title);
        tab.setContentDescription(description);
        if (icon != 0) {
            if (tintEnabled) {
                setTabIcon(appContext, tab, icon, tabLayout.getTabTextColors());
            } else {
                setTabIcon(appContext, tab, icon, null);
            }
        }
        tabLayout.addTab(tab);
    }

    /**
     * Tab 0 is the color tab. A nonzero optionColor is a theme color index painted into a round
     * dot; 0 falls back to the generic color icon with no tint.
     */
    private void setColorTabIcon(Context ctx, int optionColor) {
        TabLayout.Tab tab = tabLayout.getTabAt(0);

        if (optionColor != 0) {
            // The cast requires this drawable resource to inflate as a GradientDrawable, so that
            // setColor can fill it.
            GradientDrawable colorDot = (GradientDrawable) ctx.getResources()
                    .getDrawable(R.drawable.btn_color_selector_options_dialog);
            colorDot.setColor(ThemeManager.getInstance(ctx).getColor(optionColor));
            tab.setIcon(colorDot);
        } else {
            setTabIcon(ctx, tab, R.raw.ic_color, null);
        }
    }

    private void setTabIcon(Context ctx, TabLayout.Tab tab, int icon, ColorStateList tint) {
        // mutate() gives this tab its own drawable state, so the filter and tint changes below do
        // not reach other users of the cached icon.
        Drawable sd = IconDrawableCache.getInstance(ctx).getDisabledGrayIcon(icon).mutate();

        if (tint != null) {
            // The copy's color filter is dropped so that the tint list alone decides the icon
            // color.
            sd.clearColorFilter();
            sd = DrawableCompat.wrap(sd);
            DrawableCompat.setTintList(sd, tint);
            tab.setIcon(new TintGuardDrawable(sd));
        } else {
            tab.setIcon(sd);
        }

    }

    public void initialize(NoteActivity activity,
                           Dialog dialog,
                           int optionColor,
                           int optionSort,
                           int optionView
                           ) {
        this.activity = activity;
        this.dialog = dialog;
        FragmentActivity ctx = activity.getFragmentActivity();
        viewPager = (MyViewPager)findViewById(R.id.viewpager);
        tabLayout = (TabLayout)findViewById(R.id.tab_layout);
        int sortResId = ViewUtils.getSortIconResId(optionSort);
        int viewResId = ViewUtils.getViewIconResId(optionView);

        // Tabs are added in the same order as the pager positions 0, 1 and 2. The color tab passes
        // icon 0 because setColorTabIcon sets its icon right after.
        addTab(tabLayout, "COLOR", R.string.menu_color, 0, false);
        addTab(tabLayout, "SORT", R.string.sort, sortResId, true);
        addTab(tabLayout, "VIEW", R.string.menu_view, viewResId, true);
        setColorTabIcon(ctx, optionColor);

        viewPager.setPageMargin(ViewUtils.dpToPx(ctx, 10));
        viewPager.setAdapter(new OptionsPagerAdapter());
        viewPager.setCurrentItem(lastSelectedTab);
        // A limit of 2 keeps all three pages alive, so the color page and its ColorPicker are not
        // torn down while the user looks at the other tabs.
        viewPager.setOffscreenPageLimit(2);
        // Swipes select tabs through this listener, and the tab listener below moves the pager and
        // records lastSelectedTab; together they keep both views in sync.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                lastSelectedTab = tab.getPosition();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });


        // The first tab added is already selected, so with lastSelectedTab 1 this fires
        // onTabSelected and moves the pager to 1. With 0 it only counts as a reselect, which is
        // harmless because setCurrentItem already showed page 0.
        tabLayout.getTabAt(lastSelectedTab).select();
    }

    public void registerPanel() {
        activity.registerOptionsPanel(optionsPanel);
    }

    public void unregisterPanel() {
        activity.unregisterOptionsPanel(optionsPanel);

    }

    class OptionsPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Fixed at three pages, one for each tab added in initialize.
            return 3;
        }

        @Override
        public void destroyItem(ViewGroup  container, int position, Object object) {
            // object is the page view that instantiateItem returned.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Context ctx = container.getContext();
            LayoutInflater li = LayoutInflater.from(ctx);

            if (position == 1) {
                // The list is inflated without attaching it to the container and is then added by
                // hand, since the adapter must also return the view it adds.
                ListView listView = (ListView) li.inflate(R.layout.view_options_list, container, false);

                PopupMenuBuilder sortMenu = MenuFactory.createSortMenuForModel(
                        activity, activity.getMenuActionHandler("BAR"));

                listView.setAdapter(sortMenu.createListAdapter(ctx));
                listView.setOnItemClickListener(new OptionItemClickListener(sortMenu));

                container.addView(listView);
                return listView;

            } else if (position == 2) {
                ListView listView = (ListView) li.inflate(R.layout.view_options_list, container, false);
                PopupMenuBuilder viewMenu = MenuFactory.createViewMenu(ctx, activity.getMenuActionHandlerForView("BAR"));

                listView.setAdapter(viewMenu.createListAdapter(ctx));
                listView.setOnItemClickListener(new OptionItemClickListener(viewMenu));

                container.addView(listView);
                return listView;
            } else if (position == 0) {
                View colorPick = li.inflate(R.layout.view_options_grid, container, false);
                // Each time page 0 is built, a new ColorPicker replaces the stored panel and is
                // registered with the activity.
                optionsPanel = new ColorPicker(ctx, activity, dialog, colorPick, "OPTION_DIALOG");
                optionsPanel.reloadColors();
                activity.registerOptionsPanel(optionsPanel);
                container.addView(colorPick);
                return colorPick;
            }
            // Only positions 0 to 2 build a page, and getCount keeps the pager within that range.
            return null;

        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // A plain identity check works because each page's key object is its own view.
            return view == o;
        }



    }

    class OptionItemClickListener implements AdapterView.OnItemClickListener {
        PopupMenuBuilder optionsMenu;

        OptionItemClickListener(PopupMenuBuilder menu) {
            optionsMenu = menu;
        }

        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            // The row position indexes straight into getItems(), so the list adapter must show the
            // items in that same order.
            MenuItemData item = optionsMenu.getItems().get(position);
            if (optionsMenu.getListener() != null) {
                optionsMenu.getListener().onMenuAction(item.getId(), item.getKey(), MenuActionHandler.MenuOrigin.ALERT_DIALOG);
            }
            // The dialog is dismissed after any tap, even when the menu has no listener.
            dialog.dismiss();
        }
    }
}
