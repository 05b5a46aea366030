/*
 * Static helpers shared by the screens: span builders for struck-through text, layout-parameter
 * and pixel changes for views, icon lookups for menu keys, certificate digests, parcel size
 * measurement, and small package and intent queries. The class holds no fields, so its calls need
 * no particular order.
 */
package com.sylalor.colornote;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.data.NoteItem;
import com.sylalor.colornote.theme.IconDrawableCache;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * View, text and package helpers.
 */
public final class ViewUtils {
    private ViewUtils() {
    }

    /** The text with a strike-through over its whole length (checked checklist items). */
    public static CharSequence toStrikethrough(String text) {
        SpannableString s = new SpannableString(text);
        // SPAN_EXCLUSIVE_EXCLUSIVE means text later inserted at either end of the span is not
        // struck through.
        s.setSpan(new StrikethroughSpan(), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /** True when a live thread of this name runs in the process. */
    public static boolean isThreadGuarded(String threadName) {
        // Walks a snapshot of every thread together with its stack trace, which is costly, so keep
        // it off hot paths. The name must match exactly, and threadName must not be null.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (threadName.equals(t.getName()) && t.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /** The SHA-1 of each signing certificate, as upper-case hex. */
    public static Set<String> getSignatureHashes(Signature[] signatures) {
        // A LinkedHashSet keeps the certificates in order and drops duplicates. A null array gives
        // an empty set rather than an exception.
        Set<String> hashes = new LinkedHashSet<>();
        if (signatures == null) {
            return hashes;
        }
        try {
            // One digest object is reused; digest() resets it after each call, so each
            // certificate's hash is independent of the ones before it.
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            for (Signature signature : signatures) {
                byte[] hash = digest.digest(signature.toByteArray());
                StringBuilder sb = new StringBuilder();
                for (byte b : hash) {
                    // b & 0xff turns the signed byte into 0 to 255 before formatting, so a byte of
                    // -1 prints as FF. Locale.US keeps the digits in ASCII in every locale. Each
                    // 20-byte SHA-1 becomes 40 characters.
                    sb.append(String.format(Locale.US, "%02X", b & 0xff));
                }
                hashes.add(sb.toString());
            }
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-1, so this branch is not expected to run;
            // it rethrows as an unchecked exception.
            throw new RuntimeException(e);
        }
        return hashes;
    }

    /** A content URI for the file, served by MyFileProvider (see res/xml/file_paths.xml). */
    public static Uri getShareUri(Context context, File file) {
        // The authority must match a FileProvider declared for the app, and the file must lie
        // under one of its configured paths, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, "note.sylalor.provider.colornote.fileprovider", file);
    }

    /** Same as toStrikethrough. */
    public static CharSequence strikeThrough(String text) {
        return toStrikethrough(text);
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel. At a density of 2.625, 16 dp is 42.0 and gives 42, and 3 dp
        // is 7.875 and gives 8.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The colour c with its alpha replaced by a (0-255). */
    public static int withAlpha(int a, int c) {
        // Only a's low 8 bits survive the shift, and c's own alpha is masked away. For example, a
        // = 0x80 with c = 0xFF123456 gives 0x80123456.
        return (a << 24) | (c & 0x00FFFFFF);
    }

    public static void setHeight(View view, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            // A list row not yet attached takes its height from the list.
            return;
        }
        // The existing params are changed and set back, and setting them back requests a new
        // layout.
        lp.height = height;
        view.setLayoutParams(lp);
    }

    /** Makes the view a square of the given size. */
    public static void applySize(View view, int size) {
        // Unlike setHeight, a view without layout params throws here, so it must already have
        // params.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = size;
        lp.height = size;
        view.setLayoutParams(lp);
    }

    /** The first child whose bottom edge is inside the list, or null. */
    public static View findVisibleChild(AbsListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // getBottom is measured from the list's top edge. A child therefore counts as visible
            // once its bottom passes the top padding, even when most of it is still scrolled under
            // that padding.
            if (child.getBottom() > list.getPaddingTop()) {
                return child;
            }
        }
        return null;
    }

    /** The icon of a sort key, as in the sort menu. */
    public static int getSortIconResId(int sortKey) {
        // Any key not listed, such as 1 or 6, gets the default icon.
        switch (sortKey) {
            case 2:
                return R.raw.ic_sort_by_alpha;
            case 3:
                return R.raw.ic_sort_by_color;
            case 4:
                return R.raw.ic_notifications;
            case 5:
                return R.raw.ic_created_time;
            case 7:
                return R.raw.ic_event_note;
            default:
                return R.raw.ic_access_time;
        }
    }

    /** The icon of a display mode, as in the view menu. */
    public static int getViewIconResId(int displayMode) {
        switch (displayMode) {
            case 2:
                return R.raw.ic_view_grid;
            case 3:
                return R.raw.ic_view_detail;
            case 4:
                return R.raw.ic_view_large_grid;
            default:
                return R.raw.ic_view_list;
        }
    }

    public static boolean isIntentResolvable(Context context, Intent intent) {
        // Only activities are queried, so an intent that only a service or a receiver handles
        // gives false.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /** A large font scale leaves no room for two columns of menu items. */
    public static boolean prefersSingleColumn(Context context) {
        // The test is strictly greater, so a scale of exactly 1.15 keeps two columns.
        return context.getResources().getConfiguration().fontScale > 1.15f;
    }

    /** Bytes the bundle takes when parcelled. */
    public static long getBundleSize(Bundle bundle) {
        // Parcel.obtain takes a parcel from a pool; the finally block returns it even when writing
        // throws.
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle(bundle);
            return parcel.dataSize();
        } finally {
            parcel.recycle();
        }
    }

    /** Bytes the object takes when parcelled. */
    public static long getParcelableSize(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        try {
            // writeParcelable also writes the object's class name, so the size includes that name
            // as well as the object's own data.
            parcel.writeParcelable(parcelable, 0);
            return parcel.dataSize();
        } finally {
            parcel.recycle();
        }
    }

    /** True for languages written right to left. */
    /**
     * The importance of this process (ActivityManager.RunningAppProcessInfo), logged by the
     * services.
     */
    public static int getProcessImportance(Context context) {
        // getMyMemoryState fills the passed object in place and returns nothing, so a fresh info
        // object is created to receive the result.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance;
    }

    public static boolean isRtl(Locale locale) {
        return TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL;
    }

    /** A locked note's title as widgets show it: marked with a lock. */
    public static CharSequence toSecuredText(String title) {
        return "\uD83D\uDD12 " + (title == null ? "" : title);
    }

    /** The first non-blank line of the text, trimmed, as a title for it. */
    public static String extractTitle(String text) {
        // Splits only on \n; a \r left over from \r\n line ends is removed by trim. For example, "
        // \n  Shopping \n" gives "Shopping". Text with no non-blank line gives "", and null text
        // throws.
        for (String line : text.split("\n")) {
            if (line.trim().length() > 0) {
                return line.trim();
            }
        }
        return "";
    }

    public static boolean isValidEmail(CharSequence text) {
        // Null gives false. matches() needs the whole text to be an address, so surrounding spaces
        // make it fail.
        return text != null && android.util.Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    /** Raw ids are SVG icons drawn through IconDrawableCache; others are ordinary drawables. */
    public static void setImageResource(Resources res, ImageView imageView, int resId) {
        if ("raw".equals(res.getResourceTypeName(resId))) {
            imageView.setImageDrawable(IconDrawableCache.getInstance(imageView.getContext()).getPlainIcon(resId));
        } else {
            imageView.setImageResource(resId);
        }
    }

    /** Orders the notes by their scheduled (reminder) time, earliest first. */
    public static void sortNotes(ArrayList<NoteItem> notes) {
        Collections.sort(notes, new Comparator<NoteItem>() {
            @Override
            public int compare(NoteItem a, NoteItem b) {
                // Long.compare avoids the overflow that subtracting two times could cause.
                // Collections.sort is stable, so notes with equal times keep their list order.
                return Long.compare(a.getScheduledTime(), b.getScheduledTime());
            }
        });
    }

    /** Makes a toolbar button square at the toolbar height. */
    public static void applyToolbarHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Missing params are skipped here, where applySize would throw instead.
        if (params != null) {
            params.width = height;
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    public static void setViewHeight(View view, int height) {
        setHeight(view, height);
    }

    /** Centres the content of a square view of the given size: a quarter of it on each side. */
    public static void setViewPadding(View view, int size) {
        // Integer division: a size of 50 gives 12 on each side, leaving 26 for the content.
        int padding = size / 4;
        view.setPadding(padding, padding, padding, padding);
    }

    public static Intent webSearchIntent(Context context, String query) {
        Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
        intent.putExtra(android.app.SearchManager.QUERY, query);
        return intent;
    }

    public static android.text.Spannable toSpannable(String text) {
        return new SpannableString(text);
    }

    /** A checked item's text: struck through. */
    public static CharSequence formatCheckedText(String text) {
        return toStrikethrough(text);
    }

    public static CharSequence getRelativeTime(Context context, long time) {
        // Measured against the clock at the moment of the call, with minutes as the finest unit
        // shown; the returned text does not update itself.
        return android.text.format.DateUtils.getRelativeTimeSpanString(time,
                System.currentTimeMillis(), android.text.format.DateUtils.MINUTE_IN_MILLIS);
    }
}
