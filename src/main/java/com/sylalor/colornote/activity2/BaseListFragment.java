/*
 * Base for note-list fragments: it runs the multi-select action mode over the list a subclass
 * supplies, holds refresh and restore requests until the next resume, and passes state to the host
 * activity. The listener from getMultiChoiceListener drives selection: creating the mode resets
 * the range selector, calls onSelectionStarted, locks host navigation, inflates the action menu
 * and builds the optional bottom menu; destroying it hides that menu, calls onSelectionEnded,
 * unlocks navigation and clears actionMode and bottomMenu. The host must implement ListHost, and
 * the notify helpers act only when the host is a Main.
 */
package com.sylalor.colornote.activity2;

import android.app.Activity;
import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.MultiChoiceModeListener;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.activity.Main;
import com.sylalor.colornote.theme.IconDrawableCache;
import com.sylalor.colornote.view.BottomMenu;
import com.sylalor.colornote.view.CheckedRangeSelector;

abstract public class BaseListFragment extends BaseFragment implements
        ListTypeProvider {
    /**
     * Exists only while an action mode is open, and only if createBottomMenu returned one; it is
     * null otherwise.
     */
    protected BottomMenu bottomMenu;
    /**
     * Set by requestRefresh and consumed by the next onResume, which reloads once and clears it.
     */
    private boolean pendingRefresh;
    /**
     * Set by requestRestore; the next onResume calls activate once, unless deactivate clears it
     * first.
     */
    private boolean pendingRestore;
    /**
     * Non-null from onCreateActionMode until onDestroyActionMode, so finishActionMode and
     * getActionMode see null outside a selection.
     */
    protected ActionMode actionMode;
    private boolean active;
    /**
     * Taken from the activity in onAttach; null before the fragment is attached.
     */
    protected ListHost callbacks;
    /**
     * Tracks check changes during one selection for the select-all and select-range items; reset
     * at the start and end of each action mode.
     */
    private CheckedRangeSelector rangeSelector = new CheckedRangeSelector();

    /**
     * Subclasses return their list here; the selection listener reads checked and total counts and
     * applies range and select-all checks through it.
     */
    AbsListView getAbsListView() {
        return null;
    }

    /**
     * Does nothing until the fragment is added. When added, it rebuilds the menu controller before
     * applying the mode.
     */
    public void reloadData(boolean invalidateCache) {
        if (isAdded()) {
            initMenuController();
            handleMode();
        }
    }

    public boolean shouldRetainState() {
        return false;
    }

    /** Called when the FAB of the host is clicked. */
    public void onEmptyStateChanged() {
    }

    public void onSelected() {

    }

    public void onVisibilityChanged(boolean visible) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ListHost, or this cast throws ClassCastException during
        // attach.
        callbacks = (ListHost) activity;
    }

    public void requestRestore() {
        pendingRestore = true;
    }

    public void requestRefresh() {
        pendingRefresh = true;
    }

    /**
     * The instanceof test is also false while getActivity() is null, so a detached fragment skips
     * the call.
     */
    protected void notifyMainTabs(boolean visible, int left, int top) {
        if (getActivity() instanceof Main) {
            ((Main) getActivity()).setTabsVisible(visible, left, top);
        }
    }

    /** The host, which tells the fragment on screen. */
    protected Main getHostController() {
        // Unlike the notify helpers, this cast is unchecked: a host that is not a Main throws
        // ClassCastException, and a detached fragment gets null.
        return (Main) getActivity();
    }

    /** The host's floating button with the given icon and label. */
    protected void setFloatingButton(boolean visible, int iconRes, int labelRes) {
        notifyMainTabs(visible, iconRes, labelRes);
    }

    protected void setFloatingButtonVisible(boolean visible) {
        getHostController().setFloatingButtonVisible(visible);
    }

    protected void notifyMainCollapse(boolean collapsed) {
        if (getActivity() instanceof Main) {
            ((Main) getActivity()).setCollapsed(collapsed);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host's shouldRefresh check runs first, then any queued restore, then any queued
        // reload; each flag is cleared after use, so a request acts on one resume only.
        if (getCallbacks().shouldRefresh(this)) {
            handleMode();
        }

        if (pendingRestore) {
            activate();
            pendingRestore = false;
        }

        if (pendingRefresh) {
            reloadData(false);
            pendingRefresh = false;
        }
    }

    protected void notifyMainState(boolean normal) {
        if (getActivity() instanceof Main) {
            ((Main) getActivity()).setNormalState(normal);
        }
    }

    protected void finishActionMode() {
        if (actionMode == null) {
            return;
        }

        actionMode.finish();
    }

    protected ActionMode getActionMode() {
        return actionMode;
    }

    /** Called after the action mode is created, and before createBottomMenu */
    protected void onSelectionStarted() {
    }

    /** Called after the action mode is destroyed. */
    protected void onSelectionEnded() {
    }

    protected boolean onCreateBottomMenu(BottomMenu menu) {
        return false;
    }

    protected boolean onPrepareBottomMenu(BottomMenu menu) {
        return false;
    }

    /**
     * One listener per fragment. The list calls it for modal multi-choice, and it shares
     * actionMode, bottomMenu and rangeSelector with the methods above.
     */
    private MultiChoiceModeListener multiChoiceListener = new MultiChoiceModeListener() {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            AbsListView listView = getAbsListView();
            switch (item.getItemId()) {
                case R.id.menu_select_all:
                    // Works as a toggle. With 5 of 5 rows checked, the tap ends the action mode;
                    // with 3 of 5, it checks all rows.
                    if (listView.getCheckedItemCount() == listView.getCount()) {
                        finishActionMode();
                    } else {
                        rangeSelector.checkAll(listView);
                    }
                    return true;
                case R.id.menu_select_range:
                    // The action mode is invalidated afterwards so onPrepareActionMode reruns and
                    // updates the range item's state.
                    rangeSelector.checkRange(listView);
                    if (getActionMode() != null) {
                        getActionMode().invalidate();
                    }
                    return true;
            }
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Returning false keeps the action mode from starting while the fragment is detached.
            if (getActivity() == null) {
                return false;
            }

            // The selector is cleared before onSelectionStarted so subclasses start from an empty
            // range.
            rangeSelector.reset();
            onSelectionStarted();

            // Paired with unlockNavigation in onDestroyActionMode.
            getCallbacks().lockNavigation();
            actionMode = mode;
            menu.clear();
            getActivity().getMenuInflater()
                    .inflate(R.menu.action_mode_note_list, menu);

            final MenuItem item = menu.findItem(R.id.menu_select_all);
            item.setIcon(IconDrawableCache.getInstance(getAppContext())
                    .getTitleIcon(R.raw.ic_select_all));

            final MenuItem item2 = menu.findItem(R.id.menu_select_range);
            item2.setIcon(IconDrawableCache.getInstance(getAppContext())
                    .getTitleIcon(R.raw.ic_select_range));

            // Built after onSelectionStarted and before the mode is prepared, so
            // onPrepareBottomMenu receives it. The subclass fills it in onCreateBottomMenu before
            // it is shown and animated in.
            bottomMenu = createBottomMenu();
            if (bottomMenu != null) {
                onCreateBottomMenu(bottomMenu);
                bottomMenu.setVisibility(View.VISIBLE);
                bottomMenu.animateIn();
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            rangeSelector.reset();

            // createBottomMenu may return null, in which case there is no bottom menu to hide.
            if (bottomMenu != null) {
                bottomMenu.setVisibility(View.GONE);
                bottomMenu.clearMenu();
            }
            // onSelectionEnded runs before navigation is unlocked and before the fields are
            // cleared, so subclasses can still reach actionMode here.
            onSelectionEnded();
            getCallbacks().unlockNavigation();
            actionMode = null;
            bottomMenu = null;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                long id, boolean checked) {
            rangeSelector.recordCheckChange(position, checked);
            AbsListView listView = getAbsListView();
            // The title shows checked over total, for example "3/12" with 3 of 12 rows checked.
            mode.setTitle(listView.getCheckedItemCount() + "/"
                    + listView.getCount());
            // The invalidate triggers onPrepareActionMode, which re-checks whether the range item
            // should be enabled.
            mode.invalidate();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Change the menu state
            MenuItem item2 = menu.findItem(R.id.menu_select_range);
            if (item2 != null) {
                // The range item is enabled only once the selector has recorded two positions.
                if (rangeSelector.hasTwoPositions()) {
                    item2.getIcon().setAlpha(255);
                    item2.setEnabled(true);
                } else {
                    // Integer arithmetic gives 510 / 5 = 102, which dims the icon to about 40%
                    // opacity.
                    item2.getIcon().setAlpha(255 * 2 / 5);
                    item2.setEnabled(false);
                }
            }

            // The subclass hook's result becomes this method's return value, which tells the
            // action mode whether its menu was updated.
            return onPrepareBottomMenu(bottomMenu);
        }

    };

    protected MultiChoiceModeListener getMultiChoiceListener() {
        return multiChoiceListener;
    }

    protected ListHost getCallbacks() {
        return callbacks;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Clearing pendingRestore here cancels an activate that requestRestore queued for the next
     * resume.
     */
    public void deactivate() {
        active = false;
        pendingRestore = false;
    }

    public void cancelRefresh() {
        pendingRefresh = false;
    }

    public void activate() {
        active = true;
    }

    protected BottomMenu createBottomMenu() {
        return null;
    }

    /** The list type, which picks the entries of the sort menu. */
    public int getSortOrder() {
        return getListType();
    }

    public Context getHostContext() {
        return getActivity();
    }
}
