/*
 * Wraps DialogFragment so that an instance recreated from saved state never rebuilds its content.
 * onCreate, onCreateView and onCreateDialog each check the saved Bundle, and on restore the
 * fragment turns non-cancelable, dismisses itself allowing state loss, and supplies only a null
 * view and a placeholder dialog. Subclasses build the real UI through createDialog and the
 * optional createView and onInitialize hooks, which run only for a fresh instance. Both show and
 * dismiss use the allowing-state-loss variants.
 */
package com.sylalor.colornote.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sylalor.commons.reporter.Reporter;
import com.sylalor.commons.reporter.ReportBuilder;

public abstract class BaseDialogFragment extends DialogFragment {

    // A restored instance is dismissed instead of being rebuilt
    
    @SuppressWarnings("null")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Made non-cancelable before dismissing, and onInitialize is skipped for a restored
            // instance.
            setCancelable(false);
            dismissAllowingStateLoss();
        } else {
            onInitialize();
        }
    }
    
    @Override
    public final android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container,
            Bundle savedInstanceState) {
        // A null view on restore matches the dismissal done in onCreate.
        if (savedInstanceState != null) {
            return null;
        } else {
            return createView(inflater, container);
        }
    }

    /**
     * Hook for subclass setup, called from onCreate only when there is no saved state; empty by
     * default.
     */
    public void onInitialize() {
        
    }

    
    @Override
    public void dismiss() {
        // Overrides dismiss to call the parent's dismissAllowingStateLoss.
        super.dismissAllowingStateLoss();
    }


    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            return createDefaultDialog();
        } else {
            // When getShowsDialog() is false the real dialog is not built either, and a placeholder that
            // dismisses itself is returned.
            if (!getShowsDialog()) {
                return createDefaultDialog();
            }
            return createDialog();
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        // Adds the fragment in a new transaction and commits it through commitAllowingStateLoss().
        ft.commitAllowingStateLoss();
    }
    
    /**
     * Returns a plain AppCompatDialog with the fragment's theme, so the framework still gets a
     * non-null dialog while the fragment is already being dismissed.
     */
    protected Dialog createDefaultDialog() {
        setCancelable(false);
        dismissAllowingStateLoss();
        return new AppCompatDialog(getContext(), getTheme());
    }

    public abstract Dialog createDialog();

    public View createView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }
    
    @SuppressWarnings("null")
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        // A missing dialog is reported once as critical, with the class name and whether state was
        // restored, and the fragment is then dismissed rather than left without a window.
        if (getDialog() == null) {
            ReportBuilder builder = Reporter.newReport();
            builder.once();
            builder.critical("Dialog null onActivityCreated");
            builder.setParam("class:" + getClass().getName() + ",savedInstance:" + (savedInstanceState != null));
            builder.send();
            
            setCancelable(false);
            dismissAllowingStateLoss();
        }
        
        super.onActivityCreated(savedInstanceState);
        
        // onDialogShown runs only for a fresh instance whose dialog exists, and only after
        // super.onActivityCreated has returned.
        if (savedInstanceState == null && getDialog() != null) {
            onDialogShown();
        }
    }
    
    public void onDialogShown() {
    }


}
