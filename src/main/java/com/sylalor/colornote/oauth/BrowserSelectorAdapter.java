/*
 * Feeds a spinner with browser choices loaded in the background. The item list always begins with
 * a null entry that stands for the default browser. The constructor creates that entry and starts
 * loader 101 in the activity's loader manager. Its BrowserLoader asks BrowserFinder for browsers
 * and resolves each app's label and icon off the UI thread. BrowserCallbacks then rebuilds the
 * list as the null entry plus the loaded rows and notifies the spinner. The chooser dialog relies
 * on position zero being that null entry.
 */
package com.sylalor.colornote.oauth;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

import java.util.ArrayList;
import java.util.List;

public class BrowserSelectorAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<BrowserItem> items;

    /**
     * One spinner row: the browser, its app label, and its icon, which is null when the app could
     * not be looked up.
     */
    public static final class BrowserItem {
        final BrowserInfo info;
        final CharSequence label;
        final Drawable icon;
        BrowserItem(BrowserInfo info, CharSequence label, Drawable icon) {
            this.info = info;
            this.label = label;
            this.icon = icon;
        }
    }

    public BrowserSelectorAdapter(FragmentActivity activity) {
        context = activity;
        // The list must exist before initLoader, since the loader manager may deliver an existing
        // result during that call.
        resetItems();
        activity.getSupportLoaderManager().initLoader(101, null, new BrowserCallbacks());
    }

    /**
     * Replaces the list rather than clearing it, leaving only the default entry at position zero.
     */
    private void resetItems() {
        items = new ArrayList<>();
        items.add(null);
    }

    @Override
    public BrowserItem getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.item_browser_selector, parent, false);
        }

        BrowserItem browserItem = items.get(position);

        TextView labelView = v.findViewById(R.id.browser_label);
        ImageView iconView = v.findViewById(R.id.browser_icon);

        // Null is the default-browser entry. An item with no BrowserInfo shows the
        // internal-browser label and the app's own icon, though rows from the loader always carry
        // a BrowserInfo.
        if (browserItem == null) {
            labelView.setText(R.string.default_browser);
            iconView.setImageResource(R.drawable.browser_icon);
        } else {
            BrowserInfo b = browserItem.info;
            if (b == null) {
                labelView.setText(R.string.internal_browser);
                iconView.setImageResource(R.mipmap.icon);
            } else {
                labelView.setText(browserItem.label);
                iconView.setImageDrawable(browserItem.icon);
            }
        }
        return v;
    }

    /**
     * Loads the browser rows and keeps the last delivered list, so a restarted loader can show it
     * at once.
     */
    private static class BrowserLoader extends androidx.loader.content.AsyncTaskLoader<List<BrowserItem>> {
        private List<BrowserItem> cachedResult;
        BrowserLoader(Context context) {
            super(context);
        }

        @Override
        public void deliverResult(List<BrowserItem> data) {
            // After a reset the result is dropped and not passed on.
            if (isReset()) {
                cachedResult = null;
                return;
            }
            cachedResult = data;

            super.deliverResult(data);
        }

        @Override
        public List<BrowserItem> loadInBackground() {
            List<BrowserInfo> info = BrowserFinder.getInstance().findBrowsers(getContext());
            // Finding no browser at all is reported at once, with the device brand and model,
            // before an empty list is returned.
            if (info.size() == 0) {
                ReportBuilder builder = Reporter.newReport();
                builder.warning("AUTH BROWSER NOT AVAILABLE");
                builder.setParam(Build.BRAND + ":" + Build.MODEL);
                builder.setImmediate(true);
                builder.send();
            }
            ArrayList<BrowserItem> list = new ArrayList<>(info.size());
            PackageManager packageManager = getContext().getPackageManager();
            for (BrowserInfo bi : info) {
                CharSequence label = null;
                Drawable icon = null;
                try {
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(bi.packageName, 0);
                    label = packageManager.getApplicationLabel(applicationInfo);
                    icon = packageManager.getApplicationIcon(bi.packageName);
                    list.add(new BrowserItem(bi, label, icon));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    list.add(new BrowserItem(bi, bi.packageName, null));
                }
            }

            return list;
        }

        @Override
        public void onCanceled(List<BrowserItem> data) {
            cachedResult = null;
            super.onCanceled(data);
        }

        @Override
        protected void onReset() {
            cachedResult = null;
        }

        /**
         * A cached list is delivered first, and a fresh load is forced every time, so the rows are
         * refreshed whenever loading starts.
         */
        @Override
        protected void onStartLoading() {
            if (cachedResult != null) {
                deliverResult(cachedResult);
            }
            forceLoad();
        }

    }

    private final class BrowserCallbacks implements androidx.loader.app.LoaderManager.LoaderCallbacks<List<BrowserItem>> {
        List<BrowserItem> loadedBrowsers;
        @Override
        public androidx.loader.content.Loader<List<BrowserItem>> onCreateLoader(int arg0, Bundle arg1) {
            return new BrowserLoader(context);
        }

        @Override
        public void onLoadFinished(androidx.loader.content.Loader<List<BrowserItem>> loader,
                      List<BrowserItem> data) {
            // The same list instance delivered again, as when the cached result is re-sent, causes
            // no rebuild. Example: if cached list L arrives while loadedBrowsers is L, nothing
            // changes; if a new list M arrives, the items become null followed by M's rows. A null
            // result leaves only the default entry.
            if (data == null || loadedBrowsers != data) {
                loadedBrowsers = data;
                resetItems();
                if (data != null) {
                    items.addAll(data);
                }
                notifyDataSetChanged();
            }
        }

        @Override
        public void onLoaderReset(androidx.loader.content.Loader<List<BrowserItem>> loader) {
            // Drops all loaded rows but keeps the default entry; loadedBrowsers is left as it was.
            resetItems();
            notifyDataSetChanged();
        }

    }
}
