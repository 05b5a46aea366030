/*
 * Holds one checklist line's text and checked flag. It finds the links in that text by running
 * Android's Linkify over a copy, and returns each match with its visible text, its URL and a type
 * number chosen from the URL's scheme.
 */
package com.sylalor.colornote.data;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;

import com.sylalor.colornote.util.TextHelper;

import java.util.ArrayList;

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

    public boolean isCompleted() {
        return isChecked();
    }

    /** The phone numbers, web and e-mail addresses and places in the text. */
    public ArrayList<TextHelper.LinkItem> getLinks() {
        ArrayList<TextHelper.LinkItem> links = new ArrayList<TextHelper.LinkItem>();
        SpannableString s = new SpannableString(text);
        Linkify.addLinks(s, Linkify.ALL);
        for (URLSpan span : s.getSpans(0, s.length(), URLSpan.class)) {
            String url = span.getURL();
            int type = url.startsWith("tel:") ? 1 : url.startsWith("mailto:") ? 3
                    : url.startsWith("geo:") ? 4 : 2;
            // The span offsets index the SpannableString, which holds the same characters as text,
            // so the substring is the match as written while url may carry an added scheme.
            links.add(new TextHelper.LinkItem(
                    text.substring(s.getSpanStart(span), s.getSpanEnd(span)), url, type));
        }
        return links;
    }

    public boolean containsLinks(Context context, boolean checkable) {
        return !getLinks().isEmpty();
    }

    public SpannableString formatText(Context context, boolean checkable) {
        return new SpannableString(text);
    }
}
