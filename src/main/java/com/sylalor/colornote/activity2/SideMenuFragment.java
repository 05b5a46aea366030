/*
 * Side navigation menu for the Main activity: it builds an ordered list of maps, one per entry,
 * and MenuAdapter draws each as either a separator (MENUID 0) or an icon-and-title row. The row
 * whose MENUID equals themeId, taken from the host's selected menu id, is drawn highlighted, and a
 * tap on an enabled row passes that MENUID to the host through OnMenuSelectListener. The header
 * shows the signed-in account name through an AccountListener added in onResume and removed in
 * onDestroyView, and its buttons open the sync status or login screen, start a manual sync, or
 * open the premium screen. Each onResume builds a new adapter, applies the theme palette and
 * refreshes the account header.
 */
package com.sylalor.colornote.activity2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ColorNoteApp;
import com.sylalor.colornote.ThemeManager;
import com.sylalor.colornote.ViewUtils;
import com.sylalor.colornote.activity.Main;
import com.sylalor.colornote.activity.PremiumActivity;
import com.sylalor.colornote.data.NoteIntents;
import com.sylalor.colornote.sync.Account;
import com.sylalor.colornote.sync.ActiveAccountTracker;
import com.sylalor.colornote.theme.IconDrawableCache;
import com.sylalor.colornote.theme.ThemePalette;
import com.sylalor.colornote.tutorial.TutorialManager;
import com.sylalor.colornote.view.DebouncedClickListener;
import com.sylalor.colornote.view.DebouncedItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;

// responsible for rendering menu items
// when selected, notifies the host activity
public class SideMenuFragment extends Fragment {
    View rootView;
    View topBar;
    View separator;
    TextView usernameView;
    ImageView syncButton;
    ImageView premiumButton;

    ListView listView;

    OnMenuSelectListener menuListener;
    Main mainActivity;

    /**
     * Rebuilt by every createAdapter call; item clicks look entries up in it by list position.
     */
    ArrayList<HashMap<String, Object>> menuItems;

    /**
     * Selected menu id of the host, compared with each row's MENUID in bind to pick the
     * highlighted row.
     */
    int themeId;

    /**
     * A zero icon or title leaves out that key, so bind sets a null title and does not touch the
     * icon; MENUID and TEXTSIZE are always stored, since bind unboxes them.
     */
    private void addMenuItem(int iconSvg, int titleRes, int menuId, int fontSize) {
        HashMap<String, Object> item = new HashMap<String, Object>();
        if (iconSvg != 0) {
            item.put("ICON_SVG", iconSvg);
        }
        if (titleRes != 0) {
            item.put("TEXT", getActivity().getString(titleRes));
        }
        item.put("MENUID", menuId);
        item.put("TEXTSIZE", fontSize);
        menuItems.add(item);
    }

    private ListAdapter createAdapter() {
        menuItems = new ArrayList<HashMap<String, Object>>();

        // List order is display order and differs from MENUID order: the archive (4) comes before
        // the recycle bin (3), so ids must not be used as positions.
        addMenuItem(R.raw.ic_notes, R.string.notes,
                1, 20);
        addMenuItem(R.raw.ic_calendar, R.string.calendar,
                2, 20);
        addMenuItem(R.raw.ic_archive_box, R.string.note_archive,
                4, 20);
        addMenuItem(R.raw.ic_recyclebin, R.string.recyclebin,
                3, 20);
        addMenuItem(R.raw.ic_search, R.string.search,
                5, 20);

        // MENUID 0 makes this entry disabled and gives it view type 0, so it is drawn with the
        // separator layout.
        addMenuItem(0, 0, 0, 20); // separator

        addMenuItem(R.raw.ic_paint, R.string.theme, 11, 20);
        addMenuItem(R.raw.ic_settings, R.string.settings,
                12, 20);

        // The tutorial entry appears only for supported locales, which moves the positions of the
        // entries after it.
        if (TutorialManager.getInstance().isLocaleSupported()) {
            addMenuItem(R.raw.ic_tutorial, R.string.tutorial, 14, 20);
        }

        // Drawn with a 16 text size, smaller than the 20 used by the other entries.
        addMenuItem(R.raw.ic_facebook, R.string.like_us_on_fb,
                13, 16);

        return new MenuAdapter(getActivity(), menuItems);
    }

    // Container Activity must implement this interface

    public interface OnMenuSelectListener {
        // define the menu selection behavior.
        public void onMenuSelected(int menu);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (Main) activity;

        // The host must implement OnMenuSelectListener, or this cast throws ClassCastException.
        menuListener = (OnMenuSelectListener) activity;

        themeId = mainActivity.getSelectedMenuId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // With a null parent, the layout parameters on the layout's root element are not applied.
        View v = inflater.inflate(R.layout.fragment_sidemenu, null);

        rootView = v.findViewById(R.id.root);
        topBar = v.findViewById(R.id.top_bar);
        separator = v.findViewById(R.id.sep);
        usernameView = (TextView) v.findViewById(R.id.username);

        listView = (ListView) v.findViewById(R.id.list);
        listView.setAdapter(createAdapter());
        listView.setOnItemClickListener(new DebouncedItemClickListener() {
            @Override
            public void onDebouncedItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The same position indexes both the adapter and menuItems because both come from
                // the latest createAdapter call.
                int selectMenu = (Integer) menuItems.get(position).get("MENUID");
                menuListener.onMenuSelected(selectMenu);
            }
        });

        View userLayout = v.findViewById(R.id.user);
        userLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // Tapping the account header opens the sync status screen when signed in and the
                // login screen otherwise.
                if (ColorNoteApp.isSignedIn(mainActivity)) {
                    mainActivity.startActivity(NoteIntents.syncStatusIntent(mainActivity));
                } else {
                    mainActivity.startActivity(NoteIntents.syncLoginIntent(mainActivity, false));
                }
            }
        });

        syncButton = (ImageView) v.findViewById(R.id.sync_btn);
        syncButton.setImageDrawable(IconDrawableCache.getDefaultInstance().getDividerIcon(R.raw.ic_sync));
        syncButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (ColorNoteApp.isSignedIn(mainActivity)) {
                    // Fire manual sync.
                    mainActivity.requestSync("manual", true, "SIDEMENU");
                    // The host is told about the request right after it is made.
                    mainActivity.onSyncRequested();
                } else {
                    mainActivity.startActivity(NoteIntents.syncLoginIntent(mainActivity, false));
                }
            }
        });

        premiumButton = (ImageView) v.findViewById(R.id.premium_btn);

        premiumButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // The click can arrive after the fragment has left its activity, and starting an
                // intent then would fail.
                if (getActivity() == null) {
                    return;
                }
                Intent intent = new Intent(getActivity(), PremiumActivity.class);
                startActivity(intent);
            }
        });

        return v;
    }

    /**
     * Caches a row's views and whether that row is currently the selected one, which the hover
     * listener reads.
     */
    static class MenuItemHolder {

        boolean selected;
        Context context;
        ImageView iconView;
        TextView titleView;
        View itemView;

        MenuItemHolder(View v) {
            context = v.getContext();
            itemView = v;
            titleView = (TextView) v.findViewById(R.id.text);
            iconView = (ImageView) v.findViewById(R.id.icon);
            // The hover tint is applied only to rows that are not selected, so leaving the pointer
            // does not wipe the selection background.
            v.setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View v, MotionEvent event) {

                    if (selected) {
                        return false;
                    }

                    switch(event.getAction()) {
                    case MotionEvent.ACTION_HOVER_ENTER:
                        v.setBackgroundColor(ThemeManager.getThemeColors(v.getContext()).getBlendedColor(0));
                        return true;
                    case MotionEvent.ACTION_HOVER_EXIT:
                        // Color 0 is fully transparent, giving back the list background.
                        v.setBackgroundColor(0);
                        return true;
                    }

                    return false;
                }
            });
        }

        /**
         * Each bind sets the text color, background and selected flag again, so a recycled row
         * never keeps the highlight of the item it showed before.
         */
        void bind(HashMap<String, Object> item, int selectedId) {
            if (item == null) return;

            ThemePalette palette = ThemeManager.getPalette(context);

            String titleText = (String) item.get("TEXT");
            Integer titleIcon = (Integer) item.get("ICON");
            Integer titleIconSvg = (Integer) item.get("ICON_SVG");
            int menuId = (Integer) item.get("MENUID");
            int fontSize = (Integer) item.get("TEXTSIZE");

            titleView.setText(titleText);
            titleView.setTextSize(fontSize);

            if (titleIcon != null) {
                Resources r = context.getResources();
                ViewUtils.setImageResource(r, iconView, titleIcon);
            }
            if (titleIconSvg != null) {
                iconView.setImageDrawable(IconDrawableCache.getDefaultInstance().getDividerIcon(titleIconSvg));
            }

            // Palette slots 4 and 5 give the selected text and background, slot 3 the normal text;
            // for example, with themeId 2 only the calendar row is highlighted.
            if (selectedId == menuId) {
                titleView.setTextColor(palette.getAlphaColor(4));
                itemView.setBackgroundColor(palette.getAlphaColor(5));
                selected = true;
            } else {
                titleView.setTextColor(palette.getAlphaColor(3));
                itemView.setBackgroundColor(0);
                selected = false;
            }
        }
    }

    /**
     * The resource id 0 passed to the superclass is unused because getView inflates its own
     * layouts.
     */
    class MenuAdapter extends ArrayAdapter<HashMap<String, Object>> {

        public MenuAdapter(Context context, ArrayList<HashMap<String, Object>> menuItems) {
            super(context, 0, menuItems);
        }

        /**
         * Separators (MENUID 0) are disabled, so they ignore taps and never reach the item click
         * listener.
         */
        @Override
        public boolean isEnabled(int position) {
            return ((Integer) getItem(position).get("MENUID")) != 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getItemViewType(int position) {
            int id = (Integer) getItem(position).get("MENUID");
            if (id == 0) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == 0) {
                // Separator rows have no holder and nothing to bind; a recycled view is reused as
                // it is.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity())
                            .inflate(R.layout.view_sidemenu_separator, parent, false);
                }
            } else {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(
                            R.layout.view_sidemenu_item, parent, false);
                    // The holder is created once per inflated row and then reused through the view
                    // tag.
                    convertView.setTag(new MenuItemHolder(convertView));
                }
                MenuItemHolder holder = (MenuItemHolder) convertView.getTag();
                HashMap<String, Object> item = getItem(position);
                holder.bind(item, themeId);
            }
            return convertView;
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A listener still waiting for the account would otherwise keep this fragment's views.
        ActiveAccountTracker t = ColorNoteApp.getAccountTracker(mainActivity);
        if (t != null) {
            t.removeListener(syncListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new adapter also rebuilds the titles and checks again whether the tutorial entry
        // should be shown.
        listView.setAdapter(createAdapter()); // refresh adapter
        applyTheme();
        refreshSyncStatus();
    }

    /**
     * Picks up the host's current selection and redraws the visible rows so the highlight moves
     * without building a new adapter.
     */
    public void refreshMenu() {
        if (mainActivity != null) {
            themeId = mainActivity.getSelectedMenuId();
        }
        if (listView != null) {
            listView.invalidateViews();
        }
    }

    /**
     * Palette slot 0 colors the background areas, slot 1 the separator and slot 3 the username
     * text; notifyDataSetChanged makes the rows bind again with the new palette colors.
     */
    public void applyTheme() {
        ThemePalette palette = ThemeManager.getPalette(getActivity());

        rootView.setBackgroundColor(palette.getAlphaColor(0));
        listView.setBackgroundColor(palette.getAlphaColor(0));
        topBar.setBackgroundColor(palette.getAlphaColor(0));
        separator.setBackgroundColor(palette.getAlphaColor(1));

        usernameView.setTextColor(palette.getAlphaColor(3));

        ArrayAdapter a = (MenuAdapter) listView.getAdapter();
        if (a != null) {
            a.notifyDataSetChanged();
        }
    }

    /**
     * Created once and then reused, so the instance removed in onDestroyView is the same one that
     * was added.
     */
    ActiveAccountTracker.AccountListener syncListener;

    // shows the signed-in account name in the header
    public void refreshSyncStatus() {
        ActiveAccountTracker t = ColorNoteApp.getAccountTracker(mainActivity);
        // A null tracker leaves the header text as it is until a later call.
        if (t == null) return; // manager mayn't be started yet

        if (syncListener == null) {
            syncListener = new ActiveAccountTracker.AccountListener() {
                @Override
                public void onAccountChanged(Account account) {
                    if (account != null) {
                        String name = SyncStatusFragment.accountName(account);
                        usernameView.setText(name);
                    } else {
                        usernameView.setText(mainActivity.getString(R.string.not_signed_in));
                    }

                    // The premium button is hidden whenever the account changes, whether an
                    // account is set or not.
                    premiumButton.setVisibility(View.GONE);
                }
            };
        }

        // Added again on each call, which means each onResume.
        t.addListener(syncListener);
    }
}
