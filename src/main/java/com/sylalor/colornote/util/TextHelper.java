/*
 * Works on note text as a Spannable, adding spans to the text passed in rather than returning new
 * text. highlight puts a background span on each case-insensitive match of a search term. linkify
 * marks the patterns of Linkify.ALL as links. isSingleLink tests whether one URL span covers the
 * whole text.
 */
package com.sylalor.colornote.util;

import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;

import java.util.Locale;

/**
 * Links and search highlights in note text.
 */
public class TextHelper {

    /** A link found in a text; type 1 phone, 2 web, 3 email, 4 place, 5 note. */
    public static class LinkItem {
        public String label;
        public String uri;
        public int type;

        public LinkItem(String label, String uri, int type) {
            this.label = label;
            this.uri = uri;
            this.type = type;
        }
    }

    /** Marks every occurrence of the search text, ignoring case. */
    public static void highlight(Spannable text, String search, int color) {
        // This guard also prevents an endless loop: an empty query matches at every index, and the
        // step of length 0 would never advance.
        if (search == null || search.length() == 0) {
            return;
        }
        String s = text.toString().toLowerCase(Locale.getDefault());
        String q = search.toLowerCase(Locale.getDefault());
        // The search resumes after the end of each match, so matches never overlap. In "aaa", the
        // query "aa" marks only 0 to 2.
        for (int i = s.indexOf(q); i >= 0; i = s.indexOf(q, i + q.length())) {
            text.setSpan(new BackgroundColorSpan(color), i, i + q.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /** True when the whole text is one link. */
    public static boolean isSingleLink(Spannable text) {
        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        // The result is true only for exactly one URL span, starting at 0 and ending at the text's
        // length. Two links, a link with other text around it, or empty text all give false.
        return spans.length == 1 && text.getSpanStart(spans[0]) == 0
                && text.getSpanEnd(spans[0]) == text.length();
    }

    /** The text without its link spans. */
    public static CharSequence stripLinkMarkup(CharSequence text) {
        // toString drops every span, not just the links.
        return text.toString();
    }

    public static void linkify(Spannable text) {
        // Linkify.addLinks first removes URLSpans already in the text, so calling it again does
        // not stack links.
        Linkify.addLinks(text, Linkify.ALL);
    }
}
