/*
 * Callback for menu selections that reports the item id, an optional key and where the menu was
 * shown. isDialogLike groups the alert dialog, options menu and bottom FAB origins.
 */
package com.sylalor.colornote.menu;

public interface MenuActionHandler {

    public enum MenuOrigin {
        OPTIONS_MENU,
        MENUBAR_BUTTON,
        MENUBAR_POPUP,
        ALERT_DIALOG,
        FAB_BOTTOM;

        public boolean isDialogLike() {
            return this == ALERT_DIALOG || this == OPTIONS_MENU || this == FAB_BOTTOM;
        }
    }

    boolean onMenuAction(int id, String key, MenuOrigin menuOrigin);
}
