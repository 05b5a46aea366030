/*
 * Builds a bottom action bar inside a container of the given root view and routes taps to one
 * OnMenuActionListener by view id. addMenuItem inflates a labelled, themed icon item on each call
 * and appends it. addMoreButton adds a special item that opens a PopupMenu anchored to it, and
 * popup choices reach the same listener with their menu item id. Long-pressing any bar item shows
 * its label as a toast near it. addMoreButton must run before addPopupMenuItem, because popup
 * items are dropped while no popup exists; setItemEnabled and setItemVisible act on both a bar
 * view and a popup item that share an id.
 */
package com.sylalor.colornote.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ThemeManager;
import com.sylalor.colornote.ViewUtils;
import com.sylalor.colornote.compat.Toaster;
import com.sylalor.colornote.theme.IconDrawableCache;
import com.sylalor.colornote.theme.ThemePalette;
import com.sylalor.colornote.util.DialogFactory;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

public class BottomMenu {
    private View rootView;
    private LinearLayout menuContainer;
    private Context context;
    /**
     * Null until addMoreButton runs; every popup method checks for null, so the bar also works
     * without a more button.
     */
    private PopupMenu popupMenu;
    /**
     * May stay null; taps and popup choices are then dropped without error.
     */
    private OnMenuActionListener actionListener;
    private android.view.LayoutInflater inflater;
    /**
     * Alpha that setItemEnabled gives a disabled bar item; enabling restores 1.0.
     */
    private float disabledAlpha;
    private Context appContext;

    public interface OnMenuActionListener {
        boolean onActionSelected(int id);
    }

    public BottomMenu(FragmentActivity activity, View rootView) {
        this.context = activity;
        this.appContext = activity.getApplicationContext();
        this.rootView = rootView;

        // Initialize UI components from the provided content view
        this.menuContainer = rootView.findViewById(R.id.bottom_menu_container);
        this.inflater = LayoutInflater.from(activity);

        // Reads android:disabledAlpha from the activity theme, with 0.3f passed as the default
        // value.
        this.disabledAlpha = DialogFactory.resolveFloat(activity, android.R.attr.disabledAlpha, 0.3f);
    }

    private PopupMenu.OnMenuItemClickListener popupMenuItemClick = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(android.view.MenuItem item) {
            // The popup closes before dispatch, even when no listener is set.
            dismissPopup();
            if (actionListener != null) {
                return actionListener.onActionSelected(item.getItemId());
            }
            return false;
        }
    };

    /**
     * One instance serves every bar item and tells them apart by the view id that addMenuItem gave
     * each view.
     */
    private View.OnClickListener itemClickListener = new DebouncedClickListener(350) {
        @Override
        public void onDebouncedClick(View v) {
            // The more item opens the popup instead of reaching the listener, so a tap never
            // delivers bottom_menu_more to the listener.
            if (v.getId() == R.id.bottom_menu_more) {
                showPopup();
            } else {
                if (actionListener != null) {
                    // The listener's return value is ignored here, unlike the popup path, which
                    // passes it back to PopupMenu.
                    actionListener.onActionSelected(v.getId());
                }
            }
        }
    };

    private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Screen coordinates of the item; only the x value is used, as the toast's left
            // offset.
            int[] pos = new int[2];
            v.getLocationOnScreen(pos);

            TextView textView = v.findViewById(R.id.text);
            Toast toast = Toaster.createToastWithText(rootView.getContext(), textView.getText(), Toast.LENGTH_SHORT);
            // With BOTTOM|LEFT gravity the y offset counts up from the bottom edge. For an item 56
            // px high, and 20 dp converted to 40 px, the toast sits 96 px above the bottom and
            // lines up with the item's left edge.
            toast.setGravity(Gravity.BOTTOM | Gravity.LEFT, pos[0], v.getHeight() + ViewUtils.dpToPx(rootView.getContext(), 20));
            toast.show();
            // Returning true consumes the long press, so the item's click listener does not also
            // fire.
            return true;
        }
    };

    public void animateIn() {
        Animation menuInAnimation = AnimationUtils.loadAnimation(rootView.getContext(), R.anim.scale_up);
        // The animation is attached to the container, so the whole bar scales as one.
        menuContainer.setAnimation(menuInAnimation);
        menuInAnimation.start();
    }

    /**
     * Items appear in call order because each new view is appended to the container. The view id
     * is set to menuId, and click dispatch and the enable and visibility setters look it up later,
     * so ids must be unique within the root view.
     */
    public View addMenuItem(int menuId, int textResId, int iconResId) {
        ThemePalette theme = ThemeManager.getPalette(appContext);
        // Inflate menu item layout
        View menuItemView = inflater.inflate(R.layout.item_bottom_menu, menuContainer, false);
        menuItemView.setId(menuId);

        // Set text
        TextView textView = menuItemView.findViewById(R.id.text);
        textView.setText(textResId);
        textView.setTextColor(theme.getTextPrimaryColor(11));

        // Set icon
        Drawable icon = IconDrawableCache.getInstance(appContext).getTitleIcon(iconResId);
        ImageView iconView = menuItemView.findViewById(R.id.icon);
        iconView.setImageDrawable(icon);

        // Add to container
        menuContainer.addView(menuItemView);

        menuItemView.setOnClickListener(itemClickListener);
        menuItemView.setOnLongClickListener(itemLongClickListener);
        return menuItemView;
    }

    /**
     * Creates a new PopupMenu anchored to the more item on each call, so a second call discards
     * popup items added to the earlier popup.
     */
    public View addMoreButton() {
        int moreMenuId = R.id.bottom_menu_more;
        View moreMenu = addMenuItem(moreMenuId, R.string.more, R.raw.ic_more_vert);
        this.popupMenu = new PopupMenu(context, moreMenu);
        popupMenu.setOnMenuItemClickListener(popupMenuItemClick);
        return moreMenu;
    }

    /**
     * Ignored until addMoreButton has created the popup; items go into group 0, and order sets
     * their position there.
     */
    public void addPopupMenuItem(int id, int order, int titleRes, int iconRes) {
        if (popupMenu != null) {
            popupMenu.getMenu().add(0, id, order, titleRes);
        }
    }

    /**
     * The PopupMenu object is kept and only emptied, so addPopupMenuItem still adds items after a
     * clear.
     */
    public void clearMenu() {
        dismissPopup();
        menuContainer.removeAllViews();
        if (popupMenu != null) {
            popupMenu.getMenu().clear();
        }
    }

    public void dismissPopup() {
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
    }

    public void setActionListener(OnMenuActionListener listener) {
        this.actionListener = listener;
    }

    public void setItemEnabled(int menuId, boolean enabled) {
        // Searches the whole root view, not only the container. The bar view and the popup item
        // are handled independently, so an id found in either, both or neither is fine.
        View view = rootView.findViewById(menuId);
        if (view != null) {
            if (enabled) {
                view.setAlpha(1.0f);
            } else {
                // A disabled view also receives no clicks, so fading it and calling setEnabled
                // keep its look and behaviour in step.
                view.setAlpha(disabledAlpha);
            }
            view.setEnabled(enabled);
        }

        if (popupMenu != null) {
            MenuItem menuItem = popupMenu.getMenu().findItem(menuId);
            if (menuItem != null) {
                menuItem.setEnabled(enabled);
            }
        }
    }

    public void setItemVisible(int menuId, boolean visible) {
        // Unlike setItemEnabled, this searches only the container. GONE frees the item's space, so
        // the remaining items close up.
        View view = menuContainer.findViewById(menuId);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        if (popupMenu != null) {
            MenuItem menuItem = popupMenu.getMenu().findItem(menuId);
            if (menuItem != null) {
                menuItem.setVisible(visible);
            }
        }
    }

    public void setMoreEnabled(boolean enabled) {
        // Disabling the more item also stops taps from opening the popup, because a disabled view
        // gets no click.
        setItemEnabled(R.id.bottom_menu_more, enabled);
    }

    public void setVisibility(int id) {
        rootView.setVisibility(id);
    }

    public void showPopup() {
        if (popupMenu != null) {
            try {
                // A popup that is already showing is closed before it is shown again.
                popupMenu.dismiss();
                popupMenu.show();
            } catch (WindowManager.BadTokenException e) {
                //report
                ReportBuilder builder = Reporter.newReport();
                // show throws BadTokenException when the window token is no longer valid; the
                // error is reported instead of crashing the app.
                builder.error("BADTOKEN");
                builder.setParam("activestate:");
                builder.send();
            }
        }
    }
}
