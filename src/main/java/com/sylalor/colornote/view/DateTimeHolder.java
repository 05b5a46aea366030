/*
 * Fills a row of views with a note's dates and status icons: a relative-time label, an absolute
 * date line with a leading icon, and repeat, lock and presence indicators. The constructor looks
 * up the child views once and gives the lock and repeat images grey tinted icons. applyColor then
 * retints the background, the text and those icons from the theme palette for a note color.
 * bindNote chooses the texts and icons from the note's folder, reminder type, repeat mode and
 * times, so it can be called again on the same holder for another note.
 */
package com.sylalor.colornote.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.AlarmScheduler;
import com.sylalor.colornote.DateFormatHelper;
import com.sylalor.colornote.ThemeManager;
import com.sylalor.colornote.ViewUtils;
import com.sylalor.colornote.data.NoteItem;
import com.sylalor.colornote.theme.IconDrawableCache;
import com.sylalor.colornote.theme.ThemePalette;

public class DateTimeHolder {
    private Context context;
    private View view;
    private TextView relativeDateView;
    private TextView absoluteDateView;
    private ImageView repeatImage;
    private ImageView lockImage;
    private ImageView presenceImage;

    public DateTimeHolder(View view) {
        context = view.getContext();
        this.view = view;
        relativeDateView = (TextView) view.findViewById(R.id.datetime_relative);
        absoluteDateView = (TextView) view.findViewById(R.id.datetime_absolute);
        repeatImage = (ImageView) view.findViewById(R.id.repeat_image);
        lockImage = (ImageView) view.findViewById(R.id.lock_image);
        presenceImage = (ImageView) view.findViewById(R.id.presence);

        // These fixed grey tints last only until applyColor, which refilters both images with the
        // palette shadow color.
        lockImage.setImageDrawable(IconDrawableCache.getDefaultInstance().getSmallIconTinted(R.raw.ic_lock, 0xff808080));
        repeatImage.setImageDrawable(IconDrawableCache.getDefaultInstance().getSmallIconTinted(R.raw.ic_repeat, 0xff808080));
    }

    public void applyColor(int color) {
        ThemePalette palette = ThemeManager.getPalette(context);
        int c = palette.getShadowColor(color);
        view.setBackgroundColor(palette.getIconTintColor(color));
        relativeDateView.setTextColor(c);
        absoluteDateView.setTextColor(c);
        // getCompoundDrawables returns left, top, right and bottom, so index 0 is the leading icon
        // set by bindNote. It is null after the last bindNote branch clears it, which is why it is
        // checked.
        Drawable[] drawables = absoluteDateView.getCompoundDrawables();
        if (drawables[0] != null) {
            drawables[0].setColorFilter(c, PorterDuff.Mode.SRC_IN);
        }
        // mutate gives each drawable its own state, so the color filter does not reach other
        // drawables loaded from the same resource.
        repeatImage.getDrawable().mutate().setColorFilter(c, PorterDuff.Mode.SRC_IN);
        lockImage.getDrawable().mutate().setColorFilter(c, PorterDuff.Mode.SRC_IN);
    }

    public void bindNote(boolean isEditing, boolean isDeleted, NoteItem note) {
        int folder = note.getFolder();

        long modifiedTime = note.getModifiedTime();
        long reminderTime = note.getReminderTime();
        note.getStartTime();
        long eventTime = note.getEventTime();
        int type = note.getReminderType();
        int repeat = note.getRepeat();
        int color = note.getColor();

        ThemePalette palette = ThemeManager.getPalette(context);

        int c = palette.getShadowColor(color);
        // The presence icon is hidden first and shown only when a reminder type is set but
        // reminderTime is 0. This way a reused view never keeps the icon from an earlier note.
        presenceImage.setVisibility(View.GONE);
        if (type != 0 && reminderTime == 0) {
            presenceImage.setVisibility(View.VISIBLE);
            presenceImage.setImageDrawable(IconDrawableCache.getDefaultInstance().getSmallIconTinted(R.raw.ic_circle_x, c));
        }

        // This relative time is a default. The folder 16 branch and the editing label further down
        // overwrite it.
        relativeDateView.setText(ViewUtils.getRelativeTime(context, modifiedTime));

        // The branches are tested in order, so folder 16 wins over any reminder type, and the last
        // branch clears the leading icon.
        if (folder == 16) {
            relativeDateView.setText(R.string.recyclebin);
            Drawable icon = IconDrawableCache.getDefaultInstance().getSmallIconTinted(R.raw.ic_delete, c);
            absoluteDateView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            absoluteDateView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            absoluteDateView.setText(DateFormatHelper.getInstance(context).formatDateTime(modifiedTime));
        } else if (type == AlarmScheduler.TYPE_TIME && eventTime != 0) {
            absoluteDateView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            // For a timed reminder, the upcoming reminder time is shown while it is still in the
            // future; once it has passed, the event time is shown instead.
            if (reminderTime > System.currentTimeMillis()) {
                absoluteDateView.setText(DateFormatHelper.getInstance(context).formatDateTime(reminderTime));
            } else {
                absoluteDateView.setText(DateFormatHelper.getInstance(context).formatDateTime(eventTime));
            }
            Drawable icon = IconDrawableCache.getDefaultInstance().getSmallIconTinted(R.raw.ic_access_time, c);
            absoluteDateView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        } else if (type == AlarmScheduler.TYPE_ALL_DAY && eventTime != 0) {
            absoluteDateView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            // In the all-day branch, REPEAT_NO_DATE with a reminder set shows the no-date string.
            // Otherwise it shows the date only, with no time, using the same future-or-event rule
            // as the timed branch.
            if (repeat == AlarmScheduler.REPEAT_NO_DATE && reminderTime != 0) {
                absoluteDateView.setText(R.string.no_set_date);
            } else if (reminderTime > System.currentTimeMillis()) {
                absoluteDateView.setText(DateFormatHelper.getInstance(context).formatDate(reminderTime));
            } else {
                absoluteDateView.setText(DateFormatHelper.getInstance(context).formatDate(eventTime));
            }
            Drawable icon = IconDrawableCache.getDefaultInstance().getSmallIconTinted(R.raw.ic_event_note, c);
            absoluteDateView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        } else if (type == AlarmScheduler.TYPE_PIN) {
            Drawable icon = IconDrawableCache.getDefaultInstance().getSmallIconTinted(R.raw.ic_pin_to_statusbar, c);
            absoluteDateView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            absoluteDateView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            absoluteDateView.setText(DateFormatHelper.getInstance(context).formatDate(modifiedTime));
        } else {
            absoluteDateView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
            absoluteDateView.setText(DateFormatHelper.getInstance(context).formatDateTime(modifiedTime));
            absoluteDateView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // This check comes after the folder branches, so the editing label overrides both the
        // relative time and the recyclebin text.
        if (isEditing) {
            relativeDateView.setText(R.string.editing);
        }

        // The repeat icon needs both a repeat mode other than REPEAT_NONE and a nonzero reminder
        // time.
        if (repeat != AlarmScheduler.REPEAT_NONE && reminderTime != 0) {
            repeatImage.setVisibility(View.VISIBLE);
        } else {
            repeatImage.setVisibility(View.GONE);
        }

        // The lock image follows the isDeleted argument, not any field of the note.
        if (isDeleted) {
            lockImage.setVisibility(View.VISIBLE);
        } else {
            lockImage.setVisibility(View.GONE);
        }
    }

    public void setVisibility(int visibility) {
        view.setVisibility(visibility);
    }
}
