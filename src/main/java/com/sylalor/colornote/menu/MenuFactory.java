/*
 * Static builders for the app's popup menus: add-new, checklist functions, sort, theme, note type
 * and view. Each one creates a PopupMenuBuilder with a localized title and the given handler, then
 * adds items in display order. The handler later receives each item's id. Most builders use
 * addItemWithIcon, which loads a plain icon at build time, while the theme menu uses addItem with
 * a drawable resource and a key.
 */
package com.sylalor.colornote.menu;

import android.content.Context;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.activity2.BaseListFragment;

public class MenuFactory {

    public static PopupMenuBuilder createAddMenu(Context context,
            boolean includeFolder, MenuActionHandler listener, String title) {
        PopupMenuBuilder m;
        // A null title falls back to the menu_add string.
        if (title == null) {
            m = new PopupMenuBuilder(context, context.getString(R.string.menu_add), listener);
        } else {
            m = new PopupMenuBuilder(context, title, listener);
        }

        // These ids match the text and checklist ids used in createNoteTypeMenu.
        m.addItemWithIcon(0, R.raw.ic_text_note, R.string.text);
        m.addItemWithIcon(16, R.raw.ic_check_note, R.string.checklist);

        if (includeFolder) {
            m.addItemWithIcon(4096, R.raw.ic_folder, R.string.menu_folder);
        }
        // The tag stays with the builder, and showPopup passes it on to MenuPopup.
        m.setTag("ADD_NEW_SUBMENU");
        return m;
    }


    public static PopupMenuBuilder createListMenu(Context context, MenuActionHandler listener) {
        final PopupMenuBuilder m = new PopupMenuBuilder(
                context, context.getString(R.string.menu_list_function), listener);
        m.addItemWithIcon(R.id.sort_by_status, R.raw.ic_sort, R.string.menu_sort_by_status);
        m.addItemWithIcon(R.id.sort_alphabetically,
                R.raw.ic_sort_by_alpha, R.string.menu_sort_alphabetically);
        m.addItemWithIcon(R.id.check_all, R.raw.ic_check_all, R.string.menu_check_all);
        m.addItemWithIcon(R.id.uncheck_all, R.raw.ic_uncheck, R.string.menu_uncheck_all);
        m.addItemWithIcon(R.id.remove_checked, R.raw.ic_close_x, R.string.menu_remove_checked);
        return m;
    }

    public static PopupMenuBuilder createSortMenuForModel(
            BaseListFragment fragment, MenuActionHandler listener) {
        // Reads the fragment's current sort order so that buildSortMenu can vary the entries.
        int sortType = fragment.getSortOrder();
        return buildSortMenu(fragment.getHostContext(), sortType, listener);
    }

    static PopupMenuBuilder buildSortMenu(
            Context context, int sortType, MenuActionHandler listener) {
        final PopupMenuBuilder m = new PopupMenuBuilder(
                context, context.getString(R.string.menu_sort), listener);

        // sortType 3 replaces the modified-time entry with a deleted-time entry of id 6, and every
        // other type keeps id 1. For example, sortType 1 yields ids 1, 5, 2, 3, 4, and sortType 3
        // yields 6, 5, 2, 3.
        if (sortType != 3) {
            m.addItemWithIcon(
                    1, R.raw.ic_access_time, R.string.sort_by_modified);
        } else {
            m.addItemWithIcon(
                    6, R.raw.ic_access_time, R.string.sort_by_deleted);
        }
        m.addItemWithIcon(5,
                R.raw.ic_created_time, R.string.sort_by_created);
        m.addItemWithIcon(2,
                R.raw.ic_sort_by_alpha, R.string.sort_alphabetically);
        m.addItemWithIcon(3,
                R.raw.ic_sort_by_color, R.string.sort_by_color);
        // Only sortType 1 adds the reminder entry, and only sortType 4 adds the calendar entry.
        if (sortType == 1) {
            m.addItemWithIcon(4,
                    R.raw.ic_notifications, R.string.sort_by_reminder);
        } else if (sortType == 4) {
            m.addItemWithIcon(7,
                    R.raw.ic_event_note, R.string.sort_by_calendar);
        }
        return m;
    }

    public static PopupMenuBuilder createThemeMenu(
            Context context, MenuActionHandler listener) {
        PopupMenuBuilder m = new PopupMenuBuilder(context, context.getString(R.string.theme), listener);
        // All theme items share id 0, so handlers must tell them apart by key.
        m.addItem(0, R.drawable.icon_theme_default, R.string.theme_default, "COLORTABLE/DEFAULT");
        m.addItem(0, R.drawable.icon_theme_soft, R.string.theme_soft, "COLORTABLE/SOFT");
        m.addItem(0, R.drawable.icon_theme_dark, R.string.theme_dark, "COLORTABLE/DARK");
        return m;
    }

    public static PopupMenuBuilder createNoteTypeMenu(Context context, MenuActionHandler callback) {
        PopupMenuBuilder m = new PopupMenuBuilder(context, context.getString(R.string.menu_note_type), callback);
        // -1 is the all-notes entry, while 0 and 16 match the text and checklist ids of
        // createAddMenu.
        m.addItemWithIcon(-1, R.raw.ic_all_note, R.string.all_notes);
        m.addItemWithIcon(0, R.raw.ic_text_note, R.string.text);
        m.addItemWithIcon(16, R.raw.ic_check_note, R.string.checklist);
        return m;
    }

    public static PopupMenuBuilder createViewMenu(Context context, MenuActionHandler callback) {
        PopupMenuBuilder m = new PopupMenuBuilder(context, context.getString(R.string.menu_view), callback);
        // Items are listed as ids 1, 3, 2, 4, so display order differs from id order.
        m.addItemWithIcon(1, R.raw.ic_view_list, R.string.view_list);
        m.addItemWithIcon(3, R.raw.ic_view_detail, R.string.view_detail);
        m.addItemWithIcon(2, R.raw.ic_view_grid, R.string.view_grid);
        m.addItemWithIcon(4, R.raw.ic_view_large_grid, R.string.view_large_grid);
        return m;
    }

}
