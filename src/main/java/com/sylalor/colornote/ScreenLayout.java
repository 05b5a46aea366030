/*
 * Classifies the screen and derives layout sizes from the current display metrics, converting
 * pixels to dp by dividing by density and truncating. It picks size names, layout types, menu,
 * toolbar and panel sizes, and note widths for grids. Two values are cached in static fields: the
 * remote or beta flag, kept once computed, and the list item height, where zero means "not
 * computed" until computeListItemHeight fills it and resetListItemHeight clears it again.
 */
package com.sylalor.colornote;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.data.BetaTestPrefs;
import com.sylalor.colornote.data.NoteSettings;
import com.sylalor.colornote.data.RemoteConfig;

import java.util.Locale;

public class ScreenLayout {

    private static final int SCREEN_LAYOUT_WIDE = 3;

    private static int listItemHeight;

    /**
     * Null means not yet read; once set, it stays fixed until the process ends.
     */
    private static Boolean cachedFlag;


    public static String getScreenSizeName(Context context) {
        // A 1080x2340 px screen at density 3 gives min(360, 780) = 360, which maps to "phone".
        int smallestWidth = getSmallestWidthDp(context);

        // sw320dp -> phone
        // sw600dp -> 7 inch tablet (small tablet)
        // sw720dp -> 10 inch tablet (large tablet)
        if (smallestWidth >= 720) {
            return "tablet-large";
        }

        if (smallestWidth >= 600) {
            return "tablet-small";
        }

        if (smallestWidth >= 320) {
            return "phone";
        }
        return "wearable";
    }

    static int getWidthDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The cast truncates, so 1079 px at density 3 gives 359 dp, not 360.
        return (int) (metrics.widthPixels / metrics.density);
    }

    static int getSmallestWidthDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min((int) (metrics.widthPixels / metrics.density), (int) (metrics.heightPixels / metrics.density));
    }

    public static int getLayoutType(Context context) {
        int width = getWidthDp(context);

        // The result is either 1 or SCREEN_LAYOUT_WIDE (3); nothing else is returned.
        if (width < 360) return 1;
        return SCREEN_LAYOUT_WIDE;
    }

    public static int getMenuItemHeght(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.density;
        int width = (int) (metrics.widthPixels / density);

        // Only widths from 360 up to 399 dp get 48 dp: at 380 dp and density 2 that is 96 px.
        // Widths below 360 or from 400 up get 56 dp.
        return (getLayoutType(context) == SCREEN_LAYOUT_WIDE && width < 400) ? (int) (48 * density) : (int) (56 * density);
    }

    public static int getToolbarHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.density;
        return (int) (56 * density);
    }

    public static boolean isWideScreen(Context context) {
        int width = getWidthDp(context);
        return (width >= 400);
    }

    public static int getPanelWidth(Context context) {
        // The panel leaves 56 dp of screen uncovered and is capped at 304 dp. At 720 px and
        // density 3 that is min(720 - 168, 912) = 552 px.
        return Math.min(
            context.getResources().getDisplayMetrics().widthPixels - ViewUtils.dpToPx(context, 56), ViewUtils.dpToPx(context, 304));
    }

    public static boolean isFlagEnabled(Context context) {
        if (cachedFlag == null) {
            // Either source alone turns the flag on. Later changes to the remote config or the
            // beta setting are not picked up once this is cached.
            cachedFlag = RemoteConfig.getInstance(context).useBottomNavigation() || BetaTestPrefs.isBetaTest(context);
        }
        return cachedFlag;
    }

    // Returns the note width for a grid whose items are twice as tall as wide and fit below the bars.
    public static int getGridColumnCountWide(Context context) {
        float density = context.getResources().getDisplayMetrics().density;

        int widthPixel = context.getResources().getDisplayMetrics().widthPixels;
        int heightPixel = context.getResources().getDisplayMetrics().heightPixels;
        
        float widthDp = widthPixel / density;
        
        // The starting count only sets the lower bound. The loop below can raise it until the
        // items fit.
        int count;
        if (widthDp >= 1280) {
            count = 6;
        } else if (widthDp >= 1024) {
            count = 5;
        } else if (widthDp >= 720) {
            count = 4;
        } else {
            count = 3;
        }
        
        int spacing = context.getResources().getDimensionPixelSize(R.dimen.gridlist_spacing);
        int topbarHeight = context.getResources().getDimensionPixelSize(R.dimen.topbar_height);
        int titlebarHeight = context.getResources().getDimensionPixelSize(R.dimen.titlebar_height);
        
        // The count - 1 + 2 gaps are the spaces between columns plus one at each outer edge. At
        // 1080 px (360 dp) with 8 px spacing: (1080 - 32) / 3 = 349 px.
        int noteWidth = ((widthPixel - spacing * (count - 1 + 2)) / count);
        // Each step adds a column, which narrows the items until twice the width fits in the
        // height left below the top bar and title bar. On a short landscape screen this can go
        // well past the starting count.
        while (noteWidth * 2 > heightPixel - topbarHeight - titlebarHeight) {
            count++;
            noteWidth = ((widthPixel - spacing * (count - 1 + 2)) / count);
        }
        
        return noteWidth;
        
    }

    // Returns the note width for a grid of square items that fit below the bars.
    public static int getGridColumnCount(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        
        int widthPixel = context.getResources().getDisplayMetrics().widthPixels;
        int heightPixel = context.getResources().getDisplayMetrics().heightPixels;

        float widthDp = widthPixel / density;
        
        int count;
        if (widthDp >= 1280f) {
            count = 5;
        } else if (widthDp >= 1024) {
            count = 4;
        } else if (widthDp >= 720f) {
            count = 3;
        } else {
            count = 2;
        }
        
        int spacing = context.getResources().getDimensionPixelSize(R.dimen.gridlist_spacing);
        int topbarHeight = context.getResources().getDimensionPixelSize(R.dimen.topbar_height);
        int titlebarHeight = context.getResources().getDimensionPixelSize(R.dimen.titlebar_height);
        
        int noteWidth = ((widthPixel - spacing * (count - 1 + 2)) / count);
        // The same loop as the wide grid, but an item only has to be as tall as it is wide, so
        // fewer extra columns are needed.
        while (noteWidth > heightPixel - topbarHeight - titlebarHeight) {
            count++;
            noteWidth = ((widthPixel - spacing * (count - 1 + 2)) / count);
        }
        
        return noteWidth;
    }

    public static int getListItemHeight(Context context) {
        // Zero doubles as the "not computed" marker, so the first call reads the setting and later
        // calls reuse it.
        if (listItemHeight == 0) {
            computeListItemHeight(context);
        }

        return listItemHeight;
    }


    public static boolean isNonEnglishLocale() {
        Locale locale = Locale.getDefault();
        if (locale == null) {
            return true;
        }

        return !"en".equals(locale.getLanguage());
    }

    public static void resetListItemHeight(Configuration newconfig) {
        // This only clears the cache; the new height is computed on the next getListItemHeight
        // call.
        listItemHeight = 0;
    }

    public static void computeListItemHeight(Context context) {
        final int densityType = NoteSettings.getListItemDensity(context);
        // Setting 2 maps to the small height and 1 to the tiny height. Every other value,
        // including unknown ones, falls back to the normal height.
        if (densityType == 2) {
            listItemHeight = context.getResources().getDimensionPixelSize(R.dimen.small_list_item_height);
        } else if (densityType == 1) {
            listItemHeight = context.getResources().getDimensionPixelSize(R.dimen.tiny_list_item_height);
        } else {
            listItemHeight = context.getResources().getDimensionPixelSize(R.dimen.normal_list_item_height);
        }
    }

    public static int getPhoneColumnCount(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.density;
        int width = (int) (metrics.widthPixels / density);

        // Two columns are used on any device whose smallest width is over 480 dp. A phone held in
        // landscape at 780 dp wide also gets two, unless single column is preferred.
        if (getSmallestWidthDp(context) <= 480) {
            if (ViewUtils.prefersSingleColumn(context)) {
                return 1;
            }
            if (width <= 480) return 1;
        }
        return 2;

    }


}
