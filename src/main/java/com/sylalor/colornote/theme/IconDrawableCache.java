/*
 * Renders raw SVG resources into tinted bitmap icons and keeps the untinted renders in a
 * memory-bounded LRU cache, shared through one static instance. Each icon getter picks a dp size
 * and a colour, often from the current ThemePalette. Most go through createIconDrawable, which
 * converts dp to a square pixel size; getMoreIcon calls loadIconDrawable directly for a non-square
 * icon. loadIconDrawable looks up the render by resource and pixel size, decodes it on a miss, and
 * hands back a fresh mutated copy so the colour filter stays on that copy. refreshDensity clears
 * the cache when the display density changes.
 */
package com.sylalor.colornote.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.StateSet;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ColorNoteApp;
import com.sylalor.colornote.ThemeManager;
import com.sylalor.colornote.ViewUtils;
import com.sylalor.colornote.compat.FeatureCheck;
import com.sylalor.colornote.compat.ThemeUtils;
import com.sylalor.colornote.svg.SvgDecoder;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class IconDrawableCache {
    /**
     * Kept from the first construction and used by every getter for resources, dp conversion and
     * palette lookup.
     */
    Context context;

    // not using thread safe
    private static IconDrawableCache sInstance;

    /**
     * Keyed by resource id and pixel size only, not colour, so one render serves every tint.
     * Cached values stay uncoloured because tinting happens on copies.
     */
    androidx.collection.LruCache<String, BitmapDrawable> iconCache ;
    /**
     * The last density seen, which refreshDensity compares against to decide whether to evict.
     */
    float density;

    IconDrawableCache(Context context) {

        // maxMemory is in bytes, so dividing by 1024 gives kilobytes, and the cache may hold an
        // eighth of that. For example, a 256 MB heap gives 262144 KB and a 32768 KB budget.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;

        iconCache = new androidx.collection.LruCache<String, BitmapDrawable>(cacheSize) {
            @Override
            protected int sizeOf(String key, BitmapDrawable bitmapDrawable) {
                final Bitmap bitmap = bitmapDrawable.getBitmap();
                // Measured in kilobytes, rounded down, to match the budget. For example, a 66x66
                // ARGB_8888 bitmap has 264 row bytes, and 264*66 = 17424 bytes counts as 17. The
                // bitmap is never null here because only decoded bitmaps are stored.
                return bitmap.getRowBytes( ) * bitmap.getHeight() / 1024;
            }
        };

        this.context = context;

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        this.density = dm.density;
    }

    private String cacheKey(int rawResourceId, int width, int height) {
        // Resource 7 at 66x66 pixels gives "7-66x66".
        return rawResourceId + "-" + width + "x" + height;
    }

    /**
     * Only the palette's light flag decides the colour, so every light palette gets the same icon
     * colour.
     */
    private int getIconColor(ThemePalette palette) {
        final int color;
        if (palette.isLightTheme()) {
            color = 0xFF444444;
        } else {
            color = 0xFFBBBBBB;
        }
        return color;
    }
    private BitmapDrawable createIconDrawable(Context context, int rawResourceId, int dpSize, int color) {
        // Resource id 0 yields null instead of a drawable.
        if (rawResourceId == 0) return null;
        int width = ViewUtils.dpToPx(context, dpSize);
        // Width and height are the same pixel count, so icons made through this path are square.
        int height = width;
        return loadIconDrawable(context, rawResourceId, color, width, height);
    }

    private BitmapDrawable loadIconDrawable(Context context, int rawResourceId, int color, int width, int height) {
        String key = cacheKey(rawResourceId, width, height);
        BitmapDrawable original = iconCache.get(key);
        if (original == null) {
            Bitmap bitmap = null;
            try {
                bitmap = SvgDecoder.render(context.getResources(), rawResourceId, width, height);
            } catch (XmlPullParserException | IOException | ArrayIndexOutOfBoundsException e) {
                ReportBuilder b = Reporter.newReport();
                b.once();
                b.critical("SVG ICON DECODE ERROR !!!!");
                b.setThrowable(e);
                b.setParam("rid=" + rawResourceId);
                b.send();
            }
            // A drawable with a null bitmap is still returned, so callers get a non-null result.
            // It is not cached, so the next request for that key tries the decode again.
            original = new BitmapDrawable(context.getResources(), bitmap);
            if (bitmap != null) {
                iconCache.put(key, original);
            }
        }
        // newDrawable gives a separate drawable over the cached bitmap. mutate detaches its state
        // so the colour filter below does not reach the cached original or other copies.
        BitmapDrawable iconDrawable = (BitmapDrawable) original.getConstantState().newDrawable();
        iconDrawable.mutate();
        // Tinting applies only to ALPHA_8 bitmaps, where SRC_IN paints the colour wherever the
        // mask has coverage. Bitmaps in other configs, and null ones, come back untinted.
        if (iconDrawable.getBitmap() != null && Bitmap.Config.ALPHA_8 == iconDrawable.getBitmap().getConfig()) {
            iconDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        return iconDrawable;
    }


    /**
     * Builds the shared instance from the application context on first use. Later calls return
     * whatever instance exists, including one built by getInstance.
     */
    @Deprecated
    public static IconDrawableCache getDefaultInstance() {
        if (sInstance == null) {
            Context context = ColorNoteApp.getInstance().getAppContext();
            sInstance = new IconDrawableCache(context);
        }
        return sInstance;
    }

    /**
     * The context argument is used only when no instance exists yet; after that it is ignored.
     */
    public static IconDrawableCache getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new IconDrawableCache(context);
        }
        return sInstance;
    }

    public Drawable getSmallIcon(int rid, int color) {
        return createIconDrawable(context, rid, 18, color);
    }
    public Drawable getMediumIcon(int rid, int color) {
        return createIconDrawable(context, rid, 22, color);
    }
    /**
     * Trace: with the system action-bar style on API 22, the 21+ branch leaves color at its
     * default and sets lightColor to the same value, at 22 dp. Without that style the icon is 28
     * dp on every API level. The palette's light flag then picks lightColor or color.
     */
    public Drawable getActionIcon(int rid) {
        // icon color and size depend on the action bar style and the platform version
        int color = 0xFF042733;
        int lightColor = 0xFF646464;
        int dpSize = 22;
        if (FeatureCheck.isSystemActionBarStyle()) {
            if (Build.VERSION.SDK_INT >= 24) {
                color = 0xFF656565;
                lightColor = 0xFF656565;
            } else if (Build.VERSION.SDK_INT >= 23) {
                color = 0xFF646464;
            }
            else if (Build.VERSION.SDK_INT >= 21) {
                lightColor = 0xFF042733;
            } else {
                color = 0xFFE7E7E7;
                lightColor = 0xFF636363;
                dpSize = 28;
            }
        } else {
            color = 0xFFFFFFFF;
            lightColor = 0xFF1F1F1F;
            dpSize = 28;
        }

        ThemePalette palette = ThemeManager.getPalette(context);

        if (palette.isLightTheme()) {
            return createIconDrawable(context, rid, dpSize, lightColor);
        } else {
            return createIconDrawable(context, rid, dpSize, color);
        }
    }
    public Drawable getSmallThemedIcon(int rawResourceId) {
        ThemePalette palette = ThemeManager.getPalette(context);
        return createIconDrawable(context, rawResourceId, 18, getIconColor(palette));
    }



    public Drawable getSmallIconWithColor(int rid, int color) {
        return createIconDrawable(context, rid, 18, color);
    }
    public Drawable getLargeIcon(int rawResourceId) {
        ThemePalette palette = ThemeManager.getPalette(context);
        // The tint comes from text-primary slot 8 of the current palette.
        return createIconDrawable(context, rawResourceId, 30,  palette.getPlaceholderColor());
    }
    public Drawable getLargeGrayIcon(int rawResourceId) {
        return createIconDrawable(context, rawResourceId, 30,  0xFF444444);
    }
    public Drawable getCheckCircleIcon() {
        return createIconDrawable(context, R.raw.ic_check_circle, 56, 0xFFFFFFFF);
    }
    public Drawable getNextCircleIcon() {
        return createIconDrawable(context, R.raw.ic_circle_next, 56, 0xFFFFFFFF);
    }
    public Drawable getMediumThemedIcon(int rawResourceId) {
        ThemePalette palette = ThemeManager.getPalette(context);
        return createIconDrawable(context, rawResourceId, 22, getIconColor(palette));
    }

    /**
     * Keys hold pixel sizes derived from dp at the old density, so after a change those renders
     * are dropped instead of waiting to age out. Nothing happens where ThemeUtils reports no
     * density change support.
     */
    public void refreshDensity() {
        if (!ThemeUtils.supportsDensityChange()) {
            return;
        }

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float density = dm.density;
        if (this.density != density) {
            iconCache.evictAll();
            this.density = density;
        }
    }

    public Drawable getTitleIcon(int rawResourceId) {
        ThemePalette palette = ThemeManager.getPalette(context);
        // Uses text-primary slot 11.
        return createIconDrawable(context, rawResourceId, 28,  palette.getTextPrimaryColor(11));
    }

    public Drawable getLargeThemedIcon(int rawResourceId) {
        ThemePalette palette = ThemeManager.getPalette(context);
        return createIconDrawable(context, rawResourceId, 30, getIconColor(palette));
    }

    public Drawable getLargeIconWithColor(int rawResourceId, int color) {
        return createIconDrawable(context, rawResourceId, 30,  color);
    }

    public Drawable getIconWithAlpha(int rawResourceId, boolean alpha) {
        ThemePalette palette = ThemeManager.getPalette(context);
        // With alpha true, 0x99 and the themed icon colour go to ViewUtils.withAlpha; either way
        // the size is 32 dp.
        int color = alpha ?  ViewUtils.withAlpha(0x99, getIconColor(palette)) : getIconColor(palette);
        return createIconDrawable(context, rawResourceId, 32, color );
    }

    public Drawable getDisabledIcon(int rawResourceId) {
        // Before Lollipop the disabled and enabled variants use the same colour, 0xFF888888.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return createIconDrawable(context, rawResourceId, 30, 0xFFBBBBBB);
        } else {
            return createIconDrawable(context, rawResourceId, 30, 0xFF888888);
        }
    }

    public Drawable getEnabledIcon(int rawResourceId) {
        ThemePalette palette = ThemeManager.getPalette(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return createIconDrawable(context, rawResourceId, 30, getIconColor(palette));
        } else {
            return createIconDrawable(context, rawResourceId, 30, 0xFF888888);
        }
    }
    public Drawable getGrayIcon(int rid) {
        return createIconDrawable(context, rid, 30, 0xFF444444);
    }

    public Drawable getDividerIcon(int rawResourceId) {
        ThemePalette palette = ThemeManager.getPalette(context);
        // Index 6 is the last of the seven alpha-table entries.
        return createIconDrawable(context, rawResourceId, 28, palette.getAlphaColor(6));
    }

    public Drawable getThemedIcon(int rawResourceId, int backgroundColor) {
        ThemePalette palette = ThemeManager.getPalette(context);
        // getDisplayColor reads the palette's status table, so backgroundColor must be a note
        // index from 0 to 9.
        return createIconDrawable(context, rawResourceId, 30, palette.getDisplayColor(backgroundColor));
    }

    public Drawable getSmallIconTinted(int rid, int color) {
        return createIconDrawable(context, rid, 18, color);
    }

    public Drawable getLargeNoteIcon(int rid) {
        ThemePalette palette = ThemeManager.getPalette(context);
        return createIconDrawable(context, rid, 30,  getIconColor(palette));
    }

    public Drawable getSmallNoteIcon(int rid) {
        ThemePalette palette = ThemeManager.getPalette(context);
        return createIconDrawable(context, rid, 18,  getIconColor(palette));
    }


    public Drawable getMediumNoteIcon(int rid) {
        ThemePalette palette = ThemeManager.getPalette(context);
        return createIconDrawable(context, rid, 26,  getIconColor(palette));
    }

    public Drawable getMoreIcon() {
        ThemePalette palette = ThemeManager.getPalette(context);

        // This icon is narrow rather than square, so it bypasses createIconDrawable and passes
        // separate width and height to loadIconDrawable.
        int iconWidth = ViewUtils.dpToPx(context, 6);
        int iconHeight = ViewUtils.dpToPx(context, 24);

        if (ThemeUtils.supportsPressedState()) {
            StateListDrawable selectable = new StateListDrawable();
            // Both states use the same resource and size, so they share one cached render and
            // differ only in tint.
            Drawable drawable = loadIconDrawable(context, R.raw.ic_more_vert_narrow, getIconColor(palette), iconWidth, iconHeight);
            // Pressed must be added before the wildcard, because StateListDrawable uses the first
            // matching entry and WILD_CARD matches every state.
            selectable.addState(new int[]{android.R.attr.state_pressed}, drawable);

            drawable = loadIconDrawable(context, R.raw.ic_more_vert_narrow, ViewUtils.withAlpha(0x99, getIconColor(palette)), iconWidth, iconHeight);
            selectable.addState(StateSet.WILD_CARD, drawable);

            return selectable;
        }  else {
            return loadIconDrawable(context, R.raw.ic_more_vert_narrow, ViewUtils.withAlpha(0x99, getIconColor(palette)), iconWidth, iconHeight);
        }
    }


    public Drawable getToolbarIcon(int rid) {
        ThemePalette palette = ThemeManager.getPalette(context);
        return createIconDrawable(context, rid, 30,  getIconColor(palette));
    }

    public Drawable getSubtitleIcon(int rawResourceId) {
        ThemePalette palette = ThemeManager.getPalette(context);
        // Uses text-primary slot 22.
        return createIconDrawable(context, rawResourceId, 28,  palette.getTextPrimaryColor(22));
    }


    public Drawable getSearchIcon(int rawResourceId) {
        ThemePalette palette = ThemeManager.getPalette(context);
        return createIconDrawable(context, rawResourceId, 30,  getIconColor(palette));
    }

    public Drawable getDisabledGrayIcon(int rid) {
        ThemePalette palette = ThemeManager.getPalette(context);
        return createIconDrawable(context, rid, 30, 0xFF888888);
    }
    public Drawable getPlainIcon(int rid) {
        ThemePalette palette = ThemeManager.getPalette(context);
        return createIconDrawable(context, rid, 30,  getIconColor(palette));
    }
}
