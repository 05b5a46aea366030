/*
 * Shows a "more" screen with three parts: an account header (icon, name and id lines), a premium
 * button and message line, and a grid of menu entries. onCreateView inflates the layout, wires the
 * clicks and fills the grid from a list of maps built by buildMenuAdapter. A grid click hands that
 * entry's menu id to the listener that onAttach takes from the host activity. onCreate subscribes
 * to sync-job-end and account-changed events and onDestroy releases them. loadAccount runs from
 * onViewCreated and on each account-changed event, and adds a tracker listener that rewrites the
 * header, so the host must be a Main that also implements SideMenuFragment.OnMenuSelectListener.
 */
package com.sylalor.colornote.activity2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ColorNoteApp;
import com.sylalor.colornote.ComponentRegistry;
import com.sylalor.colornote.ErrorMessages;
import com.sylalor.colornote.ThemeManager;
import com.sylalor.colornote.activity.Main;
import com.sylalor.colornote.activity.PremiumActivity;
import com.sylalor.colornote.data.AuthStorage;
import com.sylalor.colornote.data.NoteIntents;
import com.sylalor.colornote.menu.MenuActionHandler;
import com.sylalor.colornote.menu.MenuBarController;
import com.sylalor.colornote.sync.ActiveAccountTracker;
import com.sylalor.colornote.sync.Account;
import com.sylalor.colornote.sync.AccountType;
import com.sylalor.colornote.sync.ResultCallback;
import com.sylalor.colornote.sync.SyncEventType;
import com.sylalor.colornote.sync.SyncKey;
import com.sylalor.colornote.tutorial.TutorialManager;
import com.sylalor.colornote.theme.IconDrawableCache;
import com.sylalor.colornote.theme.ThemePalette;
import com.sylalor.colornote.util.Assertions;
import com.sylalor.colornote.view.DebouncedClickListener;
import com.sylalor.colornote.view.DebouncedItemClickListener;
import com.sylalor.colornote.view.NoteEditorHost;

import java.util.ArrayList;
import java.util.HashMap;

public class MoreFragment extends BaseListFragment {

    private View rootView;
    private GridView moreGrid;
    /**
     * The same list backs the adapter, so a grid position indexes straight into it when a click
     * needs the entry's menu id; rebuilt on every onCreateView.
     */
    private ArrayList<HashMap<String, Object>> menuItems;
    private View accountContainer;
    private Main mainActivity;

    private TextView displayNameView;
    private TextView accountIdView;
    private TextView displayNameAloneView;

    private ImageView userIconView;
    private TextView messageView;

    /**
     * Written only by the account listener; refreshMessage shows the message line only while this
     * is true.
     */
    private boolean signedIn;
    private View premiumButton;
    private View premiumGoneMargin;

    /**
     * Created lazily on the first loadAccount call and reused on later calls; onDestroy removes it
     * from the account tracker.
     */
    private ActiveAccountTracker.AccountListener accountCallback;

    /**
     * Each entry is a map keyed ICON_SVG, TEXT, MENUID and TEXTSIZE, the same keys bind and the
     * item-click handler read back, so a renamed key must change in all three places. A zero icon
     * or text id leaves that key out, and bind then shows no icon or null text.
     */
    private void addMenuItem(ArrayList<HashMap<String, Object>> menu, int iconId, int
            textId, int selector, int textSize) {
        HashMap<String, Object> map = new HashMap<>();
        if (iconId != 0) {
            map.put("ICON_SVG", iconId);
        }
        if (textId != 0) {
            map.put("TEXT", getActivity().getString(textId));
        }
        map.put("MENUID", selector);
        map.put("TEXTSIZE", textSize);

        menu.add(map);
    }

    /**
     * Insertion order is grid order. The tutorial entry is added only for supported locales, so
     * later positions shift: without it position 4 is the Facebook entry (menu id 13), with it
     * position 4 is the tutorial (menu id 14) and Facebook moves to 5.
     */
    private ListAdapter buildMenuAdapter() {
        menuItems = new ArrayList<>();
        addMenuItem(menuItems, R.raw.ic_archive_box, R.string.note_archive, 4, 16);
        addMenuItem(menuItems, R.raw.ic_recyclebin, R.string.recyclebin, 3, 16);

        addMenuItem(menuItems, R.raw.ic_settings, R.string.settings, 12, 16);
        addMenuItem(menuItems, R.raw.ic_paint, R.string.theme, 11, 16);

        if (TutorialManager.getInstance().isLocaleSupported()) {
            addMenuItem(menuItems, R.raw.ic_tutorial, R.string.tutorial, 14, 16);
        }
        addMenuItem(menuItems, R.raw.ic_facebook, R.string.like_us_on_fb, 13, 16);

        return new MoreAdapter(getActivity(), menuItems);
    }

    /**
     * Signed-in users go to the sync status screen, others to the login screen. It returns quietly
     * when the fragment has no context, as happens after detach.
     */
    private void openAccount() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        if (ColorNoteApp.isSignedIn(context)) {
            context.startActivity(NoteIntents.syncStatusIntent(context));
        } else {
            context.startActivity(NoteIntents.syncLoginIntent(context, false));
        }
    }

    /**
     * Cached in each grid cell's tag so that recycled cells skip the findViewById lookups.
     */
    static class MoreItemHolder {
        Context context;
        TextView textView;
        ImageView iconView;

        MoreItemHolder(View view) {
            context = view.getContext();
            textView = (TextView) view.findViewById(R.id.text);
            iconView = (ImageView) view.findViewById(R.id.icon);
            // Hover enter tints the cell with the palette's blended color and hover exit resets it
            // to 0 (transparent). Both return true to consume the event; other actions return
            // false.
            view.setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_HOVER_ENTER:
                            view.setBackgroundColor(ThemeManager.getPalette(view.getContext())
                                    .getBlendedColor(0)
                            );
                            return true;
                        case MotionEvent.ACTION_HOVER_EXIT:
                            view.setBackgroundColor(0);
                            return true;
                        default:
                            return false;
                    }
                }
            });
        }

        /**
         * A null item returns early and leaves the cell's previous content in place. TEXTSIZE is
         * unboxed without a check and relies on addMenuItem always storing it; setTextSize treats
         * the 16 as scaled pixels.
         */
        void bind(HashMap<String, Object> item) {
            if (item == null) {
                return;
            }
            ThemePalette theme = ThemeManager.getPalette(context);

            String text = (String) item.get("TEXT");
            Integer iconId = (Integer) item.get("ICON_SVG");
            int id = (Integer) item.get("MENUID");
            int textSize = ((Integer) item.get("TEXTSIZE"));

            textView.setText(text);
            textView.setTextSize(textSize);
            textView.setTextColor(theme.getTextPrimaryColor(22));

            // Recycled cells carry the previous entry's icon, so the else branch clears it when an
            // entry has no ICON_SVG key.
            if (iconId != null) {
                Drawable icon = IconDrawableCache.getInstance(context).getSubtitleIcon(iconId);
                iconView.setImageDrawable(icon);

            } else {
                iconView.setImageDrawable(null);
            }
        }
    }

    /**
     * Inner class rather than static because getView inflates with the fragment's getActivity() context.
     */
    class MoreAdapter extends ArrayAdapter<HashMap<String, Object>> {
        public MoreAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
            super(context, 0, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only a fresh cell is inflated and given a holder; a recycled convertView already has
            // one in its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.view_moregrid_item, parent, false);
                convertView.setTag(new MoreItemHolder(convertView));
            }

            MoreItemHolder holder = (MoreItemHolder) convertView.getTag();
            HashMap<String, Object> item = getItem(position);
            holder.bind(item);
            return convertView;
        }
    }

    /**
     * Can run from a sync event before onCreateView, so it checks both context and messageView.
     * The message shows only when signedIn is true and AuthStorage allows it; otherwise the view
     * is GONE.
     */
    private void refreshMessage() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        if (messageView != null) {
            if (signedIn && AuthStorage.shouldShowMessage(context)) {
                messageView.setText(ErrorMessages.getMessage(context));
                messageView.setVisibility(View.VISIBLE);
            } else {
                messageView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void reloadData(boolean keep) {
        super.reloadData(keep);
        // After the base reload, the main tabs are told to show the sync icon and label for this
        // screen.
        notifyMainTabs(true, R.drawable.ic_vector_sync, R.string.sync);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts throw ClassCastException if the host activity is not a Main implementing
        // OnMenuSelectListener.
        this.mainActivity = (Main) activity;
        this.menuListener = (SideMenuFragment.OnMenuSelectListener) activity;
    }

    @Override
    public void onMenuBuilt(MenuBarController mb) {
        mb.setMenuListener(NoteEditorHost.ToolbarMode.MENU);
        mb.setTitle(getString(R.string.more));
    }

    @Override
    public int getListType() {
        return 6;
    }

    @Override
    public void onMenuShown(MenuBarController mb) {
    }

    @Override
    public void onMenuHidden(MenuBarController mb) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subscriptions are taken in onCreate and released in onDestroy, so they outlive view recreation;
        // the listeners touch views, which can still be null if an event arrives before
        // onCreateView, although refreshMessage checks messageView.
        setHasOptionsMenu(false);
        // The returned keys are kept so onDestroy can unregister exactly these subscriptions.
        syncJobEndSubscription = ComponentRegistry.instance.getEventBus().register(
                syncJobEndListener, SyncEventType.SyncJobEnd);
        accountChangedSubscription = ComponentRegistry.instance.getEventBus().register(
                accountChangedListener, SyncEventType.AccountChanged);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, null);

        rootView = view.findViewById(R.id.root);
        moreGrid = (GridView) view.findViewById(R.id.more_grid);
        accountContainer = view.findViewById(R.id.account_container);

        View emailAccount = view.findViewById(R.id.user_more);
        displayNameView = (TextView) view.findViewById(R.id.display_name);
        accountIdView = (TextView) view.findViewById(R.id.account_id);
        displayNameAloneView = (TextView) view.findViewById(R.id.display_name_alone);

        userIconView = (ImageView) view.findViewById(R.id.user_icon);
        messageView = (TextView) view.findViewById(R.id.message);

        // One debounced listener is shared by the user row and the account container, so both open
        // the account screen.
        DebouncedClickListener listener = new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                openAccount();
            }
        };
        emailAccount.setOnClickListener(listener);
        accountContainer.setOnClickListener(listener);

        premiumButton = view.findViewById(R.id.premium_btn);
        premiumGoneMargin = view.findViewById(R.id.premium_gone_margin);

        premiumButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                // The click can arrive after the fragment has detached, when getActivity() no longer has a
                // context.
                if (getActivity() == null) {
                    return;
                }

                Intent intent = new Intent(getActivity(), PremiumActivity.class);

                startActivity(intent);
            }
        });

        // buildMenuAdapter replaces menuItems, and the click handler below reads that same new
        // list.
        moreGrid.setAdapter(buildMenuAdapter());
        moreGrid.setOnItemClickListener(new DebouncedItemClickListener() {
            @Override
            public void onDebouncedItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Relies on menuItems still backing the adapter, so the position maps to the entry
                // shown.
                HashMap<String, Object> item = menuItems.get(position);
                int id2 = (Integer) item.get("MENUID");
                menuListener.onMenuSelected(id2);
            }
        });

        return view;
    }

    /**
     * The account listener is removed only if a context and tracker are still available.
     * accountCallback itself is not cleared, so a later loadAccount would reuse it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each key is nulled after unsubscribing so a repeated onDestroy does not unsubscribe twice.
        if (syncJobEndSubscription != null) {
            ComponentRegistry.instance.getEventBus().unregister(syncJobEndSubscription);
            syncJobEndSubscription = null;
        }
        if (accountChangedSubscription != null) {
            ComponentRegistry.instance.getEventBus().unregister(accountChangedSubscription);
            accountChangedSubscription = null;
        }
        Context context = getContext();
        if (accountCallback != null && context != null) {
            ActiveAccountTracker tracker = ColorNoteApp.getAccountTracker(context);
            if (tracker != null) {
                tracker.removeListener(accountCallback);
            }
        }
    }

    /**
     * Called from onResume, so a theme change made while the fragment was paused shows on return.
     */
    private void applyRootColor() {
        ThemePalette theme = ThemeManager.getPalette(getActivity());
        int color;
        color = theme.getTextPrimaryColor(5);
        rootView.setBackgroundColor(color);
    }

    SideMenuFragment.OnMenuSelectListener menuListener;

    /**
     * Two-line header: name on top, id or email below, with the single-line view hidden.
     */
    private void showAccountNameAndId(String displayName, String email) {
        displayNameView.setText(displayName);
        accountIdView.setText(email);
        displayNameAloneView.setVisibility(View.GONE);
        displayNameView.setVisibility(View.VISIBLE);
        accountIdView.setVisibility(View.VISIBLE);
    }

    /**
     * Single-line header: only the name view shows, and the two-line views are hidden.
     */
    private void showDisplayNameOnly(String displayName) {
        displayNameAloneView.setText(displayName);
        displayNameAloneView.setVisibility(View.VISIBLE);
        displayNameView.setVisibility(View.GONE);
        accountIdView.setVisibility(View.GONE);
    }


    /**
     * Signed-in users start a manual sync through Main. Others are sent to the login screen,
     * started from the activity rather than the fragment.
     */
    private void onSyncClicked() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        if (ColorNoteApp.isSignedIn(context)) {
            mainActivity.startSync("manual", true, "SIDEMENU");
        } else {
            mainActivity.startActivity(NoteIntents.syncLoginIntent(context, false));
        }
    }

    /**
     * Runs from onViewCreated and again on each AccountChanged event. Each run adds the same
     * accountCallback to the tracker, so the header is rewritten whenever the tracker reports an
     * account.
     */
    public void loadAccount() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        ActiveAccountTracker tracker = ColorNoteApp.getAccountTracker(context);

        if (tracker == null) {
            return;
        }

        if (accountCallback == null) {
            accountCallback = new ActiveAccountTracker.AccountListener() {
                @Override
                public void onAccountChanged(Account account) {
                    // A non-null account sets signedIn before refreshMessage below reads it. The
                    // icon and lines follow the authority: Facebook shows email as the second
                    // line, or the name alone when the email is empty; Google shows its key id;
                    // email accounts show the name alone.
                    if (account != null) {
                        signedIn = true;
                        String name = SyncStatusFragment.accountName(account);
                        AccountType authority = account.getAuthority();
                        if (authority == AccountType.FACEBOOK) {
                            Drawable fbIcon = getResources().getDrawable(R.drawable.account_facebook);
                            userIconView.setImageDrawable(fbIcon);

                            String email = account.findPreferredEmail();
                            if (TextUtils.isEmpty(email)) {
                                showDisplayNameOnly(name);
                            } else {
                                showAccountNameAndId(name, email);
                            }
                        } else if (authority == AccountType.GOOGLE) {
                            Drawable gIcon = getResources().getDrawable(R.drawable.account_google);
                            userIconView.setImageDrawable(gIcon);

                            showAccountNameAndId(name, account.getKeyId());
                        } else if (authority == AccountType.EMAIL) {
                            userIconView.setImageResource(
                                    R.drawable.ic_vector_account_circle_small_padding);
                            showDisplayNameOnly(name);
                        } else {
                            userIconView.setImageResource(
                                    R.drawable.ic_vector_account_circle_small_padding);
                            showDisplayNameOnly(name);
                            Assertions.fail();
                        }

                    } else {
                        signedIn = false;
                        userIconView.setImageResource(
                                R.drawable.ic_vector_account_circle_small_padding);
                        // Uses the context captured by the loadAccount call that first built this
                        // callback.
                        String name = context.getString(R.string.not_signed_in);
                        showDisplayNameOnly(name);
                    }
                    // Must follow the signedIn update above, because the message's visibility
                    // depends on it.
                    refreshMessage();

                    // The premium button is hidden, and its spacer shown, whether or not an
                    // account is present.
                    premiumButton.setVisibility(View.GONE);
                    premiumGoneMargin.setVisibility(View.VISIBLE);
                }
            };
        }
        tracker.addListener(accountCallback);
    }

    SyncKey syncJobEndSubscription;
    /**
     * After each sync job ends, the message line is checked again, so it can appear or vanish
     * without a reload.
     */
    ResultCallback syncJobEndListener = new ResultCallback() {
        @Override
        public void onResult(SyncKey key, Object arg) {
            refreshMessage();
        }
    };

    SyncKey accountChangedSubscription;
    /**
     * On each account change loadAccount runs again and re-adds the tracker listener.
     */
    ResultCallback accountChangedListener = new ResultCallback() {
        @Override
        public void onResult(SyncKey key, Object arg) {
            loadAccount();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        applyRootColor();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Deferred until the views exist, because the account listener writes straight into the
        // header views.
        loadAccount();
    }

    /**
     * Handles only the sync action and returns false for any other id, so the caller can handle it
     * instead.
     */
    @Override
    public boolean onMenuAction(int menuId, String packageName,
            MenuActionHandler.MenuOrigin origin) {
        if (menuId == R.id.sync) {
            onSyncClicked();
            return true;
        }
        return false;
    }

    @Override
    public void onEmptyStateChanged() {
        // Takes the same path as choosing sync from the menu, tagged with the bottom-FAB origin;
        // the package name is unused there.
        onMenuAction(R.id.sync, null, MenuActionHandler.MenuOrigin.FAB_BOTTOM);
    }
}
