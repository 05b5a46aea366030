/*
 * Binds one note into a list row and handles that row's hover, check and button events. bindCursor
 * reloads a reused NoteItem from a cursor row, and bindNote swaps in a caller's instance. Both
 * then call render, which applies theme colors, date text, type and status icons and, for folders
 * 4 and 5, an action button. The year, month and day fields, set by setDate, are the reference day
 * for isSameDay, which picks the folder 5 button and gates the finish action. The action buttons
 * call advanceReminder and turn SQLiteException into a toast and an error report.
 */
package com.sylalor.colornote.view;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.method.SingleLineTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ScreenLayout;
import com.sylalor.colornote.ThemeManager;
import com.sylalor.colornote.ViewUtils;
import com.sylalor.colornote.compat.Toaster;
import com.sylalor.colornote.data.NoteItem;
import com.sylalor.colornote.data.NoteQuery;
import com.sylalor.colornote.data.NoteSettings;
import com.sylalor.colornote.error.ErrorClassifier;
import com.sylalor.colornote.notetype.ChecklistNoteType;
import com.sylalor.colornote.theme.IconDrawableCache;
import com.sylalor.colornote.theme.ThemePalette;
import com.sylalor.colornote.util.CalendarUtils;
import com.sylalor.colornote.util.DialogFactory;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

import java.util.Calendar;
import java.util.Locale;

public class NoteListItemHolder extends NoteHolderBase {
    /**
     * applyColors recomputes both colors on every render, and the hover listener switches the
     * background between them.
     */
    protected int normalColor;
    protected int hoverColor;
    /**
     * Reference day for isSameDay. All three fields are 0 until setDate runs.
     */
    int year;
    int month;
    int day;
    /**
     * Holds the last applied setting. Because it starts at 0, the first updateTextSize call
     * changes nothing when the stored setting is also 0.
     */
    int textSizeMode;
    private int viewMode;
    private Context context;
    private CheckableRelativeLayout itemView;
    private NoteItem note;
    private TextView titleView;
    private TextView contentView;
    private TextView dateView;
    private ImageView typeImage;
    private ImageView repeatImage;
    private ImageButton optionalButton;
    private View optionalLine;
    private View colorView;
    private View backgroundView;

    /**
     * Resolved from the theme on the first check, then reused for every later check.
     */
    private Drawable selectionMaskDrawable;

    // calendar related variables
    private Calendar itemCalendar = CalendarUtils.now();
    /**
     * formatDate overwrites both calendars before each use, so they are reused instead of being
     * created for every bind.
     */
    private Calendar nowCalendar = CalendarUtils.now();
    /**
     * Used by the folder 4 button. It advances the reminder unconditionally; a database failure
     * shows a classified message and is reported instead of being thrown to the click handler.
     */
    private View.OnClickListener deleteClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            try {
                advanceReminder();
            } catch (SQLiteException ex) {
                int messageId = ErrorClassifier.toMessageResource(ex, R.string.error_could_not_save_note);
                Toaster.createToastFromResource(context, messageId, Toast.LENGTH_LONG).show();

                ReportBuilder report = Reporter.getInstance();
                report.error("NoteListItemHolder delete");
                report.setThrowable(ex);
                report.send();
            }
        }
    };
    /**
     * Used by the folder 5 button only when the reminder fell on the reference day. The same-day
     * test is repeated at click time, so a note or reference day that has changed since render is
     * not advanced.
     */
    private View.OnClickListener finishClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            try {
                if (isSameDay(note.getReminderTime())) {
                    advanceReminder();
                }
            } catch (SQLiteException ex) {
                int messageId = ErrorClassifier.toMessageResource(ex, R.string.error_could_not_save_note);
                Toaster.createToastFromResource(context, messageId, Toast.LENGTH_LONG).show();

                ReportBuilder report = Reporter.getInstance();
                report.error("NoteListItemHolder finish");
                report.setThrowable(ex);
                report.send();
            }
        }
    };
    /**
     * Shows the overdue message only; no note data is changed.
     */
    private View.OnClickListener overdueClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            Toaster.createToastFromResource(context, R.string.event_is_overdue, Toast.LENGTH_LONG).show();
        }
    };

    public NoteListItemHolder(CheckableRelativeLayout view, int viewMode) {
        itemView = view;
        context = view.getContext();

        // Initialize widgets
        backgroundView = view.findViewById(R.id.background);
        titleView = (TextView) view.findViewById(R.id.title);
        contentView = (TextView) view.findViewById(R.id.content);
        dateView = (TextView) view.findViewById(R.id.date);
        colorView = view.findViewById(R.id.color);

        typeImage = (ImageView) view.findViewById(R.id.type_image);
        repeatImage = (ImageView) view.findViewById(R.id.repeat_image);
        optionalButton = (ImageButton) view.findViewById(R.id.btn_optional);
        
        optionalLine = view.findViewById(R.id.line_optional);

        this.viewMode = viewMode;

        // initialize NoteItem instance to be ready to load complete data from
        // database
        note = new NoteItem();

        // right-to-left locales align the date to the right
        if (ViewUtils.isRtl(Locale.getDefault())) {
            dateView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            dateView.setPadding(0, 0, ViewUtils.dpToPx(view.getContext(), 5), 0);
        } else {
            dateView.setGravity(Gravity.CENTER_VERTICAL);
            dateView.setPadding(0, 0, 0, 0);
        }
        // Also called at the start of every render, so a changed text size setting takes effect at
        // the next bind.
        updateTextSize();

        // Adds or removes the selection mask foreground whenever the checked state flips.
        view.setListener(new CheckableRelativeLayout.CheckedListener() {
            @Override
            public void onCheckedChanged(boolean checked) {
                updateSelectionMask();
            }
        });
        
        // Only hover enter and exit are consumed; every other hover action returns false so it can
        // be handled elsewhere.
        view.setOnHoverListener(new View.OnHoverListener() {
            @Override
            public boolean onHover(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                case MotionEvent.ACTION_HOVER_ENTER:
                    setHighlighted(true);
                    return true;
                case MotionEvent.ACTION_HOVER_EXIT:
                    setHighlighted(false);
                    return true;
                }
                return false;
            }
        });
    }

    private void setHighlighted(boolean highlighted) {
        if (highlighted) {
            backgroundView.setBackgroundColor(hoverColor);
        } else {
            backgroundView.setBackgroundColor(normalColor);
        }
    }

    @Override
    public NoteItem getNote() {
        return note;
    }

    private void updateSelectionMask() {
        if (itemView.isChecked()) {
            if (selectionMaskDrawable == null) {
                selectionMaskDrawable = DialogFactory.resolveDrawable(context, R.attr.selectionMask);
            }
            itemView.setForegroundDrawable(selectionMaskDrawable);
        } else {
            itemView.setForegroundDrawable(null);
        }
    }

    /**
     * A repeating note (repeat not 0) is rescheduled from the current time using its stored type,
     * start, reminder and repeat-end values. A note that does not repeat has its reminder
     * dismissed. SQLiteException is not caught here; it goes to the click listeners.
     */
    private void advanceReminder() {
        final Uri uri = note.getUri();
        if (note.getRepeat() != 0) {
            NoteQuery.scheduleReminder(context, uri, System.currentTimeMillis(), note.getType(), note.getRepeat(), note.getStartTime(),
                    note.getReminderTime(), note.getRepeatEnd(), true, true);
            Toaster.createToastFromResource(context, R.string.scheduled_for_next, Toast.LENGTH_LONG).show();
        } else {
            NoteQuery.dismissReminder(context, uri, note.getType());
            Toaster.createToastFromResource(context, R.string.reminder_dismissed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Compares year, month and day separately with the reference fields, so any two times on the
     * reference day match. For example, a reference day set from a morning calendar still matches
     * a reminder at 23:00 that day.
     */
    private boolean isSameDay(long timestamp) {
        Calendar calendar = CalendarUtils.fromMillis(timestamp);
        return (year == CalendarUtils.getYear(calendar) && month == CalendarUtils.getMonth(calendar) && day == CalendarUtils
                .getDay(calendar));
    }

    /**
     * Sizes are applied only when the setting differs from the cached mode. In viewMode 1, mode 1
     * selects the small date size and any other mode the normal one; other view modes always use
     * the snippet date size. The title always gets the list-item minimum height, and the date view
     * only in viewMode 1.
     */
    void updateTextSize() {
        int textSizeMode = NoteSettings.getTextSizeMode(context);
        if (this.textSizeMode != textSizeMode) {
            this.textSizeMode = textSizeMode;
            if (viewMode == 1) {
                if (textSizeMode == 1) {
                    int textSize = context.getResources().getDimensionPixelSize(R.dimen.note_item_date_small_text_size);
                    dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                } else {
                    int textSize = context.getResources().getDimensionPixelSize(R.dimen.note_item_date_text_size);
                    dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
            } else {
                int textSize = context.getResources().getDimensionPixelSize(R.dimen.note_snippet_item_date_text_size);
                dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            int h = ScreenLayout.getListItemHeight(context);
            titleView.setMinHeight(h);
            if (viewMode == 1) {
                dateView.setMinHeight(h);
            }
        }
    }

    /**
     * Copies the three fields, so later changes to the passed calendar do not affect isSameDay.
     */
    void setDate(Calendar calander) {
        this.year = CalendarUtils.getYear(calander);
        this.month = CalendarUtils.getMonth(calander);
        this.day = CalendarUtils.getDay(calander);
    }

    /**
     * Time only when allDay is set, or when shorter is set and the timestamp is today. Otherwise
     * viewMode 1 shows an abbreviated month and day without the year, and adds the four-digit year
     * on a second line when the timestamp's year differs from the current one; other view modes
     * let the platform decide whether to show the year.
     */
    private String formatDate(long timestamp, boolean shorter, boolean allDay) {
        if (allDay || (shorter && DateUtils.isToday(timestamp))) {
            return DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_TIME);
        } else if (viewMode == 1) {
            itemCalendar.setTimeInMillis(timestamp);
            nowCalendar.setTimeInMillis(System.currentTimeMillis());

            int flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;
            try {
                String date = DateUtils.formatDateTime(context, timestamp, flags);
                if (CalendarUtils.getYear(itemCalendar) != CalendarUtils.getYear(nowCalendar)) {
                    date = date + "\n" + DateFormat.format("yyyy", timestamp);
                }
                return date;
            } catch (IllegalArgumentException ex) {
                return DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
            }
        } else {
            return DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
        }
    }

    /**
     * Loads into whatever NoteItem the holder holds. After bindNote, that is the caller's
     * instance, which this call then overwrites.
     */
    void bindCursor(Cursor cursor, int folder) {
        note.loadFromCursor(cursor);
        render(folder);
    }

    void bindNote(NoteItem note, int folder) {
        this.note = note;
        render(folder);
    }

    /**
     * The order matters. typeImage is set by the done, lock, status, warning and delete steps in
     * turn, so the last one that applies wins. applyCompletedStyle runs after setTitle and the
     * icons, so strike-through and alpha act on the final title and drawables.
     */
    void render(int folder) {
        ThemePalette palette = ThemeManager.getPalette(context);

        // make text size adjustment
        updateTextSize();

        applyColors(palette);

        // Folders 1, 2 and 6 pick the timestamp shown as date text; other folders may set the date
        // later in the folder branches.
        if (folder == 1) {
            setDateText(palette, note.getModifiedTime(), true, false);
        } else if (folder == 2) {
            setDateText(palette, note.getCreatedTime(), true, false);
        } else if (folder == 6) {
            setDateText(palette, note.getEventTime(), true, false);
        }

        showDoneIcon(note.getNoteType());

        setTitle(note.getTitle(), note.getColor());

        if (contentView != null) {
            setSnippet(note.getContent());
        }

        showLockIcon(note.getLockState());

        // In folders 4 and 5, the date is shown only for type 32, as the start time formatted
        // time-only. Folder 5 also gives the date view wrap-content width with zero weight.
        if (folder == 4 || folder == 5) {
        	if (note.getType() == 16) {
                dateView.setVisibility(View.GONE);
            } else if (note.getType() == 32) {
                dateView.setVisibility(View.VISIBLE);
                setAbsoluteDate(palette, note.getStartTime());

                if (folder == 5) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dateView.getLayoutParams();
                    params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    params.height = LinearLayout.LayoutParams.MATCH_PARENT;
                    params.weight = 0;

                    dateView.setLayoutParams(params);
                }
            } else {
                dateView.setVisibility(View.GONE);
            }

            optionalButton.setVisibility(View.VISIBLE);
            optionalLine.setVisibility(View.VISIBLE);

            // Folder 4 always gets the red close button. In folder 5, a reminderTime of 0 gives a
            // grey circle-x; a reminder on the reference day gives a green circle that finishes
            // it; any other day gives a grey circle. Both grey buttons only show the overdue
            // toast.
            if (folder == 4) {
                optionalButton.setImageDrawable(
                        IconDrawableCache.getDefaultInstance()
                                .getSmallIcon(R.raw.ic_close_x, 0xFFFF0000));
                optionalButton.setOnClickListener(deleteClickListener);
            } else if (folder == 5) {
                if (note.getReminderTime() == 0) {
                    optionalButton.setImageDrawable(
                            IconDrawableCache.getDefaultInstance()
                                    .getSmallIcon(R.raw.ic_circle_x, 0xFF909090));
                    optionalButton.setOnClickListener(overdueClickListener);
                } else if (isSameDay(note.getReminderTime())) {
                    optionalButton.setImageDrawable(
                            IconDrawableCache.getDefaultInstance()
                                    .getSmallIcon(R.raw.ic_circle, 0xFF99CC00));
                    optionalButton.setOnClickListener(finishClickListener);
                } else {
                    optionalButton.setImageDrawable(
                            IconDrawableCache.getDefaultInstance()
                                    .getSmallIcon(R.raw.ic_circle, 0xFF909090));
                    optionalButton.setOnClickListener(overdueClickListener);
                }
            }
        } else if (folder == 3) {
            // In folder 3, only viewMode 1 hides the date and button; other view modes leave them
            // as they were.
            if (viewMode == 1) {
                dateView.setVisibility(View.GONE);
                optionalButton.setVisibility(View.GONE);
            }
        } else {
            // Every other folder shows the date view and lets the note's reminder decide the
            // status icon and date.
            dateView.setVisibility(View.VISIBLE);
            showStatusIcon(palette, note.getReminderTime(), note.getType(), note.getRepeat(), note.isCompleted());
        }

        applyCompletedStyle(palette, note.isCompleted(), note.getColor());

        showWarningIcon(note.hasWarning());

        showDeleteIcon(note.getFolder());

        // The repeat icon needs both a nonzero repeat value and a nonzero reminder time.
        if (note.getRepeat() == 0 || note.getReminderTime() == 0) {
            repeatImage.setVisibility(View.GONE);
        } else {
            repeatImage.setVisibility(View.VISIBLE);
            repeatImage.setImageDrawable(IconDrawableCache.getDefaultInstance().getMediumThemedIcon(R.raw.ic_repeat));
        }
    }

    /**
     * Derives all row colors from the note color. Hover is a blend of the normal background.
     * Completed notes draw title and content at alpha 102 (40 percent of 255); otherwise the title
     * is opaque and the content uses alpha 221 (about 87 percent).
     */
    private void applyColors(ThemePalette palette) {
        int color = note.getColor();
        boolean completed = note.isCompleted();

        colorView.setBackgroundColor(palette.getSecondaryTextColor(color));

        normalColor = palette.getIconTintColor(color);
        hoverColor = palette.getBlendedColor(normalColor);
        backgroundView.setBackgroundColor(normalColor);

        if (optionalLine != null) {
            optionalLine.setBackgroundColor(palette.getTextPrimaryColor(2));
        }

        int wcolor = palette.getWidgetColor(color);

        if (completed) {
            titleView.setTextColor(ViewUtils.withAlpha(102, wcolor));
        } else {
            titleView.setTextColor(wcolor);
        }

        if (contentView != null) {
            if (completed) {
                contentView.setTextColor(ViewUtils.withAlpha(102, wcolor));
            } else {
                contentView.setTextColor(ViewUtils.withAlpha(221, wcolor));
            }
        }
    }

    private void setTitle(String title, int color) {
        // The second setGravity replaces this one, so the final gravity is START with vertical
        // centering.
        titleView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        titleView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        titleView.setText(title);
    }

    /**
     * Checklist notes (type 16) are converted to spanned text first. The single-line
     * transformation then folds line breaks so the snippet renders on one line.
     */
    private void setSnippet(String content) {
        if (contentView != null) {
            CharSequence snippet = content;
            if (note.getNoteType() == 16) {
                snippet = ChecklistNoteType.toSpannedText(context, content, true, true);
            }
            CharSequence text = SingleLineTransformationMethod.getInstance().getTransformation(snippet, contentView);
            contentView.setText(text);
        }
    }

    /**
     * The icon is cleared for any type other than 16, so it never keeps the icon from a
     * previously bound note.
     */
    private void showDoneIcon(int noteType) {
        // Every bind clears or sets this icon, so it never keeps the icon from a previously bound
        // note.
        if (noteType != 16) {
            typeImage.setImageDrawable(null);
        } else {
            typeImage.setImageDrawable(
                    IconDrawableCache.getDefaultInstance().getMediumThemedIcon(R.raw.ic_done_thick));
        }
    }

    /**
     * A lockState of 0 keeps whatever icon is already set; any other value replaces it with the
     * lock.
     */
    private void showLockIcon(int lockState) {
        if (lockState == 0) {
            return;
        } else {
            typeImage.setImageDrawable(
                    IconDrawableCache.getDefaultInstance().getMediumThemedIcon(R.raw.ic_lock));
        }
    }

    /**
     * Folder 0 keeps the current icon; any other folder value replaces it with the delete icon.
     */
    private void showDeleteIcon(int folder) {
        if (folder == 0) {
            return;
        } else {
            typeImage.setImageDrawable(
                    IconDrawableCache.getDefaultInstance().getMediumThemedIcon(R.raw.ic_delete));
        }
    }

    /**
     * Besides setting the icon, this also forces the type image visible.
     */
    private void showWarningIcon(boolean hasWarning) {
        if (!hasWarning) {
            return;
        } else {
            typeImage.setVisibility(View.VISIBLE);
            typeImage.setImageDrawable(
                    IconDrawableCache.getDefaultInstance().getMediumThemedIcon(R.raw.ic_warning_red));
        }
    }

    /**
     * Types 32 and 16 only change the icon and date while the timestamp is in the future. Type 16
     * with repeat 144 shows the no-date string instead of a date. Type 128 gets its icon whatever
     * the time. Each date set here is recolored with primary color 1 after setDateText applies
     * color 0.
     */
    private void showStatusIcon(ThemePalette palette, long timestamp, int type, int repeat, boolean completed) {
        if (type == 32 && timestamp > System.currentTimeMillis()) {
            typeImage.setImageDrawable(
                    IconDrawableCache.getDefaultInstance()
                            .getMediumThemedIcon(R.raw.ic_access_time));
            setDateText(palette, timestamp, true, false);
            dateView.setTextColor(palette.getTextPrimaryColor(1));
        } else if (type == 16 && repeat == 144 && timestamp > System.currentTimeMillis()) {
            typeImage.setImageDrawable(IconDrawableCache.getDefaultInstance().getMediumThemedIcon(R.raw.ic_event_note));
            dateView.setText(R.string.no_set_date);
            dateView.setTextColor(palette.getTextPrimaryColor(1));
        } else if (type == 16 && timestamp > System.currentTimeMillis()) {
            typeImage.setImageDrawable(IconDrawableCache.getDefaultInstance().getMediumThemedIcon(R.raw.ic_event_note));
            setDateText(palette, timestamp, false, false);
            dateView.setTextColor(palette.getTextPrimaryColor(1));
        } else if (type == 128) {
            typeImage.setImageDrawable(IconDrawableCache.getDefaultInstance().getMediumThemedIcon(R.raw.ic_pin_to_statusbar));
        }
    }

    /**
     * Resets typeface and color along with the text. Callers that want another color set it after
     * this call.
     */
    private void setDateText(ThemePalette palette, long timestamp, boolean shorter, boolean allday) {
        String date = formatDate(timestamp, shorter, allday);
        dateView.setText(date);
        dateView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        dateView.setTextColor(palette.getTextPrimaryColor(0));
    }

    private void setAbsoluteDate(ThemePalette palette, long timestamp) {
        setDateText(palette, timestamp, true, true);
        dateView.setTextColor(palette.getTextPrimaryColor(1));
    }

    /**
     * mutate keeps alpha changes off other users of the cached drawables. The non-completed branch
     * restores alpha 255, so a row last bound to a completed note is not left dimmed.
     */
    private void applyCompletedStyle(ThemePalette palette, boolean completed, int color) {
        if (completed) {
            titleView.setText(ViewUtils.strikeThrough(titleView.getText().toString()));
            dateView.setTextColor(ViewUtils.withAlpha(102, palette.getWidgetColor(color)));
            if (typeImage.getDrawable() != null) {
                typeImage.getDrawable().mutate().setAlpha(102);
            }
            if (repeatImage.getDrawable() != null) {
                repeatImage.getDrawable().mutate().setAlpha(102);
            }
        } else {
            if (typeImage.getDrawable() != null) {
                typeImage.getDrawable().mutate().setAlpha(255);
            }
            if (repeatImage.getDrawable() != null) {
                repeatImage.getDrawable().mutate().setAlpha(255);
            }
        }
    }
}
