/*
 * Shows the notes of one category in ScreenGridList or, when made by newCalendar, a month calendar
 * of reminders instead. onCreateView picks the mode from the arguments, and the other methods tell
 * the modes apart by which of gridList or calendar is set. The shared CalendarState holds the
 * category, sort, display mode and colour filter that ScreenGridList queries with, and the loader
 * started in onActivityCreated fills the grid from it. Colour panels register here and are
 * refreshed when the filter changes. Selected notes are handled through a bottom menu whose
 * actions call NoteActions, and archive, unarchive and colour changes reload the list through
 * operationCallback.
 */
package com.sylalor.colornote.activity2;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentActivity;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.view.ScreenCalendar;
import com.sylalor.colornote.data.ColorNames;
import com.sylalor.colornote.data.NoteColumns;
import com.sylalor.colornote.data.NoteIntents;
import com.sylalor.colornote.data.NoteSettings;
import com.sylalor.colornote.dialog.ColorSelectorDialog;
import com.sylalor.colornote.dialog.DialogFactory;
import com.sylalor.colornote.dialog.MonthDayDialog;
import com.sylalor.colornote.dialog.PasswordDialog;
import com.sylalor.colornote.menu.MenuActionHandler;
import com.sylalor.colornote.menu.MenuBarController;
import com.sylalor.colornote.menu.MenuFactory;
import com.sylalor.colornote.noteops.NoteActions;
import com.sylalor.colornote.noteops.NoteOperationTask;
import com.sylalor.colornote.view.BottomMenu;
import com.sylalor.colornote.view.ColorPicker;
import com.sylalor.colornote.view.DebouncedClickListener;
import com.sylalor.colornote.view.DebouncedItemClickListener;
import com.sylalor.colornote.view.NoteEditorHost;
import com.sylalor.colornote.view.ScreenGridList;
import com.sylalor.colornote.view.TitleBarViews;
import com.sylalor.colornote.util.CalendarUtils;
import com.sylalor.colornote.tutorial.TutorialHelper;
import com.sylalor.colornote.tutorial.TutorialManager;
import com.sylalor.colornote.tutorial.TutorialManager.TutorialStep;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The notes list of Main: ScreenGridList over the provider in one of four display modes, with the
 * colour filter, sort and view options, colour names, and actions on the selected notes.
 * Its argument "category" tells the notes (0) from the archive.
 */
public class NoteActivity extends BaseListFragment implements MonthDayDialog.DayActionListener {

    /** The list's query and what it loaded; ScreenGridList reads and writes it. */
    public static class CalendarState {
        public int folderId;
        public int sortKey;
        public int filterType;
        public int category;
        public int filterMode;
        public int displayMode;
        public int viewMode;
        public int pageSize;
        public Cursor cursor;
    }

    /** A colour panel that shows the current filter and names. */
    public interface ColorPickerListener {
        void refresh();
    }

    /** What the colour panels show: the names' category and the colour filtered on. */
    public static class ColorState {
        public int color;
        public int index;
    }

    /** Category of the archived notes: their space (0x10, "archived" in sync). */
    public static final int CATEGORY_ARCHIVE = 16;

    /**
     * Bound in both modes; its button opens the options in the list and changes the month in the
     * calendar.
     */
    private final TitleBarViews titleBar = new TitleBarViews();
    private final CalendarState state = new CalendarState();
    /**
     * Panels to refresh when the colour filter changes; registerOptionsPanel keeps each panel in
     * it once.
     */
    private final ArrayList<ColorPickerListener> colorPickers = new ArrayList<>();
    /**
     * Stays null in calendar mode, which never inflates the grid.
     */
    private ScreenGridList gridList;
    /**
     * Sort labels keyed by sort id, built in onCreateView; null before that and in calendar mode.
     */
    private SparseArray<String> sortNames;

    /** The month calendar of reminders, Main's calendar tab. */
    public static NoteActivity newCalendar() {
        // Same arguments as a notes list of category 0, plus the "calendar" flag that onCreateView
        // checks first.
        NoteActivity f = newInstance(0);
        f.getArguments().putBoolean("calendar", true);
        return f;
    }

    /**
     * Set only in calendar mode; onActivityCreated tests it to skip the list loader.
     */
    private ScreenCalendar calendar;

    public static NoteActivity newInstance(int category) {
        NoteActivity f = new NoteActivity();
        Bundle args = new Bundle();
        args.putInt("category", category);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment with no arguments, or without the flag, becomes the notes list.
        if (getArguments() != null && getArguments().getBoolean("calendar")) {
            return createCalendarView(inflater, container);
        }
        View root = inflater.inflate(R.layout.fragment_notes, container, false);
        Context context = getActivity();
        // Keys without an entry, such as 6, give null from get.
        sortNames = new SparseArray<>();
        sortNames.put(1, getString(R.string.sort_by_modified));
        sortNames.put(2, getString(R.string.sort_alphabetically));
        sortNames.put(3, getString(R.string.sort_by_color));
        sortNames.put(4, getString(R.string.sort_by_reminder));
        sortNames.put(5, getString(R.string.sort_by_created));
        sortNames.put(7, getString(R.string.sort_by_calendar));

        // Missing arguments mean the main list, category 0; the sort is then read per category, so
        // notes and archive each keep their own sort.
        state.category = getArguments() == null ? 0 : getArguments().getInt("category");
        state.sortKey = NoteSettings.getSortKey(context, state.category);
        state.displayMode = NoteSettings.getDisplayMode(context);
        state.filterType = -1;

        titleBar.bindViews(root, this);
        titleBar.setButtonClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                showOptions();
            }
        });

        gridList = (ScreenGridList) root.findViewById(R.id.grid_list);
        // gridList gets this same state object, so the sort, display mode and filter it changes
        // are seen here without copying.
        gridList.initialize(this, false, state);
        gridList.setListener(new DebouncedItemClickListener() {
            @Override
            public void onDebouncedItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row ids are note ids; the add-new header has none.
                if (id > 0) {
                    openNote(id, "LIST");
                } else {
                    addNote();
                }
            }
        });
        gridList.setMultiChoiceModeListener(getMultiChoiceListener());
        // The empty view also adds a note, so an empty list still offers a way to make one.
        gridList.setEmptyClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                addNote();
            }
        });
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Calendar mode has no gridList to load into: it reloads its own month and starts no
        // loader.
        if (calendar != null) {
            calendar.reload();
            return;
        }
        // gridList serves as the loader's callbacks, so it builds the query from the shared state
        // and receives the cursor.
        getLoaderManager().initLoader(1, null, gridList);
    }

    @Override
    public void onResume() {
        super.onResume();
        notifyMainTabs(true, R.raw.ic_mode_edit, R.string.menu_add_note);
        // The null check keeps the tutorial out of calendar mode, and the category check keeps it
        // out of the archive.
        if (gridList != null && state.category == 0) {
            showTutorialSteps();
        }
    }

    /** The tutorial's steps back in the notes list, after a note was made or changed. */
    private void showTutorialSteps() {
        // Each call acts only if its step is the tutorial's current one, so at most the matching
        // step of these three shows.
        TutorialHelper.showStepIfCurrent(getActivity(), TutorialStep.STEP6_ADD_NEW_BUTTON,
                getActivity().findViewById(R.id.fab), new Runnable() {
                    @Override
                    public void run() {
                        addNote();
                    }
                });
        // Step 16 points at no view; when it runs, step 17 points at the list as it is then and
        // opens the checklist it finds.
        TutorialHelper.showStepIfCurrent(getActivity(), TutorialStep.STEP16_CHECKLIST_COMPLETE, null,
                new Runnable() {
                    @Override
                    public void run() {
                        final AbsListView list = gridList.getCurrentView();
                        TutorialHelper.showStepIfCurrent(getActivity(),
                                TutorialStep.STEP17_OPEN_CHECKLIST, list, new Runnable() {
                                    @Override
                                    public void run() {
                                        // The checklist is the first row of type 16.
                                        for (int i = 0; i < list.getCount(); i++) {
                                            // Each row is a cursor moved to position i; if no row
                                            // has type 16, the loop ends and nothing opens.
                                            Cursor c = (Cursor) list.getItemAtPosition(i);
                                            if (c.getInt(c.getColumnIndexOrThrow("type")) == 16) {
                                                openNote(list.getItemIdAtPosition(i), "LIST");
                                                return;
                                            }
                                        }
                                    }
                                });
                    }
                });
        TutorialHelper.showStepIfCurrent(getActivity(), TutorialStep.STEP27_TUTORIAL_FINISHED, null,
                new Runnable() {
                    @Override
                    public void run() {
                        // The last step marks the whole tutorial as done.
                        TutorialManager.getInstance().complete();
                    }
                });
    }

    void openNote(long id, String from) {
        // The from tag, LIST or CALENDAR, tells the editor where the note was opened from.
        startActivity(NoteIntents.viewNoteIntent(getActivity(),
                NoteColumns.NoteColumnsKeys.CONTENT_URI, id, from));
    }

    /** Asks the type of the new note (text 0, checklist 16), then opens it in the editor. */
    void addNote() {
        MenuFactory.createAddMenu(getActivity(), false, new MenuActionHandler() {
            @Override
            public boolean onMenuAction(int type, String key, MenuOrigin origin) {
                // The new note goes in folder 0, with the type chosen in the add menu and the
                // user's default colour.
                startActivity(NoteIntents.createNoteWithFolderIntent(getActivity(),
                        NoteColumns.NoteColumnsKeys.CONTENT_URI, 0, type,
                        NoteSettings.getDefaultColor(getActivity())));
                return true;
            }
        }, null).createDialogFragment(getActivity()).show(getFragmentManager(), "dialog");
    }

    void showOptions() {
        // The dialog gets the current folder, sort and display mode, so it opens on the list's
        // present state.
        DialogFactory.newColorSort(this, state.folderId, state.sortKey, state.displayMode)
                .show(getFragmentManager(), "dialog");
    }

    @Override
    public int getListType() {
        return 1;
    }

    @Override
    AbsListView getAbsListView() {
        return gridList.getCurrentView();
    }

    public boolean isAlive() {
        return isAdded();
    }

    public TitleBarViews getTitleBar() {
        return titleBar;
    }

    /**
     * 0: the plain list. Style 1 would add a header row that adds a note; Main's FAB does that
     * here.
     */
    public int getListStyle() {
        return 0;
    }

    public SparseArray<String> getSortNames() {
        return sortNames;
    }

    public void onNotesLoaded() {
        gridList.showStatusBar();
    }

    /**
     * Any change reloads the whole list; the value of what is not used.
     */
    public void notifyChange(int what) {
        gridList.reload(false);
    }

    public FragmentActivity getFragmentActivity() {
        return getActivity();
    }

    /**
     * color carries the list's category and index its folderId, the colour currently filtered on.
     */
    public ColorState getColorState() {
        ColorState s = new ColorState();
        s.color = state.category;
        s.index = state.folderId;
        return s;
    }

    public void registerColorPicker(ColorPicker picker) {
        // No duplicate check is made here; registerOptionsPanel is the path that prevents
        // duplicates.
        colorPickers.add(picker);
    }

    public void unregisterColorPicker(ColorPicker picker) {
        colorPickers.remove(picker);
    }

    /**
     * The options dialog's colour page registers its panel when it is made, and the dialog asks
     * again on start, when the page may not be made yet: each panel is registered once.
     */
    public void registerOptionsPanel(ColorPicker panel) {
        // A null panel is ignored; contains compares with equals, so a panel given twice is kept
        // once.
        if (panel != null && !colorPickers.contains(panel)) {
            registerColorPicker(panel);
        }
    }

    public void unregisterOptionsPanel(ColorPicker panel) {
        // ArrayList.remove drops only the first occurrence, which is enough because
        // registerOptionsPanel adds each panel once.
        unregisterColorPicker(panel);
    }

    /** A colour picked in a panel filters the list on it; 0 shows all colours. */
    public void onColorSelected(int color, String from) {
        gridList.setFolderId(color);
        // The loop walks a copy, so a panel that registers or unregisters while refreshing does
        // not break the iteration.
        for (ColorPickerListener l : new ArrayList<>(colorPickers)) {
            l.refresh();
        }
    }

    /** A long press on a colour opens the colour names for renaming. */
    public void onColorLongPressed(int category, int color) {
        // category and color are not passed on; the colour menu receives only this fragment.
        DialogFactory.newColorMenu(this).show(getFragmentManager(), "dialog");
    }

    public MenuActionHandler getMenuActionHandler(String from) {
        return new MenuActionHandler() {
            @Override
            public boolean onMenuAction(int id, String key, MenuOrigin origin) {
                // The sort menu's item id is passed straight on as the sort key.
                gridList.setSortKey(id, true);
                return true;
            }
        };
    }

    public MenuActionHandler getMenuActionHandlerForView(String from) {
        return new MenuActionHandler() {
            @Override
            public boolean onMenuAction(int id, String key, MenuOrigin origin) {
                // Likewise, the view menu's item id is passed straight on as the display mode.
                gridList.setDisplayMode(id);
                return true;
            }
        };
    }

    @Override
    public void onMenuBuilt(MenuBarController controller) {
        controller.setMenuListener(NoteEditorHost.ToolbarMode.MENU);
        // Any nonzero category, CATEGORY_ARCHIVE among them, gets the archive title.
        controller.setTitle(getString(state.category == 0 ? R.string.colornote : R.string.note_archive));
        controller.addToolbarItem(R.id.sort, R.raw.ic_sort, R.string.menu_sort);
    }

    @Override
    public void onMenuShown(MenuBarController controller) {
    }

    @Override
    public void onMenuHidden(MenuBarController controller) {
    }

    @Override
    public boolean onMenuAction(int id, String key, MenuActionHandler.MenuOrigin origin) {
        // The toolbar's sort item opens the same options as the title bar button; any other id is
        // left to the caller.
        if (id == R.id.sort) {
            showOptions();
            return true;
        }
        return false;
    }

    @Override
    public void onEmptyStateChanged() {
        addNote();
    }

    @Override
    protected BottomMenu createBottomMenu() {
        // Needs the fragment's view to exist; getView is null before onCreateView and after the
        // view is destroyed.
        return new BottomMenu(getActivity(), getView().findViewById(R.id.bottom_menu_layout));
    }

    @Override
    protected boolean onCreateBottomMenu(BottomMenu menu) {
        menu.setActionListener(bottomMenuCallback);
        // The archive offers unarchive in place of archive; the other actions are the same in both
        // lists.
        if (state.category == CATEGORY_ARCHIVE) {
            menu.addMenuItem(R.id.bottom_menu_unarchive, R.string.menu_unarchive, R.raw.ic_archive_box);
        } else {
            menu.addMenuItem(R.id.bottom_menu_archive, R.string.note_archive, R.raw.ic_archive_box);
        }
        menu.addMenuItem(R.id.bottom_menu_color, R.string.menu_color, R.raw.ic_color);
        menu.addMenuItem(R.id.bottom_menu_delete, R.string.menu_delete, R.raw.ic_delete);
        menu.addMoreButton();
        // The popup items follow the more button, numbered 0 to 4 by their second argument.
        menu.addPopupMenuItem(R.id.bottom_menu_share, 0, R.string.menu_share, R.raw.ic_note);
        menu.addPopupMenuItem(R.id.bottom_menu_lock, 1, R.string.menu_lock, R.raw.ic_lock);
        menu.addPopupMenuItem(R.id.bottom_menu_unlock, 2, R.string.menu_unlock, R.raw.ic_lock);
        menu.addPopupMenuItem(R.id.bottom_menu_reminder, 3, R.string.menu_reminder, R.raw.ic_notifications);
        menu.addPopupMenuItem(R.id.bottom_menu_clear_reminder, 4, R.string.menu_clear_reminder,
                R.raw.ic_close_x);
        return true;
    }

    /** The actions that take one note are offered while one note is selected. */
    @Override
    protected boolean onPrepareBottomMenu(BottomMenu menu) {
        // With none or several notes selected, share, lock, reminder and clear reminder are
        // disabled; archive, colour, delete and unlock stay enabled.
        boolean one = gridList.getCurrentView().getCheckedItemCount() == 1;
        menu.setItemEnabled(R.id.bottom_menu_share, one);
        menu.setItemEnabled(R.id.bottom_menu_lock, one);
        menu.setItemEnabled(R.id.bottom_menu_reminder, one);
        menu.setItemEnabled(R.id.bottom_menu_clear_reminder, one);
        return true;
    }

    /** Locks the note; the first lock asks the password that locked notes open with. */
    private void lockNote(final List<Uri> uris) {
        // With a password already stored, the notes are locked at once without asking.
        if (ColorNames.hasPassword(getActivity())) {
            NoteActions.lockNotes(getActivity(), this, uris);
            return;
        }
        DialogFactory.newPasswordSetup(new PasswordDialog.PasswordChecker() {
            @Override
            public boolean check(String password) {
                // An empty password is refused, and nothing is stored or locked.
                if (password.isEmpty()) {
                    return false;
                }
                // The password is saved before locking, so the locked notes can be opened with it.
                ColorNames.setPassword(getAppContext(), password);
                NoteActions.lockNotes(getAppContext(), NoteActivity.this, uris);
                return true;
            }
        }, null).show(getFragmentManager(), "dialog");
    }

    /**
     * Every finished operation reloads the list, whatever its outcome or error code.
     */
    private final NoteOperationTask.Callback operationCallback = new NoteOperationTask.Callback() {
        @Override
        public void onStart() {
        }

        @Override
        public void onResult(NoteOperationTask.Outcome outcome, NoteOperationTask.ErrorCode errorCode) {
            gridList.reload(false);
        }
    };

    private final BottomMenu.OnMenuActionListener bottomMenuCallback = new BottomMenu.OnMenuActionListener() {
        @Override
        public boolean onActionSelected(int id) {
            // The selection is read once, before the action mode ends, and every action works on
            // these captured uris.
            final List<Uri> uris = gridList.getSelectedUris(NoteColumns.NoteColumnsKeys.CONTENT_URI);
            switch (id) {
                case R.id.bottom_menu_archive:
                    // Archive, unarchive and colour run as tasks that report to operationCallback,
                    // which reloads the list; the other actions get no callback.
                    NoteActions.runArchiveTask(getActivity(), NoteColumns.NoteColumnsKeys.CONTENT_URI,
                            NoteActions.toNoteIds(uris), false, operationCallback);
                    finishActionMode();
                    return true;
                case R.id.bottom_menu_unarchive:
                    NoteActions.runUnarchiveTask(getActivity(), NoteColumns.NoteColumnsKeys.CONTENT_URI,
                            NoteActions.toNoteIds(uris), operationCallback);
                    finishActionMode();
                    return true;
                case R.id.bottom_menu_delete:
                    NoteActions.removeNotes(getActivity(), uris);
                    finishActionMode();
                    return true;
                case R.id.bottom_menu_share:
                    NoteActions.chooseNoteColor(getActivity(), uris);
                    finishActionMode();
                    return true;
                case R.id.bottom_menu_lock:
                    lockNote(uris);
                    finishActionMode();
                    return true;
                case R.id.bottom_menu_unlock:
                    NoteActions.unlockNotes(getActivity(), uris);
                    finishActionMode();
                    return true;
                case R.id.bottom_menu_reminder:
                    NoteActions.showReminderSettings(getActivity(), uris);
                    finishActionMode();
                    return true;
                case R.id.bottom_menu_clear_reminder:
                    NoteActions.clearReminders(getActivity(), uris);
                    finishActionMode();
                    return true;
                case R.id.bottom_menu_color:
                    // finishActionMode runs only from the listener, after a colour is chosen, so
                    // the selection stays until then.
                    DialogFactory.newColorSelector(0, 0, new ColorSelectorDialog.ColorSelectListener() {
                        @Override
                        public void onColorSelected(int color) {
                            NoteActions.setNotesColor(getAppContext(), NoteColumns.NoteColumnsKeys.CONTENT_URI,
                                    NoteActions.toNoteIds(uris), color, operationCallback);
                            finishActionMode();
                        }
                    }).show(getFragmentManager(), "dialog");
                    return true;
            }
            // An id not handled above returns false.
            return false;
        }
    };

    /** A day of the calendar opens its notes; the title bar's arrows change the month. */
    private View createCalendarView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.view_calendar, container, false);
        titleBar.bindViews(root, this);
        calendar = (ScreenCalendar) root.findViewById(R.id.calendar);
        // The calendar shares the same state object the list would use.
        calendar.attach(this, calendarListener, state);
        // Starts on today's month before the first reload.
        calendar.resetToToday();
        calendar.applyTheme();
        titleBar.setButtonClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // The left and right buttons step back or forward one month; any other title bar
                // button returns to today's month, and every press reloads.
                if (v.getId() == R.id.text_button_left) {
                    calendar.previousMonth();
                } else if (v.getId() == R.id.text_button_right) {
                    calendar.nextMonth();
                } else {
                    calendar.resetToToday();
                }
                calendar.reload();
            }
        });
        return root;
    }

    private final ScreenCalendar.CalendarListener calendarListener = new ScreenCalendar.CalendarListener() {
        @Override
        public void onMonthChanged(Calendar newMonth) {
            calendar.setMonth(newMonth);
            calendar.reload();
        }

        @Override
        public void onNotesChanged() {
            // Only a day waiting on a month change is shown; other reloads open no dialog.
            if (dayPending) {
                dayPending = false;
                showDay(dayShown);
            }
        }

        @Override
        public void onDaySelected(Calendar day, Integer dayOfMonth) {
            showDay(day);
        }
    };

    /** The day of the day dialog; a day of another month is shown once that month has loaded. */
    private Calendar dayShown;
    /**
     * Set by showDay when it first has to move the calendar to another month; onNotesChanged
     * clears it and then shows dayShown.
     */
    private boolean dayPending;

    private void showDay(Calendar day) {
        dayShown = day;
        Calendar month = calendar.getTime();
        // Example: from Jan 31, onNextDay gives Feb 1, whose month differs, so the calendar moves
        // to February, the flag is set, and the dialog opens from onNotesChanged once February has
        // loaded.
        if (CalendarUtils.getYear(day) != CalendarUtils.getYear(month)
                || CalendarUtils.getMonth(day) != CalendarUtils.getMonth(month)) {
            dayPending = true;
            calendarListener.onMonthChanged(day);
            return;
        }
        // The day is in the loaded month here, so its notes come from what the calendar already
        // holds.
        MonthDayDialog dialog = MonthDayDialog.create(this);
        dialog.showNotes(day, calendar.getNotesForDay(CalendarUtils.getDayOfMonth(day)));
        dialog.show();
    }

    private void showDayAfter(int days) {
        // Cloned so that adding days leaves the shown Calendar unchanged; Calendar.add rolls over
        // month and year ends. Needs a day already shown, since dayShown is otherwise null.
        Calendar day = (Calendar) dayShown.clone();
        day.add(Calendar.DAY_OF_MONTH, days);
        showDay(day);
    }

    // The calendar's day dialog (MonthDayDialog) reports here.

    @Override
    public void onPreviousDay() {
        showDayAfter(-1);
    }

    @Override
    public void onNextDay() {
        showDayAfter(1);
    }

    @Override
    public void onAddNote() {
        addNote();
    }

    @Override
    public void onNoteSelected(long id) {
        // Notes opened from the calendar are tagged CALENDAR for the editor.
        openNote(id, "CALENDAR");
    }
}
