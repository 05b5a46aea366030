/*
 * Menu action handler that is also told when a controller's menu is built, shown or hidden.
 */
package com.sylalor.colornote.menu;

public interface MenuItemHost extends MenuActionHandler {
    void onMenuBuilt(MenuBarController controller);

    void onMenuShown(MenuBarController controller);

    void onMenuHidden(MenuBarController controller);
}
