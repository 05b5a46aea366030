/*
 * Hosts a note ListView and a GridView in one frame, shows whichever the display mode selects, and
 * feeds it from a cursor loaded off the UI thread by NoteListLoader. The query object passed to
 * initialize is shared with the activity; it holds the sort key, folder, filters, display mode and
 * current cursor. Setters write into it and reload restarts loader 1. onLoadFinished then builds a
 * matching adapter, swaps it in, refreshes the header and checks that loading succeeded,
 * scheduling retries if not. Touch and scroll listeners show a value from the note under the
 * finger in the title bar and put the header back 2.5 s after the last update. initialize must run
 * before anything else, since the views, activity and query are set only there.
 */
package com.sylalor.colornote.view;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ColorNote;
import com.sylalor.colornote.DateFormatHelper;
import com.sylalor.colornote.ScreenLayout;
import com.sylalor.colornote.ThemeManager;
import com.sylalor.colornote.ViewUtils;
import com.sylalor.colornote.activity2.NoteActivity;
import com.sylalor.colornote.compat.Toaster;
import com.sylalor.colornote.data.ColorNames;
import com.sylalor.colornote.data.InternalPrefs;
import com.sylalor.colornote.data.NoteItem;
import com.sylalor.colornote.data.NoteQuery;
import com.sylalor.colornote.data.NoteSettings;
import com.sylalor.colornote.noteops.NoteActions;
import com.sylalor.colornote.theme.IconDrawableCache;
import com.sylalor.colornote.theme.ThemePalette;
import com.sylalor.colornote.util.DialogFactory;
import com.sylalor.commons.reporter.Reporter;
import com.sylalor.commons.reporter.ReportBuilder;

import java.util.ArrayList;

public class ScreenGridList extends FrameLayout
        implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Holds the list's query object by reference, so its fields are read when loadInBackground
     * runs. showHidden and the retry count are copied at construction.
     */
    static class NoteListLoader extends androidx.loader.content.CursorLoader {

        NoteActivity.CalendarState query;

        boolean showHidden;
        int retryCount;

        public NoteListLoader(Context context, ScreenGridList list, int retryCount) {
            super(context);
            this.query = list.query;
            this.showHidden = list.showHidden;
            this.retryCount = retryCount;
        }

        @Override
        public Cursor loadInBackground() {
            try {
                Cursor cursor = null;
                // Folder id 0 queries with mode 2 and the value 10000 in place of a folder. Any
                // other folder id is passed as is, with mode 1.
                if (query.folderId == 0) {
                    cursor = NoteQuery.queryNotes(getContext(), showHidden, query.sortKey, 2, 10000,
                            query.filterType, query.category, query.filterMode);
                } else {
                    cursor = NoteQuery.queryNotes(getContext(), showHidden, query.sortKey, 1, query.folderId,
                            query.filterType, query.category, query.filterMode);
                }
                if (cursor != null) {
                    // A non-null cursor after earlier failed attempts sends a recovery report that
                    // carries the retry count.
                    if (retryCount > 0) {
                        ReportBuilder reportBuilder = Reporter.newReport();
                        reportBuilder.once();
                        reportBuilder.info("LOAD NOTE LIST RECOVERED!");
                        reportBuilder.setParam("retry:" + retryCount);
                        reportBuilder.send();
                    }
                }
                return cursor;
            } catch (SQLException e) {
                ReportBuilder reportBuilder = Reporter.newReport();
                reportBuilder.once();
                reportBuilder.error("CANNOT LOAD NOTE LIST");
                reportBuilder.setThrowable(e);
                reportBuilder.send();
            }
            return null;
        }
    }

    /**
     * Shared with the activity and set only in initialize. Its cursor field holds the cursor now
     * shown, or null before the first load and after a reset.
     */
    NoteActivity.CalendarState query;
    /**
     * The loader that delivered the current cursor; onLoaderReset clears state only for this one.
     */
    private androidx.loader.content.Loader<Cursor> activeLoader;

    ListView listView;

    GridView gridView;

    View emptyView;
    TextView emptyText;
    View addButton;

    // core components
    //
    NoteActivity activity;
    ListAdapter adapter;
    /**
     * Whichever of listView or gridView applyAdapter last made visible. It stays null until the
     * first load finishes.
     */
    AbsListView currentView;
    DateFormatHelper formatter;
    TitleBarViews statusBar;
    /**
     * Created on the thread that constructs the view, so the delayed title and retry tasks run on
     * that thread.
     */
    Handler handler = new Handler();

    // status
    //
    boolean emptyClickable;
    /**
     * Counts loads that ended with a null cursor. It is reset to 0 once a cursor and an adapter
     * are both present, and the activity is finished once it passes 10.
     */
    private int loadRetries = 0;
    private int touchStartY;
    /**
     * touchScrolling is set once a drag passes touchSlop and cleared on ACTION_UP. listScrolling
     * is set by a fling and cleared when scrolling goes idle.
     */
    private boolean touchScrolling = false;
    private boolean listScrolling = false;
    private boolean showHidden;
    int displayMode;
    private int gridColumnWidth;
    private float gridTextSize;

    /**
     * Note whose value is shown as the title. It is cleared on each touch down, so the next drag
     * rewrites the title even for the same note.
     */
    NoteItem titleNote;
    boolean forceReload;
    private String headerText;
    /**
     * Sort key in force when titleNote was shown, so a sort change redraws the title even for the
     * same note.
     */
    int lastSortKey;

    /**
     * Loaded once by the first constructor and shared by all instances.
     */
    private static LayoutAnimationController gridAnimation;
    private static LayoutAnimationController rowAnimation;

    private int touchSlop;

    OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View arg0, MotionEvent event) {
            int y = (int) event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStartY = y;
                    touchScrolling = false;
                    titleNote = null;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Once past the slop, touchScrolling stays true, so later small moves keep
                    // updating the title. For example, with a slop of 16 px a move from y=100 to
                    // y=120 starts it.
                    if (Math.abs(y - touchStartY) > touchSlop || touchScrolling) {
                        touchScrolling = true;
                        AbsListView view = (AbsListView) arg0;
                        updateTitleFromView(view);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    touchScrolling = false;
                    break;
            }
            // Returning false leaves the event to the list, so its own scrolling and clicks still
            // happen.
            return false;
        }

    };

    /**
     * Replaces the per-note title shown while scrolling with the normal header text.
     */
    Runnable hideTitleTask = new Runnable() {
        @Override
        public void run() {
            updateHeader();
        }
    };

    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
            // Scroll callbacks also fire on layout and programmatic scrolls; the title follows
            // them only during a user drag or a fling.
            if (touchScrolling || listScrolling) {
                updateTitleFromView(view);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Idle takes one last reading before clearing listScrolling. SCROLL_STATE_TOUCH_SCROLL
            // changes neither flag, since touchListener tracks drags.
            if (scrollState == SCROLL_STATE_IDLE) {
                updateTitleFromView(view);
                listScrolling = false;
            } else if (scrollState == SCROLL_STATE_FLING) {
                listScrolling = true;
            }
        }
    };

    /**
     * Modes 2 and 4 put the adapter on the grid and 1 and 3 on the list, detaching it from the
     * other view. Any other mode leaves both views and currentView as they were, but still records
     * displayMode and this.adapter, which updateEmptyState reads.
     */
    private void applyAdapter(ListAdapter adapter, int mode, boolean animated) {
        displayMode = mode;
        this.adapter = adapter;
        if (mode == 2
                || mode == 4) {
            setGridAdapter(adapter);
            gridView.setVisibility(View.VISIBLE);
            setListAdapter(null);
            listView.setVisibility(View.INVISIBLE);
            currentView = gridView;
            // Must follow setGridAdapter, because updateGridSize pushes the column setting and
            // text size into whatever adapter the grid now holds.
            updateGridSize();
        } else if (mode == 1
                || mode == 3) {

            setListAdapter(adapter);
            listView.setVisibility(View.VISIBLE);

            setGridAdapter(null);
            gridView.setVisibility(View.INVISIBLE);

            currentView = listView;
        }
        updateEmptyState();
        // The slide animation plays only when the last reload() was forced. Otherwise both layout
        // animations are cleared, so plain data refreshes lay out without one.
        if (animated) {
            listView.setLayoutAnimation(rowAnimation);
            gridView.setLayoutAnimation(gridAnimation);
            currentView.setLayoutAnimationListener(null);
            currentView.startLayoutAnimation();
        } else {
            listView.setLayoutAnimation(null);
            gridView.setLayoutAnimation(null);
        }
    }

    public ScreenGridList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScreenGridList(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Both static animations are loaded together, so a non-null gridAnimation means
        // rowAnimation is set too.
        if (gridAnimation == null) {
            gridAnimation = AnimationUtils.loadLayoutAnimation(context,
                    R.anim.layout_animation_grid_left_slide);
            rowAnimation = AnimationUtils.loadLayoutAnimation(context,
                    R.anim.layout_animation_row_left_slide);
        }

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        formatter = DateFormatHelper.getInstance(context);
        emptyClickable = false;
        setAlwaysDrawnWithCacheEnabled(false);
    }

    /**
     * During a fling it takes the first child; otherwise ViewUtils.findVisibleChild picks one.
     * Only children tagged with a NoteHolderBase change the title. The 2.5 s hide timer is
     * rescheduled for any child found.
     */
    private void updateTitleFromView(AbsListView view) {
        View v;
        if (listScrolling) {
            v = view.getChildAt(0);
        } else {
            v = ViewUtils.findVisibleChild(view);
        }
        if (v == null) {
            return;
        }
        Object viewTag = v.getTag();
        if (viewTag instanceof NoteHolderBase) {
            NoteHolderBase noteHolder = (NoteHolderBase) viewTag;
            setItemTitle(noteHolder.getNote());
        }
        // Removing first keeps one pending task, so the header returns 2500 ms after the last
        // update rather than the first.
        handler.removeCallbacks(hideTitleTask);
        handler.postDelayed(hideTitleTask, 2500);
    }

    /**
     * Clears items, adds one NoteItem per cursor row from the first onward, then sorts them with
     * ViewUtils.sortNotes. A null or empty cursor leaves an empty list.
     */
    private void fillNotes(ArrayList<NoteItem> items, Cursor cursor) {
        items.clear();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    NoteItem item = new NoteItem(cursor);
                    items.add(item);
                } while (cursor.moveToNext());
            }
        }
        ViewUtils.sortNotes(items);
    }

    private void setItemTitle(NoteItem note) {

        // Skips the work when the same note is still shown and the sort key has not changed since.
        if (titleNote != null && titleNote.getId() == note.getId() && lastSortKey == query.sortKey) {
            return;
        }
        titleNote = note;
        lastSortKey = query.sortKey;

        // Sort keys with no case below, such as 6, leave the text empty, which blanks the center
        // text.
        String text = "";
        switch (query.sortKey) {
            case 1:
                text = formatter.formatDateTime(note.getCreatedTime());
                break;
            case 2:
                // Title sort shows only the upper-cased first character; an empty title gives no
                // text.
                if (note.getTitle().length() > 0) {
                    text = note.getTitle().substring(0, 1).toUpperCase();
                }
                break;
            case 4:
                // Notes of type 16 show date and time, all others only the date.
                if (note.getType() == 16) {
                    text = formatter.formatDateTime(note.getScheduledTime());
                } else {
                    text = formatter.formatDate(note.getScheduledTime());
                }
                break;
            case 5:
                text = formatter.formatDateTime(note.getModifiedTime());
                break;
            case 7:
                // A reminder time of 0 shows no text.
                if (note.getReminderTime() != 0) {
                    text = formatter.formatDateTime(note.getReminderTime());
                }
                break;
            case 3:
                ThemePalette palette = ThemeManager.getPalette(getContext());
                // Color sort also tints the center text and the notification color with the note's
                // background color. updateHeader later resets the notification color to 0.
                statusBar.setCenterTextColor(palette.getNoteBackgroundColor(note.getColor()));
                statusBar.setColorNotiColor(palette.getNoteBackgroundColor(note.getColor()));
                text = ColorNames.getColorName(getContext(), query.category, note.getColor());
                // Falls back to the generic color label when the category has no name for this
                // color.
                if (text.length() == 0) {
                    text = getContext().getString(R.string.color);
                }
                break;
        }
        statusBar.setCenterText(text);
    }

    /**
     * Checks that the last load produced a cursor and an adapter on the current view. If either is
     * missing it schedules another attempt 150 ms later. onLoadFinished calls this with force
     * true, so a failed load retries even while other loaders run. Success resets loadRetries.
     */
    public void ensureCursorLoaded(boolean forceReload) {
        if (query.cursor == null || getCurrentAdapter() == null) {
            // The two forceReload tests mean the same thing: without a force, it waits while the
            // loader manager reports true from hasRunningLoaders().
            if ((!forceReload && activity.getLoaderManager().hasRunningLoaders()) && !forceReload) {
                return;
            }
            // Only a missing cursor counts toward the limit. A cursor whose current view has no
            // adapter retries without counting.
            if (query.cursor == null) {
                loadRetries++;
            }
            // The count rises before this test, so ten null cursors still retry and the eleventh
            // gives up. It shows a toast chosen by safe mode, finishes the activity and sends a
            // critical report.
            if (loadRetries > 10) {
                boolean isSafeMode = activity.getActivity().getPackageManager().isSafeMode();
                if (isSafeMode) {
                    Toaster.createToastFromResource(activity.getActivity(), R.string.msg_cannot_run_in_safemode, Toast.LENGTH_LONG)
                            .show();
                } else {
                    Toaster.createToastFromResource(activity.getActivity(), R.string.msg_cannot_load_database, Toast.LENGTH_LONG)
                            .show();
                }
                activity.getActivity().finish();

                ReportBuilder reportBuiler = Reporter.newReport();
                reportBuiler.critical("COLORNOTE CANNOT LOAD DATABASE!!!!");
                reportBuiler.setParam("isSafeMode=" + isSafeMode);
                reportBuiler.send();

                return;
            }
            // Re-applying the current values with both flags true amounts to reload(true), so the
            // retried load is forced and animates.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ColorNote.log("Couldn't load cursor in GridList");
                    setQuery(query.sortKey, query.folderId, query.filterType, query.category,
                            query.filterMode, query.displayMode, true, true);
                }
            }, 150);
        } else {
            loadRetries = 0;
        }
    }

    /**
     * Writes all six values into the shared query. clearCursor only becomes the force flag for
     * reload. Without reload nothing is queried until a later reload call.
     */
    public void setQuery(int sortKey, int folderId, int filterType, int category, int filterMode,
            int displayMode, boolean clearCursor, boolean reload) {
        query.sortKey = sortKey;
        query.folderId = folderId;
        query.displayMode = displayMode;
        query.filterType = filterType;
        query.category = category;
        query.filterMode = filterMode;
        if (reload) {
            reload(clearCursor);
        }
    }

    public void updateHeader() {
        // Does nothing unless the activity reports true from isAdded().
        if (!activity.isAdded()) {
            return;
        }
        // Clears any note tint left by a color-sort title before applying the folder's color
        // index.
        statusBar.setColorNotiColor(0);
        statusBar.applyColorIndex(query.folderId);
        // headerText is null except after a sort-key-4 load with no items, when it is "!".
        if (headerText == null) {
            statusBar.hideNoti();
        } else {
            statusBar.showNoti(headerText);
        }
        CharSequence centerText;
        // The default center text is the sort sentence colored for the folder. A non-zero folder
        // with a non-empty color name replaces it with that plain name.
        String sortText = getContext().getString(R.string.sort_sentence,
                activity.getSortNames().get(query.sortKey));
        centerText = DialogFactory.formatWithColor(
                getContext(), sortText, query.folderId);
        if (query.folderId != 0) {
            String colorName = ColorNames.getColorName(
                    getContext(), query.category, query.folderId);
            if (!TextUtils.isEmpty(colorName)) {
                centerText = colorName;
            }
        }
        statusBar.setCenterText(centerText);
    }

    /**
     * Until this runs, emptyClickable is false and updateEmptyState never shows the empty view.
     */
    public void setEmptyClickListener(final OnClickListener listener) {
        emptyView.setOnClickListener(listener);
        emptyClickable = true;
    }

    public void showStatusBar() {
        statusBar.setButtonsEnabled(true);
    }

    void updateEmptyState() {
        // A null adapter counts as empty.
        boolean empty = (adapter == null || adapter.isEmpty());

        // Under sort key 4 the empty view stays hidden; the header "!" set in onLoadFinished() marks the empty
        // state instead.
        if (empty && emptyClickable && query.sortKey != 4) {
            emptyView.setVisibility(View.VISIBLE);
            // A wipe-out mark hides the add button and shows the wiped-out message instead of the
            // add prompt.
            if (InternalPrefs.isWipedOut(getContext())) {
                addButton.setVisibility(View.GONE);
                emptyText.setText(R.string.msg_wiped_out);
            } else {
                addButton.setVisibility(View.VISIBLE);
                emptyText.setText(R.string.menu_add_note);
            }
        } else {
            emptyView.setVisibility(View.INVISIBLE);
            // The mark is cleared as soon as a load yields items; an empty list keeps it.
            if (!empty) {
                InternalPrefs.clearWipeOutMark(getContext());
            }
        }
    }

    /**
     * Returns -1 before any adapter has been applied, which tells "no view yet" apart from zero
     * checked items.
     */
    public int getCheckedItemCount() {
        if (currentView == null) {
            return -1;
        }
        return currentView.getCheckedItemCount();
    }

    /**
     * Reads from the view that matches query.displayMode, which can differ from currentView while
     * a new mode is still loading. Modes outside 1 to 4 give null, which ensureCursorLoaded treats
     * as not loaded.
     */
    Adapter getCurrentAdapter() {
        Adapter adapter = null;
        switch (query.displayMode) {
            case 1:
                adapter = listView.getAdapter();
                break;
            case 2:
                adapter = gridView.getAdapter();
                break;
            case 3:
                adapter = listView.getAdapter();
                break;
            case 4:
                adapter = gridView.getAdapter();
                break;
        }
        return adapter;
    }

    public AbsListView getCurrentView() {
        return currentView;
    }

    /**
     * This setter and the category, filter and filter-type setters below do a forced reload only
     * when the value actually changes.
     */
    public void setFolderId(int folderId) {
        if (folderId != query.folderId) {
            setQuery(query.sortKey, folderId, query.filterType, query.category, query.filterMode,
                    query.displayMode, true, true);
        }
    }

    public void setCategory(int category) {
        if (category != query.category) {
            setQuery(query.sortKey, query.folderId, query.filterType, category, query.filterMode,
                    query.displayMode, true, true);
        }
    }

    /**
     * With always set, the key is saved for the category before the comparison. It reloads unless
     * the key is unchanged and a non-empty cursor already backs the current view, so an empty
     * result is queried again even for the same key.
     */
    public void setSortKey(int sortKey, boolean always) {
        if (always) {
            NoteSettings.saveSortKey(getContext(), query.category, sortKey);
        }
        if (sortKey == query.sortKey && (query.cursor != null && query.cursor.getCount() > 0)
                && getCurrentAdapter() != null) {
        } else {
            setQuery(sortKey, query.folderId, query.filterType, query.category, query.filterMode,
                    query.displayMode, true, true);
        }
    }

    public void setFilterMode(int filterMode) {
        if (filterMode != query.filterMode) {
            setQuery(query.sortKey, query.folderId, query.filterType, query.category, filterMode,
                    query.displayMode, true, true);
        }
    }

    public void setFilterType(int filterType) {
        if (filterType != query.filterType) {
            setQuery(query.sortKey, query.folderId, filterType, query.category, query.filterMode,
                    query.displayMode, true, true);
        }
    }

    /**
     * The mode is saved even when unchanged. A change reloads rather than reusing the cursor,
     * because onLoadFinished picks the adapter type by mode.
     */
    public void setDisplayMode(int mode) {
        NoteSettings.saveDisplayMode(getContext(), mode);
        if (mode != query.displayMode) {
            setQuery(query.sortKey, query.folderId, query.filterType, query.category,
                    query.filterMode, mode, true, true);
        }
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Hides the empty view for the length of the load; onLoadFinished decides again through
        // updateEmptyState. The loader gets the current retry count for its recovery report.
        emptyView.setVisibility(View.INVISIBLE);
        return new NoteListLoader(
                getContext(), this, loadRetries);
    }

    public ArrayList<Uri> getSelectedUris(Uri defaultUri) {
        return NoteActions.getCheckedNoteUris(currentView, defaultUri);
    }

    public void setGridAdapter(ListAdapter adapter) {
        gridView.setAdapter(adapter);
    }

    public void setListAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    /**
     * Also installs the shared scroll and touch listeners on both views, so title tracking works
     * only after this call.
     */
    public void setListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
        gridView.setOnItemClickListener(listener);
        listView.setOnScrollListener(scrollListener);
        gridView.setOnScrollListener(scrollListener);
        listView.setOnTouchListener(touchListener);
        gridView.setOnTouchListener(touchListener);
    }

    /**
     * Puts both views in modal multiple choice, so getCheckedItemCount and getSelectedUris work
     * with whichever is current.
     */
    public void setMultiChoiceModeListener(AbsListView.MultiChoiceModeListener listener) {
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(listener);
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        gridView.setMultiChoiceModeListener(listener);
    }

    @Override
    public void setOnCreateContextMenuListener(OnCreateContextMenuListener listener) {
        listView.setOnCreateContextMenuListener(listener);
        gridView.setOnCreateContextMenuListener(listener);
    }

    /**
     * Looks up children by id, so it must run after inflation and before any load. With list style
     * 1, an add-new header row is added to the list before any adapter is set on it.
     */
    public void initialize(NoteActivity activity, boolean showHidden, NoteActivity.CalendarState state) {
        this.activity = activity;
        statusBar = activity.getTitleBar();
        statusBar.setMode(1);

        listView = (ListView) findViewById(R.id.note_list);
        gridView = (GridView) findViewById(R.id.note_grid);
        emptyView = findViewById(R.id.empty);
        emptyText = (TextView) findViewById(R.id.empty_text);
        addButton = findViewById(R.id.img_add);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (activity.getListStyle() == 1) {
            TextView header = (TextView) inflater.inflate(R.layout.view_addnew_header, null);
            IconDrawableCache cache = IconDrawableCache.getDefaultInstance();
            header.setCompoundDrawablesWithIntrinsicBounds(cache.getSearchIcon(R.raw.ic_add_circle), null,
                    null, null);
            header.setBackgroundResource(R.drawable.bg_note_item);
            listView.addHeaderView(header);
        }
        this.query = state;
        this.showHidden = showHidden;
        applyBackgroundColor();
    }

    public void hideStatusBar() {
        statusBar.setButtonsEnabled(false);
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> arg0, Cursor arg1) {
        // A second delivery of the cursor already held is ignored, so its observers are not
        // registered twice.
        if (arg1 != null && arg1 == query.cursor) {
            return;
        }
        activeLoader = arg0;
        query.cursor = arg1;
        BaseAdapter adapter = null;
        headerText = null;
        // item layout flags passed to the list adapters
        int snippetType = 2;
        // Sort key 4 copies the rows into a sorted NoteItem list, and the adapter works from that
        // copy. A content observer restarts loader 1 when the underlying data changes, and only
        // while the activity reports isAdded().
        if (query.sortKey == 4) {
            ArrayList<NoteItem> items = new ArrayList<NoteItem>();
            fillNotes(items, query.cursor);
            if (query.displayMode == 1
                    || query.displayMode == 3) {
                // List modes use snippet type 1, or 3 when the list style is 1. Mode 1 builds a
                // notes adapter and mode 3 a snippets adapter.
                snippetType = 1;
                if (activity.getListStyle() == 1) {
                    snippetType = 3;
                }
                if (query.displayMode == 1) {
                    adapter = NoteItemAdapter.ofNotes(getContext(), items, snippetType);
                } else {
                    adapter = NoteItemAdapter.ofSnippets(getContext(), items, snippetType);
                }
            } else if (query.displayMode == 2
                    || query.displayMode == 4) {
                adapter = new NoteGridAdapter(
                        getContext(), items);
            }

            if (query.cursor != null) {
                ContentObserver contentObserver = new ContentObserver(handler) {
                    @Override
                    public void onChange(boolean selfChange) {
                        if (activity.isAdded()) {
                            activity.getLoaderManager().restartLoader(
                                    1, null, ScreenGridList.this);
                        }
                    }
                };
                query.cursor.registerContentObserver(contentObserver);
            }

            if (items.size() <= 0) {
                headerText = "!";
            }
        } else {
            // Other sort keys adapt the cursor directly. In list modes, list style 1 gives snippet
            // type 3; otherwise sort key 5 gives 2, 7 gives 6 and any other key 1. For example, a
            // style other than 1 with sort key 7 gives 6.
            if (query.displayMode == 1
                    || query.displayMode == 3) {
                if (activity.getListStyle() == 1) {
                    snippetType = 3;
                } else if (query.sortKey == 5) {
                    snippetType = 2;
                } else if (query.sortKey == 7) {
                    snippetType = 6;
                } else {
                    snippetType = 1;
                }
                if (query.displayMode == 1) {
                    adapter = NoteListCursorAdapter.ofNotes(
                            getContext(), query.cursor, snippetType);
                } else {
                    adapter = NoteListCursorAdapter.ofSnippets(
                            getContext(), query.cursor, snippetType);
                }
            } else if (query.displayMode == 2
                    || query.displayMode == 4) {
                adapter = new NoteCursorAdapter(
                        getContext(), query.cursor);
            }
            if (query.cursor != null) {
                // The cursor adapters refresh with the cursor, so the observer only keeps the
                // empty view current.
                DataSetObserver observer = new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        updateEmptyState();
                    }
                };
                query.cursor.registerDataSetObserver(observer);
            }
        }
        // Animation follows forceReload from the last reload() call. The field is not reset here,
        // so it holds until the next reload.
        applyAdapter(adapter, query.displayMode, forceReload);
        updateHeader();
        // Runs the success check with force. A null cursor schedules a retry and a good one resets
        // loadRetries.
        ensureCursorLoaded(true);
        // The activity is told the notes loaded only when a real cursor arrived.
        if (query.cursor != null) {
            activity.onNotesLoaded();
        }
    }

    /**
     * Restarts loader 1 and drops any load in progress. When the activity reports false from
     * isAdded(), nothing loads, but forceReload is still recorded for the next load.
     */
    public void reload(boolean force) {
        forceReload = force;
        if (activity.isAdded()) {
            activity.getLoaderManager().restartLoader(1, null, this);
        }
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> arg0) {
        // Resets of any other loader are ignored, so an older loader's reset leaves newer data
        // alone.
        if (activeLoader == arg0) {
            query.cursor = null;
            setListAdapter(null);
            setGridAdapter(null);
            adapter = null;
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Uses palette.getTextPrimaryColor(5) as the background. The same value goes into both views'
     * cache color hint, and invalidateViews redraws rows already on screen.
     */
    public void applyBackgroundColor() {
        ThemePalette palette = ThemeManager.getPalette(getContext());
        int color = palette.getTextPrimaryColor(5);
        setBackgroundColor(color);
        listView.setCacheColorHint(color);
        gridView.setCacheColorHint(color);
        listView.invalidateViews();
        gridView.invalidateViews();
    }

    /**
     * Mode 4 takes getGridColumnCount with the large text size; every other mode takes
     * getGridColumnCountWide with the normal size. The value is passed to setColumnWidth as is.
     * The grid adapter is cast to GridSizeable, so any adapter placed on the grid must implement
     * it.
     */
    public void updateGridSize() {
        if (displayMode == 4) {
            gridColumnWidth = ScreenLayout.getGridColumnCount(getContext());
            gridTextSize = getContext().getResources().getDimension(
                    R.dimen.large_grid_content_text_size);
        } else {
            gridColumnWidth = ScreenLayout.getGridColumnCountWide(getContext());
            gridTextSize = getContext().getResources().getDimension(
                    R.dimen.grid_content_text_size);
        }
        gridView.setColumnWidth(gridColumnWidth);
        GridSizeable gridAdapter = (GridSizeable) gridView.getAdapter();
        if (gridAdapter != null) {
            gridAdapter.setColumnWidth(gridColumnWidth);
            gridAdapter.setTextSize(gridTextSize);
        }
        gridView.invalidateViews();
    }

}
