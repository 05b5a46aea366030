/*
 * Tracks which list positions the user checks, newest first, so that checkRange can check the
 * items between the last two. checkAll and checkRange set ignoreChanges while they check items,
 * and recordCheckChange drops any calls made during that time.
 */
package com.sylalor.colornote.view;

import android.widget.AbsListView;

import java.util.LinkedList;

/**
 * Remembers the most recently checked list positions so the items between the last two can be checked.
 */
public class CheckedRangeSelector {
    /**
     * Newest entry first, so index 0 is the latest check and index 1 the one before it.
     */
    private LinkedList<Integer> selectedPositions = new LinkedList<>();
    private boolean ignoreChanges = false;

    public boolean hasTwoPositions() {
        return (selectedPositions.size() >= 2);
    }

    public void reset() {
        selectedPositions.clear();
        ignoreChanges = false;
    }

    public void checkAll(AbsListView listView) {
        ignoreChanges = true;
        int count = listView.getCount();
        for (int i = 0; i < count; i++) {
            listView.setItemChecked(i, true);
        }
        ignoreChanges = false;
    }

    public void checkRange(AbsListView listView) {
        if (hasTwoPositions()) {
            int position0 = selectedPositions.get(0);
            int position1 = selectedPositions.get(1);
            if (position0 > position1) {
                int tmp = position0;
                position0 = position1;
                position1 = tmp;
            }
            ignoreChanges = true;
            int count = listView.getCount();
            // Example: checking 7 and then 3 gives [3, 7], and the loop checks 3 through 6,
            // leaving 7 as it was. The loop runs only while position1 is below the list's current
            // count.
            if (count > position1) {
                for (int i = position0; i < position1; i++) {
                    listView.setItemChecked(i, true);
                }
            }
            // Cleared even when the count check fails, so the next range needs two new checks.
            selectedPositions.clear();
            ignoreChanges = false;
        }
    }

    // Changes made by checkAll/checkRange themselves are not recorded
    public void recordCheckChange(int position, boolean checked) {
        if (ignoreChanges) {
            return;
        }
        // Boxed so that remove(Object) removes by value; remove(int) would treat the position as
        // an index.
        Integer pos = position;
        if (checked) {
            selectedPositions.addFirst(pos);
        } else if (selectedPositions.contains(pos)) {
            selectedPositions.remove(pos);
        } else {
            // Unchecking a position that was never recorded discards every recorded position.
            selectedPositions.clear();
        }
    }

}
