/*
 * Describes one menu entry: id, title resource, optional key, visibility, enabled state, and an
 * icon given either as a resource id or as a ready Drawable. The type records which menu the entry
 * belongs to and picks the icon variant in reloadIcon. The apply and bind methods copy the icon to
 * an ImageView, MenuItem or button. They prefer the Drawable when one was set and fall back to the
 * resource id otherwise.
 */
package com.sylalor.colornote.menu;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.sylalor.colornote.ViewUtils;
import com.sylalor.colornote.theme.IconDrawableCache;
import com.sylalor.colornote.view.MyImageButton;

public class MenuItemData {
    public enum ItemType {
        TOOLBAR,
        OPTION_MENU,
        POPUP_MENU
    }

    ItemType type;
    int id;
    boolean hasIconRes;
    int iconRes;
    boolean hasDrawable;
    Drawable icon;
    int titleRes;
    boolean visible;
    boolean enabled;
    String key;

    /**
     * Starts with iconRes 0, then setIcon sets both flags, so even a null drawable counts as
     * present.
     */
    public MenuItemData(int id, Drawable drawable, int titleRes, ItemType type) {
        this(id, 0, titleRes, null, type);
        setIcon(drawable);
    }

    public MenuItemData(int id, int iconRes, int titleRes, String key, ItemType itemType) {
        this.type = itemType;
        this.id = id;
        this.iconRes = iconRes;
        this.titleRes = titleRes;
        this.key = key;
        // An iconRes of 0 is treated as no resource.
        if (iconRes == 0) {
            hasIconRes = false;
        } else {
            hasIconRes = true;
        }
        hasDrawable = false;
        // New items start visible and enabled.
        visible = true;
        enabled = true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Drawable getIcon() {
        return icon;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public boolean hasIconRes() {
        return hasIconRes;
    }

    /**
     * Also sets hasIconRes, so hasIconRes is true after any setIcon call even though iconRes is
     * unchanged.
     */
    public void setIcon(Drawable d) {
        this.icon = d;
        hasDrawable = true;
        hasIconRes = true;
    }

    /**
     * The type picks the variant from the default cache: large for toolbar, plain for popup, and
     * disabled gray for option items. The iconRes argument is used only for the lookup and is not
     * stored.
     */
    public void reloadIcon(int iconRes) {
        Drawable icon;
        switch (type) {
            case TOOLBAR:
                icon = IconDrawableCache.getDefaultInstance().getLargeIcon(iconRes);
                break;
            case POPUP_MENU:
                icon = IconDrawableCache.getDefaultInstance().getPlainIcon(iconRes);
                break;
            case OPTION_MENU:
                icon = IconDrawableCache.getDefaultInstance().getDisabledGrayIcon(iconRes);
                break;
            default:
                icon = null;
                break;
        }
        setIcon(icon);
    }

    public int getTitleRes() {
        return titleRes;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean hasDrawable() {
        return hasDrawable;
    }

    /**
     * Only resource-loaded bitmaps are rescaled: a BitmapDrawable is replaced by a 36dp square
     * copy, for example 108 px at density 3.0. Set Drawables and other drawable kinds are left as
     * they are.
     */
    public void applyIconTo(ImageView imageView) {
        if (hasDrawable()) {
            imageView.setImageDrawable(getIcon());
        } else {
            ViewUtils.setImageResource(imageView.getResources(), imageView, getIconRes());
            if (imageView.getDrawable() instanceof BitmapDrawable) {
                float density = imageView.getResources().getDisplayMetrics().density;
                BitmapDrawable draw = (BitmapDrawable) imageView.getDrawable();
                Bitmap src = draw.getBitmap();
                Bitmap resized = Bitmap.createScaledBitmap(src, (int) (36 * density),
                    (int) (36 * density), true);

                imageView.setImageDrawable(new BitmapDrawable(imageView.getResources(), resized));
            }
        }
    }

    /**
     * Same as applyIconTo but without rescaling.
     */
    public void applyToView(ImageView imageView) {
        if (hasDrawable()) {
            imageView.setImageDrawable(getIcon());
        } else {
            ViewUtils.setImageResource(imageView.getResources(), imageView, getIconRes());
        }
    }

    public void applyToMenuItem(MenuItem item) {
        if (hasDrawable()) {
            item.setIcon(getIcon());
        } else {
            item.setIcon(getIconRes());
        }
    }

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Layout is blocked while the icon changes and released before the title is set.
     */
    public void bindButton(MyImageButton imageButton) {
        imageButton.setVisibility(View.VISIBLE);
        imageButton.setBlockLayout(true);
        applyIconTo(imageButton);
        imageButton.setBlockLayout(false);
        imageButton.setTitle(getTitleRes());
    }
}
