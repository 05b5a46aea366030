/*
 * Runs note search on top of a host-provided search box and keeps a short, persisted list of
 * recent queries. Each text change trims the box into query. An empty query shows the history
 * list; a non-empty one restarts loader 0, whose SearchCursorLoader queries notes off the main
 * thread and hands a cursor to onLoadFinished for the result list. History is read from shared
 * preferences as a JSON array in onCreate, edited in memory, and written back in closeSearch.
 * openSearch and closeSearch attach and detach the box; onResume and onPause drive them when
 * ScreenLayout.isFlagEnabled is false, reloadData and cancelRefresh when it is true.
 */
package com.sylalor.colornote.activity2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ScreenLayout;
import com.sylalor.colornote.ThemeManager;
import com.sylalor.colornote.activity.Main;
import com.sylalor.colornote.data.NoteColumns;
import com.sylalor.colornote.data.NoteIntents;
import com.sylalor.colornote.data.NoteQuery;
import com.sylalor.colornote.menu.MenuActionHandler;
import com.sylalor.colornote.menu.MenuBarController;
import com.sylalor.colornote.theme.ThemePalette;
import com.sylalor.colornote.util.DialogFactory;
import com.sylalor.colornote.view.DebouncedClickListener;
import com.sylalor.colornote.view.DebouncedItemClickListener;
import com.sylalor.colornote.view.NoteListCursorAdapter;
import com.sylalor.colornote.view.NoteEditorHost;
import com.sylalor.colornote.view.SearchHistoryAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as the callbacks for its own loader, which always uses id 0.
 */
public class SearchFragment extends BaseListFragment implements
androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {

    private View rootView;

    /**
     * Most recent first, capped at eight entries by addToHistory; this same list object is handed
     * to every SearchHistoryAdapter built in showHistory.
     */
    private ArrayList<String> history = new ArrayList<String>();
    private SearchHistoryAdapter historyAdapter;

    /**
     * The trimmed search text, shared by the watcher, the click handlers and the loader arguments.
     * It can be null when the arguments carry no "QUERY" key, because Bundle.getString returns
     * null for a missing key.
     */
    String query = "";

    private ListView resultList;
    private ListView historyList;

    private View resultContainer;
    private CursorAdapter resultAdapter;
    private EditText searchEditText;

    /**
     * Captured in openSearch before switching to adjust-resize, and restored by closeSearch.
     */
    private int savedSoftInputMode;
    /**
     * This and the next two fields cache the floating button's last applied state, so
     * updateSearchIcon only touches the button on a change or when forced.
     */
    private boolean clearVisible;
    private int clearIconRes;
    private int clearTextRes;
    /**
     * The last delivered cursor, kept so that a redelivery of the same object can be ignored.
     */
    private Cursor cursor;

    /**
     * LOADING hides both the history list and the result container.
     */
    enum DisplayState {
        HISTORY,
        RESULT,
        LOADING
    }

    /**
     * Holds one fixed query; runSearch replaces the loader for every new query rather than
     * updating this field.
     */
    static class SearchCursorLoader extends androidx.loader.content.CursorLoader {
        String query;

        public SearchCursorLoader(Context context, String query) {
            super(context);
            this.query = query;
        }

        @Override
        public Cursor loadInBackground() {
            try {
                return NoteQuery.searchNotes(this.getContext(), query);
            } catch (SQLiteException e) {
                return null;
            }
        }
    }

    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Typing "  milk " gives "milk", while whitespace alone gives "" and switches back to
            // history.
            query = s.toString().trim();
            if (TextUtils.isEmpty(query)) {
                showHistory();
            } else {
                runSearch(query);
            }
            // Not forced, so the button is only redrawn when the icon, label or visibility
            // actually changes.
            updateSearchIcon(false);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    };

    @Override
    public void onMenuBuilt(MenuBarController menubar) {
        menubar.setMenuListener(NoteEditorHost.ToolbarMode.SEARCH);
    }

    @Override
    public void onMenuShown(MenuBarController menubar) {
    }

    @Override
    public void onMenuHidden(MenuBarController menubar) {
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        // An already non-empty query on the instance takes precedence over the creation argument.
        if (getArguments() != null && TextUtils.isEmpty(this.query)) {
            this.query = getArguments().getString("QUERY");
        }

        // Reads preferences through getActivity(), so this needs an attached activity.
        loadHistory();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search, null);
        historyList = (ListView) rootView.findViewById(R.id.history_list);

        resultContainer = rootView.findViewById(R.id.result_container);
        resultList = (ListView) rootView.findViewById(R.id.result_list);

        resultList.setEmptyView(rootView.findViewById(R.id.emptyview));
        // The 400 ms debounce absorbs repeated taps. The query is recorded in history before the
        // note is opened, and id is the row id supplied by the result adapter.
        resultList.setOnItemClickListener(new DebouncedItemClickListener(400L) {
            @Override
            public void onDebouncedItemClick(AdapterView<?> parent, View view, int position, long id) {
                addToHistory(query);
                Intent intent = NoteIntents.searchNoteIntent(getActivity(),
                        NoteColumns.NoteColumnsKeys.CONTENT_URI, id, query);

                startActivity(intent);
            }
        });

        historyList.setOnItemClickListener(new DebouncedItemClickListener(400L) {
            @Override
            public void onDebouncedItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (searchEditText != null) {
                    // setText fires textWatcher while it is attached, which updates query and runs
                    // the search. The cursor is then moved to the end of the text.
                    searchEditText.setText(history.get(position));
                    searchEditText.setSelection(searchEditText.getText().length());
                }
            }
        });

        // Picks the initial panel. A query restored from arguments starts loading right away, even
        // before the search box is attached.
        if (query == null || "".equals(query)) {
            showHistory();
        } else {
            runSearch(query);
        }

        return rootView;
    }

    void applyColors() {
        ThemePalette palette = ThemeManager.getPalette(getActivity());
        final int listBackground = palette.getTextPrimaryColor(5);
        rootView.setBackgroundColor(listBackground);

        // getView() is non-null here because applyColors only runs from onResume, after
        // onCreateView has returned the view.
        View emptyView = getView().findViewById(R.id.emptyview);
        ((TextView) emptyView).setTextColor(palette.getTextPrimaryColor(4));

        // The cache color hint matches the background so that scrolling does not flash a different
        // color.
        resultList.setCacheColorHint(listBackground);
        historyList.setCacheColorHint(listBackground);
    }

    public static SearchFragment newInstance(String query) {
        SearchFragment f = new SearchFragment();

        Bundle b = new Bundle();
        b.putString("QUERY", query);
        f.setArguments(b);

        return f;
    }

    @Override
    public void onResume() {
        super.onResume();

        applyColors();
        // When the flag is off, the lifecycle opens the box and shows the keyboard only if there
        // is no query yet.
        if (!ScreenLayout.isFlagEnabled(getContext())) {
            openSearch(TextUtils.isEmpty(query));
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        updateSearchIcon(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!ScreenLayout.isFlagEnabled(getContext())) {
            closeSearch();
        }
    }

    /**
     * Hooks up the search box and optionally shows the keyboard.
     */
    private void openSearch(boolean showKeyboard) {
        if (getActivity() == null) {
            return;
        }
        savedSoftInputMode = getActivity().getWindow().getAttributes().softInputMode;
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Listeners are added once per open. closeSearch nulls the field, so the next open fetches
        // the box and attaches them again.
        if (searchEditText == null) {
            searchEditText = getSearchEditText();
            searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The keyboard action records the current query and hides the keyboard;
                    // returning true consumes the event.
                    addToHistory(query);
                    DialogFactory.hideSoftInput(getActivity(),
                            searchEditText, false);
                    return true;
                }
            });
            searchEditText.addTextChangedListener(textWatcher);
            // Pushes the stored query into the box, and the text change re-triggers the search
            // through the watcher.
            setQuery(query);
        }
        searchEditText.requestFocus();

        if (showKeyboard) {
            // After a 100 ms delay the keyboard is shown only if the fragment is still attached
            // and the box is still open and visible.
            searchEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && searchEditText != null) {
                        if (searchEditText.isShown()) {
                            showKeyboard();
                        }
                    }
                }
            }, 100);
        }
    }

    /**
     * Detaches the search box, saves the history and restores the soft input mode.
     */
    private void closeSearch() {
        if (getActivity() == null) {
            return;
        }

        if (searchEditText != null) {
            // Listeners are removed before the field is dropped, so later edits to the host's box
            // no longer reach this fragment.
            searchEditText.setOnEditorActionListener(null);
            searchEditText.removeTextChangedListener(textWatcher);
            DialogFactory.hideSoftInput(getActivity(),
                    searchEditText, false);
            searchEditText = null;
        }
        // Saving happens only here, so history changes persist when the search closes.
        saveHistory();
        getActivity().getWindow().setSoftInputMode(savedSoftInputMode);
    }

    @Override
    public boolean onMenuAction(int id, String tag, MenuActionHandler.MenuOrigin origin) {
        switch (id) {
            case R.id.search_clear:
                if (searchEditText != null) {
                    // Emptying the box goes through the watcher, which clears query and shows
                    // history.
                    searchEditText.setText("");
                    showKeyboard();
                }
                return true;
        }
        return false;
    }

    private boolean isMainSearchActive() {
        if (getActivity() instanceof Main) {
            return ((Main) getActivity()).isSearchActive();
        }
        return false;
    }

    private void updateSearchIcon(boolean force) {
        if (!ScreenLayout.isFlagEnabled(getContext())) {
            return;
        }
        if (!getHostController().isCurrentFragment(this)) {
            return;
        }

        // A non-empty query shows the clear icon. With an empty query the button is hidden while
        // Main reports an active search; otherwise it shows a cursor icon labelled "search".
        boolean isClearVisible = !TextUtils.isEmpty(query);
        int clearIcon = R.drawable.ic_vector_clear;
        int clearLabel = R.string.clear;
        if (!isClearVisible) {
            if (isMainSearchActive()) {
                isClearVisible = false;
            } else {
                clearIcon = R.drawable.ic_vector_cursor;
                clearLabel = R.string.search;
                isClearVisible = true;
            }
        }
        if (force || this.clearIconRes != clearIcon || this.clearTextRes != clearLabel || this.clearVisible != isClearVisible) {
            this.setFloatingButton(true, clearIcon, clearLabel);
            setFloatingButtonVisible(isClearVisible);
            this.clearIconRes = clearIcon;
            this.clearTextRes = clearLabel;
            this.clearVisible = isClearVisible;
        }
    }

    /**
     * Starts loading the results for the query.
     *
     * @param query
     */
    private void runSearch(String query) {
        if (TextUtils.isEmpty(query)) {
            return;
        }

        // The loading state is entered only while no results are listed, so the old results stay
        // visible while a new query loads.
        if (resultList.getCount() == 0) {
            showState(DisplayState.LOADING);
        }

        Bundle b = new Bundle();
        b.putString("QUERY", query);

        // restartLoader drops the previous loader for id 0, so only the latest query's results are
        // delivered.
        getLoaderManager().restartLoader(0, b, this);
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        String query = bundle.getString("QUERY");
        return new SearchCursorLoader(getActivity(), query);
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> cLoader,
                               Cursor cursor) {
        if (cursor != null && cursor == this.cursor) {
            // the same cursor was delivered again, ignore this result
            return;
        }

        // Recorded before the activity check, so a result arriving while detached still counts as
        // already seen.
        this.cursor = cursor;
        if (getActivity() == null) {
            return;
        }

        if (cursor != null) {
            // The adapter is created once; after that, changeCursor swaps in the new cursor, and
            // CursorAdapter closes the one it replaces.
            if (resultAdapter == null) {
                resultAdapter = NoteListCursorAdapter.ofNotes(getActivity(),
                        cursor, 1);
            } else {
                resultAdapter.changeCursor(cursor);
            }
            resultList.setAdapter(resultAdapter);
        } else {
            // On a null cursor the previous adapter stays in place and the RESULT state is still
            // shown below.
            Toast.makeText(getActivity(),
                    R.string.error, Toast.LENGTH_LONG)
                    .show();
        }
        showState(DisplayState.RESULT);
    }

    public void setQuery(String query) {
        this.query = query;
        // An empty query clears the box. A non-empty one is only written when it differs from the
        // current text, which avoids a redundant watcher callback and a repeated search.
        if (searchEditText != null) {
            if (TextUtils.isEmpty(query)) {
                searchEditText.setText("");
            } else {
                if (!this.query.equals(searchEditText.getText().toString())) {
                    searchEditText.setText(this.query);
                    searchEditText.setSelection(searchEditText.getText().length());
                }
            }
        }
    }

    public void showKeyboard() {
        if (searchEditText != null) {
            DialogFactory.showSoftInput(getActivity(),
                    searchEditText);
        }
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> arg0) {
        // no op
    }

    @Override
    public void onEmptyStateChanged() {
        // An empty state is handled the same way as tapping the clear action.
        onMenuAction(R.id.search_clear, null, MenuActionHandler.MenuOrigin.FAB_BOTTOM);
    }

    @Override
    public void cancelRefresh() {
        super.cancelRefresh();
        if (ScreenLayout.isFlagEnabled(getContext())) {
            closeSearch();
        }
    }

    @Override
    public void reloadData(boolean onResume) {
        super.reloadData(onResume);

        // Skipped when isAdded() is false.
        if (!isAdded()) {
            return;
        }

        if (ScreenLayout.isFlagEnabled(getContext())) {
            // Forced, because the host may have reset the floating button since this fragment was
            // last current.
            updateSearchIcon(true);

            // The keyboard opens only when this is not a resume and no query has been typed.
            boolean shouldShowKeyboard = !onResume && TextUtils.isEmpty(query);
            openSearch(shouldShowKeyboard);
        }
    }

    @Override
    public int getListType() {
        return 5;
    }

    private void showState(DisplayState state) {
        if (state == DisplayState.RESULT) {
            historyList.setVisibility(View.INVISIBLE);
            resultContainer.setVisibility(View.VISIBLE);
        } else if (state == DisplayState.HISTORY) {
            historyList.setVisibility(View.VISIBLE);
            resultContainer.setVisibility(View.INVISIBLE);
        } else if (state == DisplayState.LOADING) {
            historyList.setVisibility(View.INVISIBLE);
            resultContainer.setVisibility(View.INVISIBLE);
        }
    }

    private void loadHistory() {
        // Clearing first keeps repeated calls from duplicating entries.
        history.clear();

        // Needs an attached activity; called from onCreate, where getActivity() is expected to be set.
        Activity activity = getActivity();
        SharedPreferences pref = activity.getSharedPreferences("SEARCH_HISTORY", Context.MODE_PRIVATE);
        String jsonHistory = pref.getString("HISTORY", null);
        if (jsonHistory != null) {
            try {
                JSONArray ja = new JSONArray(jsonHistory);
                for (int i = 0; i < ja.length(); i++) {
                    history.add(ja.getString(i));
                }


            } catch (JSONException e) {

            }
        }
    }

    private void saveHistory() {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("SEARCH_HISTORY", Context.MODE_PRIVATE).edit();
        editor.putString("HISTORY", new JSONArray(history).toString());
        editor.apply();
    }

    private void showHistory() {
        // Detaches the results from the list, then builds a fresh history adapter each time
        // history is shown.
        resultList.setAdapter(null);
        showState(DisplayState.HISTORY);
        historyAdapter = new SearchHistoryAdapter(getActivity(), history);
        historyAdapter.setDeleteClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                try {
                    // The tag holds the row position, and unboxing to int makes remove drop by
                    // index rather than by value. A stale position out of range is ignored.
                    int index = (Integer) v.getTag();
                    history.remove(index);
                    historyAdapter.notifyDataSetChanged();
                } catch (IndexOutOfBoundsException e) {
                    // ignore
                }
            }
        });
        historyList.setAdapter(historyAdapter);
    }

    private void addToHistory(String query) {
        // Removing first moves a repeated query to the front: adding "b" to [a, b, c] gives [b, a,
        // c]. An empty query is removed and not re-added. A ninth entry pushes index 8, the
        // oldest, out.
        history.remove(query);
        if (TextUtils.isEmpty(query)) {
            return;
        }

        history.add(0, query);
        if (history.size() > 8) {
            history.remove(8);
        }
        if (historyAdapter != null) {
            historyAdapter.notifyDataSetChanged();
        }
    }


}
