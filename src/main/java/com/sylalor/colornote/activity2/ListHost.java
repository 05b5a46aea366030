/*
 * Host-activity callbacks for navigation locking, progress display and refresh decisions.
 */
package com.sylalor.colornote.activity2;

public interface ListHost {
    void lockNavigation();

    void unlockNavigation();

    void showProgress();

    void hideProgress();

    boolean shouldRefresh(BaseListFragment fragment);
}
