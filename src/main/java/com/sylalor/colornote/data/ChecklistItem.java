package com.sylalor.colornote.data;

/**
 * One line of a checklist note.
 */
public class ChecklistItem {
    private String text;
    private boolean checked;

    public ChecklistItem(String text, boolean checked) {
        this.text = text;
        this.checked = checked;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isChecked() {
        return checked;
    }
}
