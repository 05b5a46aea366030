/*
 * Holds the child views of one checklist row and rebinds them for each ChecklistItem. bind picks
 * one of three presentations. A completed item is shown faded with a done icon. An open item with
 * links gets a type icon, a separator and the first overflow button. A plain open item gets an
 * unchecked box and the second overflow button. The left button opens a single link, a popup of
 * links or the list's context menu, and long-pressing it shows a toast of every link label. Search
 * highlighting comes from setHighlightText and setHighlightRange, which take effect at the next
 * bind.
 */
package com.sylalor.colornote.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ScreenLayout;
import com.sylalor.colornote.ThemeManager;
import com.sylalor.colornote.ViewUtils;
import com.sylalor.colornote.compat.ThemeUtils;
import com.sylalor.colornote.compat.Toaster;
import com.sylalor.colornote.data.ChecklistItem;
import com.sylalor.colornote.theme.IconDrawableCache;
import com.sylalor.colornote.theme.ThemePalette;
import com.sylalor.colornote.util.TextHelper;

import java.util.ArrayList;

public class NoteItemView {
    private Context context;
    private View itemView;
    private TextView textView;
    private ImageButton checkButton;
    private ImageView overflowButton;
    private ImageView secondOverflowButton;
    /**
     * Set by bind and read by the click and long-click listeners to choose their behavior.
     */
    private boolean hasLinks;
    /**
     * Both fields are 0 until they are set, and -1 after clearHighlight, which disables the range
     * highlight.
     */
    private int highlightStart;
    private int highlightEnd;
    private String highlightText;
    private ChecklistItem note;
    private ChecklistAdapter adapter;
    private View separator;
    /**
     * Refreshed from the palette on each bind.
     */
    private int hoverColor;

    View.OnClickListener overflowClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View view) {
            showContextMenu();
        }
    };

    View.OnLongClickListener infoLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // Without links the method returns false, so the long press is not consumed.
            if (hasLinks) {
                int[] location = new int[2];
                v.getLocationOnScreen(location);

                // Labels are joined one per line; two links "A" and "B" give "A\nB".
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < note.getLinks().size(); i++) {
                    if (i > 0) {
                        sb.append("\n");
                    }
                    TextHelper.LinkItem item = note.getLinks().get(i);
                    sb.append(item.label);
                }
                Toast toast = Toaster.createToastWithText(v.getContext(), sb.toString(), Toast.LENGTH_LONG);
                // The toast is placed at the button's screen position, shifted down by 40 dp
                // converted to pixels.
                toast.setGravity(Gravity.START | Gravity.TOP,
                        location[0], location[1] + ViewUtils.dpToPx(v.getContext(), 40));
                toast.show();
                return true;
            }
            return false;
        }
    };

    View.OnClickListener checkClickListener = new DebouncedClickListener() {
        public void onDebouncedClick(View view) {
            if (hasLinks) {
                // More than one link shows a popup to choose from, exactly one link opens
                // directly, and no links falls back to the list's context menu.
                if (note.getLinks().size() > 1) {
                    showMenu(view, note.getLinks());
                } else {
                    openLink(note.getLinks().get(0));
                }
            } else {
                showContextMenu();
            }
        }
    };

    public NoteItemView(ChecklistAdapter adapter, View view) {

        this.adapter = adapter;
        context = view.getContext();
        itemView = view;
        textView = (TextView) view.findViewById(R.id.text);
        checkButton = (ImageButton) view.findViewById(R.id.image);
        overflowButton = (ImageView) view.findViewById(R.id.item_moreoverflow1);
        secondOverflowButton = (ImageView) view.findViewById(R.id.item_moreoverflow2);
        checkButton.setOnClickListener(checkClickListener);
        checkButton.setOnLongClickListener(infoLongClickListener);
        overflowButton.setOnClickListener(overflowClickListener);
        secondOverflowButton.setOnClickListener(overflowClickListener);
        separator = view.findViewById(R.id.sep);

        // The text's minimum height and both overflow buttons use the list item height, so the
        // rows line up. The check button's padding comes from the toolbar height.
        int h = ScreenLayout.getListItemHeight(context);
        textView.setMinHeight(h);
        ViewUtils.setViewHeight(overflowButton, h);
        ViewUtils.setViewHeight(secondOverflowButton, h);
        ViewUtils.setViewPadding(checkButton, ScreenLayout.getToolbarHeight(context));

        itemView.setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_HOVER_ENTER:
                        setHoverBackground(true);
                        return true;
                    case MotionEvent.ACTION_HOVER_EXIT:
                        setHoverBackground(false);
                        return true;
                }
                return false;
            }
        });

    }

    private void openLink(TextHelper.LinkItem item) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(item.uri));
        // A URI with no handling app shows an error toast instead of crashing.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toaster.createToastFromResource(context, R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    private void applyHighlight(final ThemePalette theme, Spannable ss) {
        // The span is applied only when the range fits the text. For example, start 2 and end 5 on
        // 10 characters shade characters 2 to 4, while a start of -1 skips the span.
        if (highlightStart >= 0 && highlightEnd <= ss.length()) {
            int color = theme.getDisabledColor();
            ss.setSpan(new BackgroundColorSpan(color), highlightStart, highlightEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private void showContextMenu() {
        ViewParent listView = itemView.getParent();
        if (listView == null) {
            return;
        }
        // Climbs the parent chain until it reaches a ListView, and returns silently if there is
        // none.
        while (!(listView instanceof ListView)) {
            listView = listView.getParent();
            if (listView == null) {
                return;
            }
        }
        // Where positioned context menus are supported, the menu is anchored at the centre of the
        // row.
        if (ThemeUtils.supportsContextMenuPosition()) {
            ((ListView) listView).showContextMenuForChild(itemView, itemView.getWidth() / 2.0f, itemView.getHeight() / 2.0f);
        } else {
            ((ListView) listView).showContextMenuForChild(itemView);
        }
    }

    private void showMenu(View v, ArrayList<TextHelper.LinkItem> links) {
        Context wrapper = context;

        final MenuBuilder menu = new MenuBuilder(wrapper);
        MenuPopupHelper popup = new MenuPopupHelper(wrapper, menu);

        popup.setAnchorView(v);
        // Adds one menu entry per link, labelled with its label; each entry opens its own link.
        for (int i = 0; i < links.size(); i++) {
            final TextHelper.LinkItem link = links.get(i);
            menu.add(link.label).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    openLink(link);
                    return true;
                }
            });

        }
        // The popup is offset half the anchor's width to the right and half its height upward.
        popup.show(v.getWidth() / 2, -1 * v.getHeight() / 2);
    }

    private void setHoverBackground(boolean hover) {
        if (hover) {
            itemView.setBackgroundColor(hoverColor);
        } else {
            itemView.setBackgroundColor(0);
        }
    }

    public void clearHighlight() {
        highlightStart = -1;
        highlightEnd = -1;
    }

    Drawable getTypeIcon(int type) {
        int icon = 0;
        // Types 1 to 5 map to icons. Any other type leaves icon at 0, and that 0 is passed to the
        // cache as is.
        switch (type) {
            case 4:
                icon = R.raw.ic_place;
                break;
            case 1:
                icon = R.raw.ic_phone;
                break;
            case 3:
                icon = R.raw.ic_email;
                break;
            case 2:
                icon = R.raw.ic_web;
                break;
            case 5:
                icon = R.raw.ic_note;
                break;
        }
        return IconDrawableCache.getDefaultInstance().getIconWithAlpha(icon, false);
    }

    public void bind(ChecklistItem item) {
        this.note = item;
        final Context c = this.context;
        final ThemePalette theme = ThemeManager.getThemePalette(c);
        // The value from adapter.getLineHeight() is used as the color id for the text and
        // separator colors.
        final int colorId = adapter.getLineHeight();
        final int textColor = theme.getTextPrimaryColor(colorId);

        this.hoverColor = theme.getPressedColor();

        if (item.isCompleted()) {
            // 0x66 is an alpha of 102 out of 255, which fades completed text.
            int alpha = 0x66;
            textView.setTextColor(ViewUtils.withAlpha(alpha, textColor));
            Spannable ss = ViewUtils.toSpannable(item.getText());

            // The search-term highlight is applied first, then the range highlight on top of it.
            if (highlightText != null) {
                TextHelper.highlight(ss, highlightText, theme.getBorderColor());
                applyHighlight(theme, ss);
            }
            textView.setText(ss);
            checkButton.setImageDrawable(
                    IconDrawableCache.getDefaultInstance().getIconWithAlpha(R.raw.ic_done_thick, true));
            checkButton.setClickable(false);

            separator.setVisibility(View.GONE);
            // Completed items never act as links, so the check button's listeners fall back to the
            // context menu and the long press does nothing.
            hasLinks = false;
            overflowButton.setVisibility(View.GONE);
            secondOverflowButton.setVisibility(View.GONE);
            textView.setPadding(ViewUtils.dpToPx(c, 8), 0, 0, 0);
        } else {
            textView.setTextColor(textColor);

            // Whether links are found depends on the adapter's checkbox setting, which is passed
            // again to formatText below.
            hasLinks = item.containsLinks(c, adapter.isCheckboxEnabled());

            if (hasLinks) {
                SpannableString ss = item.formatText(c, adapter.isCheckboxEnabled());
                // When there is exactly one link and TextHelper.isSingleLink accepts the text, the
                // text is replaced by its stripLinkMarkup form before linkify runs.
                if (item.getLinks().size() == 1 && TextHelper.isSingleLink(ss)) {
                    ss = new SpannableString(TextHelper.stripLinkMarkup(ss));
                }
                TextHelper.linkify(ss);
                if (highlightText != null) {
                    TextHelper.highlight(ss, highlightText, theme.getBorderColor());
                    applyHighlight(theme, ss);
                }
                textView.setText(ss, TextView.BufferType.SPANNABLE);

                separator.setBackgroundColor(theme.getMenuBackgroundColor(colorId));
                // The icon reflects only the first link's type, even when there are several links.
                Drawable image = getTypeIcon(item.getLinks().get(0).type);
                checkButton.setImageDrawable(image);
                checkButton.setClickable(true);
                separator.setVisibility(View.VISIBLE);
                overflowButton.setVisibility(View.VISIBLE);
                secondOverflowButton.setVisibility(View.GONE);
                overflowButton.setImageDrawable(
                        IconDrawableCache.getDefaultInstance().getMoreIcon());
                // Only the linked layout adds 16 dp of right padding; the other two cases use 8 dp
                // on the left only.
                textView.setPadding(ViewUtils.dpToPx(c, 8), 0, ViewUtils.dpToPx(c, 16), 0);
            } else {
                String text = item.getText();
                if (highlightText != null) {
                    // A spannable copy is made only when highlighting is needed; otherwise the
                    // plain string is set.
                    Spannable ss = Spannable.Factory.getInstance().newSpannable(text);
                    TextHelper.highlight(ss, highlightText, theme.getBorderColor());
                    applyHighlight(theme, ss);
                    textView
                            .setText(ss, TextView.BufferType.SPANNABLE);
                } else {
                    textView.setText(text);
                }
                checkButton.setImageResource(R.drawable.check_off);
                checkButton.setClickable(false);
                separator.setVisibility(View.GONE);
                overflowButton.setVisibility(View.GONE);
                secondOverflowButton.setVisibility(View.VISIBLE);
                secondOverflowButton.setImageDrawable(
                        IconDrawableCache.getDefaultInstance().getMoreIcon());
                textView.setPadding(ViewUtils.dpToPx(c, 8), 0, 0, 0);
            }
        }

    }

    public void setTextSize(int size) {
        textView.setTextSize(size);
    }

    /**
     * Takes effect at the next bind, and null turns search highlighting off.
     */
    public void setHighlightText(String string) {
        highlightText = string;
    }

    /**
     * clearHighlight resets this range but leaves the highlight text as it is.
     */
    public void setHighlightRange(int start, int end) {
        highlightStart = start;
        highlightEnd = end;
    }
}
