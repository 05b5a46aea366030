/*
 * Lists deleted notes and lets the user restore them, delete them for good or empty the whole bin.
 * changeSortOrder restarts loader 0 with a sort code, onCreateLoader builds a RecycleBinLoader
 * from it, and onLoadFinished wraps the cursor in a new adapter, or shows an error text when the
 * cursor is null. selectedUris is filled from a context-menu long-press (one note) or from the
 * checked rows when a bottom-menu action is tapped; dialogs and NoteActions read it through
 * getSelectedIds. operationCallback shows and hides host progress, and sort-menu picks come back
 * through actionHandler as sort codes.
 */
package com.sylalor.colornote.activity2;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ColorNote;
import com.sylalor.colornote.ScreenLayout;
import com.sylalor.colornote.ThemeManager;
import com.sylalor.colornote.ViewUtils;
import com.sylalor.colornote.data.NoteColumns;
import com.sylalor.colornote.data.NoteIntents;
import com.sylalor.colornote.data.NoteItem;
import com.sylalor.colornote.data.NoteQuery;
import com.sylalor.colornote.data.NoteSettings;
import com.sylalor.colornote.dialog.DialogFactory;
import com.sylalor.colornote.menu.MenuActionHandler;
import com.sylalor.colornote.menu.MenuBarController;
import com.sylalor.colornote.menu.MenuFactory;
import com.sylalor.colornote.menu.MenuItemData;
import com.sylalor.colornote.noteops.NoteActions;
import com.sylalor.colornote.noteops.NoteOperationTask;
import com.sylalor.colornote.theme.ThemePalette;
import com.sylalor.colornote.view.BottomMenu;
import com.sylalor.colornote.view.DebouncedClickListener;
import com.sylalor.colornote.view.DebouncedItemClickListener;
import com.sylalor.colornote.view.NoteListCursorAdapter;
import com.sylalor.colornote.view.NoteEditorHost;
import com.sylalor.colornote.view.TitleBarViews;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

import java.util.ArrayList;
import java.util.List;

public class RecycleBinFragment extends BaseListFragment
        implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {
    private View rootView;
    private ListView listView;
    private TextView messageView;
    /**
     * Key of the last applied theme. It is reset to null in onCreateView so a new view is always
     * themed on its first resume.
     */
    private String cachedThemeKey;
    /**
     * Used only to post dialog display to a later pass of the message loop.
     */
    private Handler handler = new Handler();
    /**
     * Last code passed to changeSortOrder, read by onMenuHidden to choose the sort icon.
     */
    private int sortOrder;

    private TitleBarViews selectionHelper = new TitleBarViews();
    /**
     * One list reused for every context-menu action. Each selectSingleItem call overwrites it,
     * including any copy held through selectedUris.
     */
    private ArrayList<Uri> singleItemUris = new ArrayList<>(1);
    /**
     * Current selection for dialogs and operations. It is set by the context menu or by the bottom
     * menu just before each action.
     */
    private ArrayList<Uri> selectedUris;
    /**
     * Last cursor delivered by the loader, kept so a repeated delivery of the same cursor can be
     * ignored.
     */
    private Cursor cursor;

    /**
     * Base URI for all per-note URIs and operations in this fragment.
     */
    private Uri getNotesUri() {
        return NoteColumns.NoteColumnsKeys.CONTENT_URI;
    }

    /**
     * Converts the current selectedUris to note ids at the time of the call, not when the
     * selection was made.
     */
    private List<Long> getSelectedIds() {
        return NoteActions.toNoteIds(selectedUris);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    protected void onSelectionStarted() {
        selectionHelper.setButtonsEnabled(false);
    }

    @Override
    public void onMenuBuilt(MenuBarController menu) {
        menu.setMenuListener(NoteEditorHost.ToolbarMode.MENU);
        final int menuType = menu.getMenuType();
        menu.setTitle(getString(R.string.recyclebin));

        if (ScreenLayout.isFlagEnabled(getContext())) {

            menu.addToolbarItem(R.id.empty, R.raw.ic_delete_permanently,
                    R.string.menu_empty_recyclebin);

        } else if (menuType == 1) {
            menu.addToolbarItem(R.id.empty, R.raw.ic_delete_permanently,
                    R.string.menu_empty_recyclebin);
            menu.addPopupItem(R.id.sort, R.raw.ic_access_time,
                    R.string.menu_sort);

        } else if (menuType == 3) {
            menu.addToolbarItem(R.id.empty, R.raw.ic_delete_permanently,
                    R.string.menu_empty_recyclebin);
            menu.addPopupItem(R.id.sort, R.raw.ic_access_time,
                    R.string.menu_sort);

        }
    }

    @Override
    protected void onSelectionEnded() {
        selectionHelper.setButtonsEnabled(true);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Create a dummy selected notes
        final AdapterView.AdapterContextMenuInfo info;

        try {
            // A menu item whose info is not an AdapterContextMenuInfo is logged and left
            // unhandled.
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            ColorNote.logError("bad menuInfo");
            return false;
        }

        // The selection is set before the switch, so both the delete dialog and restore act on
        // just this one note. For id 42, the list holds the base URI with 42 appended.
        selectedUris = selectSingleItem(info.id);

        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.delete:
                showDialog(D_DELETE);
                return true;
            case R.id.restore:
                // Restore starts immediately with no confirmation; operationCallback reports
                // progress and failure.
                NoteActions.restoreNotes(getActivity(), getNotesUri(),
                        getSelectedIds(), operationCallback);
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);
        // Needed so this fragment takes part in the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.fragment_recyclebin, null);
        rootView = root;

        listView = (ListView) root.findViewById(R.id.list);
        messageView = (TextView) root.findViewById(R.id.list_message);

        selectionHelper.bindViews(root, this);
        selectionHelper.setMode(1);
        selectionHelper.setButtonClickListener(centerButtonListener);

        // Cleared so applyTheme in the next onResume repaints this new view instead of matching
        // the old key.
        cachedThemeKey = null;
        // Defaults to sort code 6 (deleted order). changeSortOrder returns early unless isAdded() is
        // true, so nothing loads if that check fails at this point.
        changeSortOrder(6);
        listView.setOnItemClickListener(itemClickListener);
        // Modal multi-choice: a long-press starts the action mode handled by the base listener
        // from getMultiChoiceListener.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(getMultiChoiceListener());

        return root;
    }

    /**
     * Restarts the loader with the new sort before reapplying the mode.
     */
    public void reloadWithSort(int newSortOrder) {
        changeSortOrder(newSortOrder);
        handleMode();
    }

    /**
     * Builds dialogs only for D_EMPTY and D_DELETE; any other id returns null.
     */
    DialogFragment createDialog(int id) {
        switch (id) {
            case D_EMPTY: {
                return DialogFactory.newAlert(R.string.menu_delete,
                        R.string.dialog_confirm_empty_recyclebin_msg,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // The dialog can outlive the fragment's attachment, so the tap is
                                // ignored once there is no activity.
                                if (getActivity() == null) {
                                    return;
                                }
                                try {
                                    // SQLiteFullException is a subclass of SQLiteException, so it
                                    // must be caught first; low storage then gets its own message,
                                    // and other database errors get the generic one.
                                    NoteQuery.emptyRecycleBin(getActivity());
                                } catch (SQLiteFullException e) {
                                    Toast.makeText(getActivity(),
                                            R.string.msg_low_storage,
                                            Toast.LENGTH_LONG).show();
                                } catch (SQLiteException e) {
                                    Toast.makeText(getActivity(),
                                            R.string.error_could_not_open_db,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        });
            }

            case D_DELETE: {
                // The message text is chosen when the dialog is built: one URI gives the singular
                // text, two or more the plural.
                return DialogFactory.newAlert(
                        R.string.menu_delete_permanently,
                        selectedUris.size() > 1 ?
                                R.string.dialog_confirm_delete_permanently_msg_plural :
                                R.string.dialog_confirm_delete_permanently_msg,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                    int which) {
                                // The action mode is ended before the background delete starts.
                                // The ids come from selectedUris as it stands when the button is
                                // tapped.
                                finishActionMode();
                                NoteActions.deleteNotesInBackground(getActivity(),
                                        getNotesUri(), getSelectedIds(),
                                        operationCallback);
                            }
                        });
            }
        }

        return null;
    }

    protected ArrayList<Uri> selectSingleItem(long itemId) {
        // Clearing first keeps the list at exactly one URI, whatever the previous call left in it.
        singleItemUris.clear();
        Uri uri = ContentUris.withAppendedId(getNotesUri(), itemId);
        singleItemUris.add(uri);
        return singleItemUris;
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor newCursor) {
        // A second delivery of the same non-null cursor is skipped, so the list keeps its adapter
        // and scroll position.
        if (newCursor != null && newCursor == cursor) {
            return;
        }
        cursor = newCursor;

        if (newCursor != null) {
            NoteListCursorAdapter adapter = NoteListCursorAdapter.ofNotes(getActivity(),
                    newCursor, 1);
            listView.setAdapter(adapter);
            messageView.setVisibility(View.GONE);
        } else {
            // A null cursor means the loader caught a database error, so the database error text
            // is shown in place of the list.
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(R.string.error_could_not_open_db);
        }
    }

    @Override
    public void onLoaderReset(final androidx.loader.content.Loader<Cursor> loader) {
    }

    @Override
    public int getListType() {
        return 3;
    }

    void applyTheme(final Context context) {
        final String key = NoteSettings.getThemeKey(context);
        // Repainting is skipped while the stored theme key is unchanged; a null cache always
        // repaints.
        if (cachedThemeKey != null && (cachedThemeKey.equals(key))) {
            return;
        }
        cachedThemeKey = key;

        final ThemePalette theme = ThemeManager.getTheme(context);
        final int backgroundColor = theme.getTextPrimaryColor(5);
        rootView.setBackgroundColor(backgroundColor);
        listView.setBackgroundColor(backgroundColor);
        // The cache hint matches the background so rows drawn while scrolling blend with it.
        listView.setCacheColorHint(backgroundColor);

        selectionHelper.onThemeChanged(theme);

        // Rows are redrawn so existing item views pick up the new colors.
        listView.invalidateViews();
    }

    @Override
    public void onMenuShown(MenuBarController menu) {
    }

    @Override
    public void onMenuHidden(MenuBarController menu) {
        // Each sort item gets the icon for the current sortOrder when the menu closes, so it
        // reflects the latest choice.
        List<MenuItemData> items = menu.findItemsById(R.id.sort);
        for (MenuItemData item : items) {
            item.reloadIcon(ViewUtils.getSortIconResId(sortOrder));
        }
    }

    View.OnClickListener centerButtonListener = new DebouncedClickListener() {

        @Override
        public void onDebouncedClick(View v) {
            if (v.getId() == R.id.text_button_center) {
                // Tapping the center caption opens the same sort popup as the toolbar, animated.
                showSortMenu(2001, true);
            }
        }

    };

    MenuActionHandler actionHandler = new MenuActionHandler() {

        @Override
        public boolean onMenuAction(int itemId, String menuTag,
                MenuActionHandler.MenuOrigin origin) {
            // Every sort-menu pick is taken as a sort code and reloads the list; the tag and
            // origin are not read.
            reloadWithSort(itemId);
            return true;
        }

    };

    void changeSortOrder(int sort) {
        // Loader and resource calls below need an attached fragment, so a call before attachment
        // changes nothing, sortOrder included.
        if (!isAdded()) {
            return;
        }

        int title = 0;
        Bundle args = new Bundle();
        args.putInt("SORT", sort);
        // Loader 0 is restarted, so a query still running with the old sort is replaced by this
        // one.
        getLoaderManager().restartLoader(0, args, this);

        // Only codes 2, 3, 5 and 6 map to a caption here; for example, 5 gives sort_by_created.
        switch (sort) {
            case 2:
                title = R.string.sort_alphabetically;
                break;
            case 3:
                title = R.string.sort_by_color;
                break;
            case 5:
                title = R.string.sort_by_created;
                break;
            case 6:
                title = R.string.sort_by_deleted;
                break;
        }

        this.sortOrder = sort;
        // The caption fills the sort_sentence format with the chosen sort name, and the result is
        // set as the center text.
        String caption = getString(R.string.sort_sentence, getString(title));
        selectionHelper.setCenterText(com.sylalor.colornote.util.DialogFactory.formatWithColor(getAppContext(),
                caption, 0));
    }

    void showDialog(final int id) {
        final DialogFragment dialog = createDialog(id);
        // Posted so the dialog is shown on a later loop pass, and only if isResumed() is still true then.
        // The dialog object is built now, so it sees the selection as it is at this moment.
        handler.post(new Runnable() {
            public void run() {
                if (isResumed()) {
                    dialog.show(getFragmentManager(), "dialog");
                }
            }
        });
    }

    /**
     * Runs the bin query off the main thread with the sort code fixed when the loader was created.
     */
    static class RecycleBinLoader extends androidx.loader.content.CursorLoader {
        int sortOrder;

        public RecycleBinLoader(Context context, int sortOrder) {
            super(context);
            this.sortOrder = sortOrder;
        }

        @Override
        public Cursor loadInBackground() {
            try {
                // On SQLiteException a report is sent and null is returned; onLoadFinished then
                // shows the error text.
                return NoteQuery.queryRecycleBin(getContext(), sortOrder);
            } catch (SQLiteException e) {
                ReportBuilder builder = Reporter.createReport();
                builder.once();
                builder.error("CANNOT LOAD RECYCLEBIN LIST");
                builder.setThrowable(e);
                builder.send();
            }
            return null;
        }
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // The sort code comes from the "SORT" entry that changeSortOrder puts in the bundle;
        // Bundle.getInt gives 0 if that entry is absent.
        RecycleBinLoader loader = new RecycleBinLoader(getActivity(),
                args.getInt("SORT"));
        return loader;
    }

    void showSortMenu(int menuTag, boolean animate) {
        // only the sort menu (2001) is known here
        (menuTag == 2001
                ? MenuFactory.createSortMenuForModel(this, actionHandler)
                : null).showPopup(this, getFragmentManager(), getHostActivity().getMenuBarView().getAnchor(), animate);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after the base onResume has handled pending refresh and restore, then repaints only
        // if the theme key changed.
        applyTheme(getActivity());

    }

    @Override
    protected BottomMenu createBottomMenu() {
        // Wraps the bottom_menu_layout view inside this fragment's layout; the base listener calls
        // this when an action mode starts.
        return new BottomMenu(getActivity(),
                getView().findViewById(R.id.bottom_menu_layout));
    }

    @Override
    protected boolean onCreateBottomMenu(BottomMenu menu) {
        super.onCreateBottomMenu(menu);
        // Both bottom-menu items route through bottomMenuCallback, which reads the checked rows at
        // tap time.
        menu.setActionListener(bottomMenuCallback);
        menu.addMenuItem(R.id.bottom_menu_restore, R.string.menu_restore,
                R.raw.ic_revert);
        menu.addMenuItem(R.id.bottom_menu_permenently_delete,
                R.string.menu_delete_permanently, R.raw.ic_delete_permanently);
        return true;
    }

    @Override
    protected boolean onPrepareBottomMenu(BottomMenu menu) {
        // The bottom menu is never changed after creation, so false is returned to the action
        // mode.
        return false;
    }

    BottomMenu.OnMenuActionListener bottomMenuCallback = new BottomMenu.OnMenuActionListener() {
        @Override
        public boolean onActionSelected(int id) {
            // The selection is read from the list's checked rows at tap time, replacing any
            // single-item list left by the context menu.
            selectedUris = NoteActions.getCheckedNoteUris(listView,
                            getNotesUri());

            switch (id) {
                case R.id.bottom_menu_permenently_delete:
                    // The delete dialog ends the action mode only if the user confirms; restore
                    // below ends it right after starting.
                    showDialog(D_DELETE);
                    return true;
                case R.id.bottom_menu_restore:
                    NoteActions.restoreNotes(getActivity(), getNotesUri(),
                            getSelectedIds(), operationCallback);
                    finishActionMode();
                    return true;
            }
            return false;
        }
    };

    @Override
    public boolean onMenuAction(int itemId, String tag,
            MenuActionHandler.MenuOrigin origin) {
        // Toolbar and popup actions: sort opens the sort popup, animated when the origin is
        // dialog-like, and empty asks for confirmation first.
        switch (itemId) {
            case R.id.sort:
                showSortMenu(2001, origin.isDialogLike());
                return true;
            case R.id.empty:
                showDialog(D_EMPTY);
                return true;
        }
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        final AdapterView.AdapterContextMenuInfo info;

        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            ColorNote.logError("bad menuInfo");
            return;
        }

        AdapterView<?> listView = (AdapterView<?>) v;
        // The adapter item at the pressed position is a cursor on that note's row; the header
        // shows that note's title.
        Cursor cursor = (Cursor) listView.getAdapter().getItem(info.position);

        if (cursor == null) {
            return;
        }

        NoteItem notes = new NoteItem(cursor);
        menu.setHeaderTitle(notes.getTitle());
        getActivity().getMenuInflater()
                .inflate(R.menu.recycle_bin_context_menu, menu);
    }

    /**
     * Dialog ids for showDialog and createDialog.
     */
    private static final int D_EMPTY = 2;
    private static final int D_DELETE = 3;

    /**
     * Shared by restore and delete: onStart shows host progress and onResult hides it.
     */
    private NoteOperationTask.Callback operationCallback = new NoteOperationTask.Callback() {

        @Override
        public void onResult(NoteOperationTask.Outcome outcome,
                NoteOperationTask.ErrorCode errorCode) {
            // The result can arrive after the fragment is detached; skipping it keeps getActivity() from
            // being used while it is null.
            if (getActivity() == null) {
                return;
            }

            getCallbacks().hideProgress();
            if (outcome == NoteOperationTask.Outcome.FAILURE) {
                // Error codes with no message give 0, and no alert is shown then; others map to a
                // text, with error_could_not_save_note as the fallback.
                int resId = NoteOperationTask.getErrorMessage(errorCode,
                        R.string.error_could_not_save_note);
                if (resId != 0) {
                    com.sylalor.colornote.util.DialogFactory.showAlert(getActivity(),
                            R.string.error, resId);
                }
            }
        }

        @Override
        public void onStart() {
            getCallbacks().showProgress();
        }

    };

    /**
     * Debounced with a 400L interval so repeated taps do not open the viewer twice.
     */
    AdapterView.OnItemClickListener itemClickListener = new DebouncedItemClickListener(400L) {
        @Override
        public void onDebouncedItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            try {
                // Opens the note viewer with the "RECYCLE" tag. Any failure is reported with the
                // exception class and note id instead of crashing.
                Intent i = NoteIntents.viewNoteIntent(getActivity(), getNotesUri(), id,
                        "RECYCLE");
                startActivity(i);
            } catch (Exception e) {
                ReportBuilder builder = Reporter.createReport();
                builder.error("!!RECYCLEBIN VIEW!!");
                builder.setParam("e:" + e.getClass().getSimpleName() +
                        ",ID:" + id);
                builder.send();
            }
        }
    };

    /**
     * Supplies this list to the base selection listener for counts, select-all and range checks.
     */
    AbsListView getAbsListView() {
        return listView;
    }
}
