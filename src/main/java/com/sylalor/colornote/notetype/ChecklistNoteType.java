/*
 * Converts checklist note text between its stored form and list items, spanned display text and
 * HTML. In the stored form each item starts with "[ ] " when open or "[V] " when checked.
 * parseItems is the hub: toSpannedText, toPlainText and toHtml all parse first and then render.
 * serializeItems writes items back in the same marker form that parseItems reads, and
 * normalizeChecklist prepares raw text for parseItems by putting each marker on its own line.
 */
package com.sylalor.colornote.notetype;

import android.content.Context;
import android.text.SpannableStringBuilder;

import com.sylalor.colornote.ViewUtils;
import com.sylalor.colornote.data.ChecklistItem;
import com.sylalor.colornote.sync.SyncItem;

import java.util.ArrayList;
import java.util.List;

public class ChecklistNoteType extends NoteType {

    /**
     * Builds display text item by item: an optional bullet, then the item text (struck through
     * when checked), then a newline or a space, so the result also ends with that separator and
     * empty text gives an empty builder. Example: "[ ] a\n[V] b" with a bullet and multiLine gives
     * "•a\n•b\n" with b struck through.
     */
    public static CharSequence toSpannedText(Context context, String text,
            boolean addBullet, boolean multiLine) {
        ArrayList<ChecklistItem> items = parseItems(text);
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        for (ChecklistItem item : items) {
            if (addBullet) {
                spannable.append("\u2022");
            }
            if (item.isChecked()) {
                spannable.append(ViewUtils.toStrikethrough(item.getText()));
            } else {
                spannable.append(item.getText());
            }
            if (multiLine) {
                spannable.append('\n');
            } else {
                spannable.append(' ');
            }
        }
        return spannable;
    }
    
    
    /**
     * Puts every checklist marker at the start of its own line.
     */
    public static String normalizeChecklist(String text) {
        // Each marker gets a newline in front of it, so "[ ] a[V] b" becomes "\n[ ] a\n[V] b"; a
        // marker that already started a line ends up after an empty line, which parseItems later
        // drops by trimming the item text.
        text = text.replaceAll("\\[ \\]", "\n[ ]");
        text = text.replaceAll("\\[V\\]", "\n[V]");
        // Without a MULTILINE flag ^ matches only the start of the whole string, so only the
        // newline added before a leading marker is removed, giving "[ ] a\n[V] b".
        text = text.replaceAll("^\n", "");
        return text;
    }

    /**
     * Renders a list with list bullets turned off; checked items get a filled square glyph and
     * strike-through tags, and open items get an empty square.
     */
    public static String toChecklistHtml(ArrayList<ChecklistItem> items) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<ul style=\"list-style: none;\">");
        for (ChecklistItem item : items) {
            buffer.append("<li>");
            if (item.isChecked()) {
                buffer.append("\u25A3 ");
                buffer.append("<s>");
                buffer.append(item.getText());
                buffer.append("</s>");
            } else {
                buffer.append("\u25A1 ");
                buffer.append(item.getText());
            }
            buffer.append("</li>");
        }
        buffer.append("</ul>");
        return buffer.toString();
    }

    // String text must be normalized.
    public static ArrayList<ChecklistItem> parseItems(String text) {
        String s[];
        String item;
        ArrayList<ChecklistItem> items = new ArrayList<ChecklistItem>();
        ChecklistItem curitem = null;
        // Blank or whitespace-only text gives an empty list.
        if (text.trim().equals("")) {
            return items;
        }
        // Splitting on "\n[" removes the bracket from every segment but the first, so the next
        // step strips the first one by hand, which relies on normalized text starting with "[".
        // Example: "[ ] a\n[V] b" splits into "[ ] a" and "V] b", and the first becomes " ] a".
        s = text.split("\n\\[");
        // remove [
        s[0] = s[0].substring(1);

        for (String t : s) {
            // A segment opening with "V] " or " ] " starts a new item whose text is the rest,
            // trimmed, so " ] a" gives open item "a" and "V] b" gives checked item "b".
            if (t.startsWith("V] ") || t.startsWith(" ] ")) {
                item = t.substring(3).trim();
                boolean checked =  t.charAt(0) == 'V';
                curitem = new ChecklistItem(item, checked);
                items.add(curitem);
            } else if (curitem != null) {
                curitem.setText(curitem.getText() + "\n[" + t);
            } else {
                items.add(new ChecklistItem(t, false));
            }
        }

        return items;
    }
    
    /**
     * Writes each item as "[V] " or "[ ] " plus its text and a newline, so every item, the last
     * included, ends with a newline, and an empty list gives an empty string.
     */
    public static String serializeItems(List<ChecklistItem> items) {
        StringBuffer buffer = new StringBuffer();
        for (ChecklistItem item : items) {
            buffer.append("[");
            if (item.isChecked()) {
                buffer.append("V");
            } else {
                buffer.append(" ");
            }
            buffer.append("] ");
            buffer.append(item.getText() + "\n");
        }
        return buffer.toString();
    }
    
    @Override
    public String toPlainText(String text) {
        // Parsing and reserializing puts each item on a line of its own and trims each item's
        // text.
        return serializeItems(parseItems(text));
    }
    
    @Override
    public String toHtml(String text) {
        return toChecklistHtml(parseItems(text));
    }
    
    /**
     * Returns 3 when the cloud copy's modification time is equal to or later than the local one,
     * so ties go to the cloud, and 2 otherwise.
     */
    @Override
    public int compareModified(SyncItem<String> local, SyncItem<String> cloud) {
        // the more recently modified item wins
        if (cloud.data.modified.millis >= local.data.modified.millis) {
            return 3;
        } else {
            return 2;
        }
    }
}
