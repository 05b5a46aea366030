/*
 * Round-trips checklist text through NoteType detection, normalisation, parsing into ChecklistItem
 * objects and serialisation back to text.
 */
package com.sylalor.colornote.notetype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sylalor.colornote.data.ChecklistItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChecklistNoteTypeTest {

    @Test
    public void checklistTextIsParsedIntoItemsAndWrittenBack() {
        // The first line holds two items with no newline between them, and "wholegrain" has no
        // marker; parsing must give milk and eggs as separate items and join the bare line onto
        // bread.
        String text = "[ ] milk[V] eggs\n[ ] bread\nwholegrain";
        assertEquals(16, NoteType.detectType(text));

        ArrayList<ChecklistItem> items = ChecklistNoteType.parseItems(ChecklistNoteType.normalizeChecklist(text));
        assertEquals(3, items.size());
        assertEquals("milk", items.get(0).getText());
        assertFalse(items.get(0).isChecked());
        assertTrue(items.get(1).isChecked());
        assertEquals("bread\nwholegrain", items.get(2).getText());

        items.get(0).setText("oat milk");
        // Serialisation puts one item per line, ends each with a newline and keeps the embedded
        // newline of a multi-line item.
        assertEquals("[ ] oat milk\n[V] eggs\n[ ] bread\nwholegrain\n", ChecklistNoteType.serializeItems(items));
        // A text without a trailing newline gains one, so toPlainText for type 16 is not the
        // identity.
        assertEquals("[ ] a\n[V] b\n", NoteType.forType(16).toPlainText("[ ] a\n[V] b"));
    }
}
