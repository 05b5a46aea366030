/*
 * Contract a toolbar implements so callers can get its buttons, its title field and its menu
 * anchor.
 */
package com.sylalor.colornote.view;

import android.widget.EditText;

public interface NoteEditorHost {
    public enum ToolbarMode {
        MENU, SEARCH
    }

    public MyImageButton findButton(int id);

    public EditText getTitleField();

    public MyImageButton getButton(int id);

    public AnchorView getAnchor();

}
