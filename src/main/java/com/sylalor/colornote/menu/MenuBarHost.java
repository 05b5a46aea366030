/*
 * Interface for a screen that exposes a menu bar view, refreshes it and binds a fragment's
 * controller to it.
 */
package com.sylalor.colornote.menu;

import com.sylalor.colornote.activity2.BaseFragment;
import com.sylalor.colornote.view.NoteEditorHost;

public interface MenuBarHost {
    void refreshMenuBar();

    NoteEditorHost getMenuBarView();

    void bindMenu(BaseFragment fragment, MenuBarController controller);
}
