/*
 * Holds the items of one menu bar and routes clicks on its buttons to a MenuItemHost.
 * addToolbarItem fills the toolbar list, while each addPopupItem adds both a popup copy and an
 * option-menu copy sharing id, icon and title. The menu bar listener maps the first two buttons to
 * toolbar items 0 and 1. The third button either fires the menu type's default toolbar item or
 * opens a MenuPopup built from this controller. populateOptionMenu rebuilds an Android options
 * Menu from the option list, and dismissPopup closes the last popup opened.
 */
package com.sylalor.colornote.menu;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.compat.ThemeUtils;
import com.sylalor.colornote.theme.IconDrawableCache;
import com.sylalor.colornote.view.AnchorView;
import com.sylalor.colornote.view.DebouncedClickListener;
import com.sylalor.colornote.view.NoteEditorHost;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

import java.util.ArrayList;

public class MenuBarController {

    /**
     * Only values 1 and 3 have a default toolbar item. Any other value makes the third button open
     * the popup.
     */
    int menuType;
    ArrayList<MenuItemData> toolbarItems;
    ArrayList<MenuItemData> optionItems;
    ArrayList<MenuItemData> popupItems;
    NoteEditorHost.ToolbarMode menuListener;
    Object tag;
    private final IconDrawableCache resourceProvider;
    String title;
    MenuItemHost host;

    /**
     * The most recent popup opened by either listener. Each open replaces it, so dismissPopup can
     * close only that one.
     */
    MenuPopup popupMenu;

    public MenuBarController(IconDrawableCache drawableCache, MenuItemHost host, int menuType) {
        this.resourceProvider = drawableCache;
        this.host = host;
        this.menuType = menuType;
        popupItems = new ArrayList<>();
        toolbarItems = new ArrayList<>();
        optionItems = new ArrayList<>();
    }

    /**
     * Looks for a sibling with id anchor in v's parent. Returns null when v itself is the anchor
     * or its parent is not a ViewGroup. The cast assumes the sibling found is an AnchorView.
     */
    private AnchorView findAnchorView(View v) {
        AnchorView anchorView = null;
        if (v.getId() != R.id.anchor && v.getParent() instanceof ViewGroup) {
            ViewGroup vg = ((ViewGroup) v.getParent());
            anchorView = (AnchorView) vg.findViewById(R.id.anchor);
        }
        return anchorView;
    }

    /**
     * Toolbar items use the large icon variant. An item's position in the list decides which
     * button it drives, so the order of these calls matters.
     */
    public void addToolbarItem(int id, int resId, int stringId) {
        Drawable drawable = resourceProvider.getLargeIcon(resId);
        toolbarItems.add(new MenuItemData(id, drawable, stringId, MenuItemData.ItemType.TOOLBAR));
    }

    /**
     * Two separate MenuItemData objects are made, so visibility or enabled changes must be applied
     * to both. findItemsById returns both of them.
     */
    public void addPopupItem(int id, int resId, int stringId) {
        Drawable drawable = resourceProvider.getPlainIcon(resId);
        popupItems.add(new MenuItemData(id, drawable, stringId, MenuItemData.ItemType.POPUP_MENU));

        optionItems.add(new MenuItemData(id, drawable, stringId, MenuItemData.ItemType.OPTION_MENU));
    }

    public void populateOptionMenu(Context context, Resources.Theme theme, Menu m) {
        // Clearing first lets this run repeatedly without duplicating entries.
        m.clear();
        for (MenuItemData item : optionItems) {
            MenuItem menu = m.add(Menu.NONE, item.getId(), Menu.NONE, item.getTitleRes());
            item.applyToMenuItem(menu);
            menu.setVisible(item.isVisible());
            menu.setEnabled(item.isEnabled());
            // The tint is applied only to items that are both enabled and visible. Other items
            // keep their existing title.
            if (ThemeUtils.needsTitleColor(context) && menu.isEnabled() && menu.isVisible()) {
                // Reads textColorPrimary from the given theme, using 0 when the attribute is
                // absent, and recycles the TypedArray straight after.
                TypedArray arr = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
                int color = arr.getColor(0, 0);
                arr.recycle();
                SpannableString title = new SpannableString(menu.getTitle());
                title.setSpan(new ForegroundColorSpan(color), 0, title.length(), 0);
                menu.setTitle(title);
            }
        }
    }

    public void dismissPopup() {
        if (popupMenu != null && popupMenu.isShowing()) {
            popupMenu.dismiss();
        }
    }

    // ToolbarInfo
    View.OnClickListener menuBarClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            // Dispatches on the clicked view's id, and every action is reported with origin
            // MENUBAR_BUTTON.
            switch (v.getId()) {
                case R.id.main_btn1: {
                    // If too few toolbar items were added, get throws. A critical report with the
                    // menu type and title is then sent instead of an action.
                    try {
                        MenuItemData item = toolbarItems.get(0);
                        host.onMenuAction(item.getId(), item.getKey(), MenuActionHandler.MenuOrigin.MENUBAR_BUTTON);
                    } catch (IndexOutOfBoundsException e) {
                        ReportBuilder report = Reporter.newBuilder();
                        report.critical("!!MenuBarInfoError 1!!");
                        report.setContent("IndexOutOfBounds");
                        report.setParam("TYPE:" + menuType + " : " + title);
                        report.send();
                    }
                    break;
                }
                case R.id.main_btn2: {
                    try {
                        MenuItemData item = toolbarItems.get(1);
                        host.onMenuAction(item.getId(), item.getKey(), MenuActionHandler.MenuOrigin.MENUBAR_BUTTON);
                    } catch (IndexOutOfBoundsException e) {
                        ReportBuilder report = Reporter.newBuilder();
                        report.critical("!!MenuBarInfoError 2!!");
                        report.setContent("IndexOutOfBounds");
                        // Building this report reads index 0 only when the list is not
                        // empty.
                        report.setParam("TYPE:" + menuType + " ID:" +
                                (toolbarItems.isEmpty() ? "none" :
                                toolbarItems.get(0).getId() + ":" + toolbarItems.get(0).getTitleRes()) + ":" +
                                title);
                        report.send();
                    }
                    break;
                }
                case R.id.main_btn3: {
                    // With menuType 3 and three items, the third button fires item 2, and with
                    // type 1 and two items it fires item 1. Any other count or type opens the
                    // popup instead.
                    if (hasExpectedToolbarCount()) {
                        MenuItemData item = getDefaultToolbarItem();
                        host.onMenuAction(item.getId(), item.getKey(), MenuActionHandler.MenuOrigin.MENUBAR_BUTTON);
                        break;
                    } else {
                        AnchorView anchorView = findAnchorView(v);
                        popupMenu = new MenuPopup(v.getContext(), anchorView, MenuBarController.this, host);
                        popupMenu.show();
                        break;
                    }
                }

            }
        }
    };

    /**
     * Returns the first toolbar item with this id, or null.
     */
    public MenuItemData findToolbarItem(int menuId) {
        for (MenuItemData item : toolbarItems) {
            if (item.getId() == menuId) {
                return item;
            }
        }
        return null;
    }

    /**
     * Collects matches in the order popup, option, toolbar. An id added through addPopupItem
     * therefore yields two entries.
     */
    public ArrayList<MenuItemData> findItemsById(int menuId) {
        ArrayList<MenuItemData> result = new ArrayList<>();
        for (MenuItemData item : popupItems) {
            if (item.getId() == menuId) {
                result.add(item);
            }
        }
        for (MenuItemData item : optionItems) {
            if (item.getId() == menuId) {
                result.add(item);
            }
        }
        for (MenuItemData item : toolbarItems) {
            if (item.getId() == menuId) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Always opens a new popup anchored next to the clicked view and stores it in popupMenu.
     */
    View.OnClickListener popupClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            AnchorView anchorView = findAnchorView(v);
            popupMenu = new MenuPopup(v.getContext(), anchorView, MenuBarController.this, host);
            popupMenu.show();
        }
    };

    /**
     * Example: type 3 with 2 items gives false, so button 3 opens the popup, while type 1 with 2
     * items gives true.
     */
    public boolean hasExpectedToolbarCount() {
        switch (menuType) {
            case 3:
                return toolbarItems.size() == 3;
            case 1:
                return toolbarItems.size() == 2;
            default:
                return false;
        }
    }

    /**
     * Returns -1 when no toolbar item has this id.
     */
    public int indexOfToolbarItem(int menuId) {
        for (int i = 0; i < this.toolbarItems.size(); i++) {
            MenuItemData item = toolbarItems.get(i);
            if (item.getId() == menuId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Picks the last expected slot. Call it only after hasExpectedToolbarCount is true, since get
     * throws IndexOutOfBoundsException for shorter lists.
     */
    public MenuItemData getDefaultToolbarItem() {
        switch (menuType) {
            case 3:
                return toolbarItems.get(2);
            case 1:
                return toolbarItems.get(1);
            default:
                return null;
        }
    }

    /**
     * Returns the live list, so changes made by callers alter which item each button dispatches.
     */
    public ArrayList<MenuItemData> getToolbarItems() {
        return toolbarItems;
    }

    public View.OnClickListener getMenuBarClickListener() {
        return menuBarClickListener;
    }

    public NoteEditorHost.ToolbarMode getMenuListener() {
        return menuListener;
    }

    public View.OnClickListener getPopupClickListener() {
        return popupClickListener;
    }

    public ArrayList<MenuItemData> getPopupItems() {
        return popupItems;
    }

    public Object getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public int getMenuType() {
        return menuType;
    }

    public void setMenuListener(NoteEditorHost.ToolbarMode menuListener) {
        this.menuListener = menuListener;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
