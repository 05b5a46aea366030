/*
 * Collects popup items with a title, tag and handler, and shows them either as a dialog or as a
 * MenuPopup anchored to a view. The dialog paths wrap this builder in
 * DialogFactory.SubmenuChooserFragment. createListAdapter and createClickListener give a dialog
 * its item rows and report a tapped position with origin ALERT_DIALOG. showPopup picks the path
 * from the phone column count read at construction and from its showAsDialog flag. It does nothing
 * unless the fragment is resumed.
 */
package com.sylalor.colornote.menu;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ScreenLayout;
import com.sylalor.colornote.ThemeManager;
import com.sylalor.colornote.dialog.DialogFactory;
import com.sylalor.colornote.theme.IconDrawableCache;
import com.sylalor.colornote.view.AnchorView;

import java.util.ArrayList;
import java.util.List;

public class PopupMenuBuilder {

    String title;
    ArrayList<MenuItemData> items;
    Object tag;
    MenuActionHandler listener;

    /**
     * Phone column count taken at construction. A value of 1 forces dialog display in showPopup.
     */
    int menuStyle;

    /**
     * Set only when showPopup takes the anchored path.
     */
    MenuPopup popup;

    public PopupMenuBuilder(Context context, String title, MenuActionHandler listener) {
        this.menuStyle = ScreenLayout.getPhoneColumnCount(context);
        this.items = new ArrayList<>();
        this.title = title;
        this.listener = listener;
    }

    private void showAsDialog(androidx.fragment.app.FragmentManager fm) {
        // Shown under the tag dialog in the given manager.
        DialogFactory.SubmenuChooserFragment cf = new DialogFactory.SubmenuChooserFragment(this);
        cf.show(fm, "dialog");
    }

    /**
     * Keeps the resource id, so the icon is resolved when a row binds. The key is passed to the
     * handler on selection.
     */
    public void addItem(int menuId, int resourceId, int stringId, String key) {
        items.add(new MenuItemData(menuId, resourceId, stringId, key, MenuItemData.ItemType.POPUP_MENU));
    }

    /**
     * Resolves the plain icon now and stores no key, so handlers receive a null key for these
     * items.
     */
    public void addItemWithIcon(int menuId, int resourceId, int stringId) {
        Drawable drawable = IconDrawableCache.getDefaultInstance().getPlainIcon(resourceId);
        items.add(new MenuItemData(menuId, drawable, stringId, MenuItemData.ItemType.POPUP_MENU));
    }

    public ListAdapter createListAdapter(Context context) {
        return new MenuItemAdapter(context, getItems());
    }

    public Dialog createDialog(Context context) {
        DialogFactory.SubmenuChooserFragment cf = new DialogFactory.SubmenuChooserFragment(this);
        return cf.createDialog(context);
    }

    public DialogFragment createDialogFragment(Context context) {
        DialogFactory.SubmenuChooserFragment cf = new DialogFactory.SubmenuChooserFragment(this);
        return cf;
    }

    public DialogInterface.OnClickListener createClickListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row's position, so it indexes items directly. A null
                // listener drops the click.
                MenuItemData item = getItems().get(which);
                if (getListener() != null) {
                    getListener().onMenuAction(item.getId(), item.getKey(), MenuActionHandler.MenuOrigin.ALERT_DIALOG);
                }
            }
        };
    }

    public ArrayList<MenuItemData> getItems() {
        return items;
    }

    public MenuActionHandler getListener() {
        return listener;
    }

    public Object getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public static class MenuItemAdapter extends ArrayAdapter<MenuItemData> {
        public MenuItemAdapter(Context context, List<MenuItemData> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            // Rows are inflated once and reused through the holder kept in the view's tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_icontext_item, null);
                holder = new ItemViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }
            MenuItemData item = getItem(position);
            holder.bind(item);
            return convertView;
        }
    }

    private static class ItemViewHolder {
        View itemView;
        ImageView iconView;
        TextView textView;
        int highlightColor;

        ItemViewHolder(View itemView) {
            this.itemView = itemView;
            iconView = (ImageView) itemView.findViewById(R.id.icon);
            textView =(TextView) itemView.findViewById(R.id.text);
            // Hover enter and exit toggle the cached highlight color. Only those two events are
            // consumed.
            this.itemView.setOnHoverListener(new View.OnHoverListener() {
                @Override
                public boolean onHover(View v, MotionEvent event) {
                    int action =  event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_HOVER_ENTER:
                            setHighlighted(true);
                            return true;
                        case MotionEvent.ACTION_HOVER_EXIT:
                            setHighlighted(false);
                            return true;
                    }
                    return false;
                }
            });

            // cache
            ThemeManager man = ThemeManager.getInstance(itemView.getContext());
            // Read once per holder, so rows already inflated keep the color that was current then.
            this.highlightColor = man.getHighlightColor();
        }

        private void setHighlighted(boolean hover) {
            if (hover) {
                itemView.setBackgroundColor(highlightColor);
            } else {
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        /**
         * Unlike MenuItemData.applyIconTo, resource icons are set here without rescaling.
         */
        void bind(MenuItemData item) {
            if (item.hasDrawable()) {
                iconView.setImageDrawable(item.getIcon());
            } else {
                iconView.setImageResource(item.getIconRes());
            }
            textView.setText(item.getTitleRes());
        }
    }

    public void showPopup(Fragment fragment,
            androidx.fragment.app.FragmentManager fm, AnchorView anchorView, boolean showAsDialog) {
        // Returns without showing anything unless fragment.isResumed() is true.
        if (!fragment.isResumed()) {
            return;
        }
        // A column count of 1 or an explicit request shows a dialog. Otherwise anchorView must be
        // non-null, since its context is read.
        if (menuStyle == 1 || showAsDialog) {
            showAsDialog(fm);
        } else {
            // The popup gets this builder's tag, items and listener, and the instance is kept in
            // popup.
            popup = new MenuPopup(
                    anchorView.getContext(), anchorView, tag, items, listener);
            popup.show();
        }
    }
}
