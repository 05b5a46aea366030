/*
 * Shows a ListPopupWindow of menu items under an anchor and reports clicks to a MenuActionHandler.
 * The constructor that takes a MenuBarController gets the items and tag from the controller, and
 * uses the host both as handler and as the listener for shown and hidden events. The other public
 * constructor has no controller or host, so only clicks are reported. The item list is filtered to
 * the visible items once, at construction.
 */
package com.sylalor.colornote.menu;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;

import com.sylalor.colornote.ScreenLayout;
import com.sylalor.colornote.view.AnchorView;

import java.util.ArrayList;

/**
 * Overflow popup: the visible items of a menu in a list anchored to the menu bar; a click is
 * handed to the handler as a MENUBAR_POPUP action.
 */
public class MenuPopup {
    private final ListPopupWindow window;
    private final MenuBarController controller;
    private final MenuItemHost host;

    /**
     * The host is passed twice: once as the click handler and once as the host told about show and
     * dismiss.
     */
    public MenuPopup(Context context, AnchorView anchor, MenuBarController controller, MenuItemHost host) {
        this(context, anchor, controller.getTag(), controller.getPopupItems(), host, controller, host);
    }

    public MenuPopup(Context context, AnchorView anchor, Object tag, ArrayList<MenuItemData> items,
            MenuActionHandler handler) {
        this(context, anchor, tag, items, handler, null, null);
    }

    private MenuPopup(Context context, AnchorView anchor, Object tag, ArrayList<MenuItemData> items,
            final MenuActionHandler handler, MenuBarController controller, MenuItemHost host) {
        this.controller = controller;
        this.host = host;
        // Adapter positions index this list, so the click listener looks items up here; a change
        // of visibility after construction shows only in a newly built popup.
        final ArrayList<MenuItemData> visible = new ArrayList<>();
        for (MenuItemData item : items) {
            if (item.isVisible()) {
                visible.add(item);
            }
        }
        window = new ListPopupWindow(context);
        window.setAdapter(new PopupMenuBuilder.MenuItemAdapter(context, visible));
        window.setAnchorView(anchor);
        // Modal keeps input inside the popup, and a touch outside dismisses it.
        window.setModal(true);
        window.setContentWidth(ScreenLayout.getPanelWidth(context));
        window.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MenuItemData item = visible.get(position);
                // Dismissed before the handler runs; a disabled item still closes the popup but
                // triggers no action.
                dismiss();
                if (item.isEnabled() && handler != null) {
                    handler.onMenuAction(item.getId(), item.getKey(),
                            MenuActionHandler.MenuOrigin.MENUBAR_POPUP);
                }
            }
        });
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // host is null for the constructor without a controller, so no hidden event is
                // sent.
                if (MenuPopup.this.host != null) {
                    MenuPopup.this.host.onMenuHidden(MenuPopup.this.controller);
                }
            }
        });
    }

    public void show() {
        if (host != null) {
            // onMenuShown runs before the window appears.
            host.onMenuShown(controller);
        }
        window.show();
    }

    public boolean isShowing() {
        return window.isShowing();
    }

    public void dismiss() {
        window.dismiss();
    }
}
