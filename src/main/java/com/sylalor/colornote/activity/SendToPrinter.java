/*
 * Prints a stored share entry by rendering its subject and styled text as a simple HTML page in a
 * WebView that is never added to the layout. Once the page loads, the WebView's print adapter is
 * handed to PrintManager. The adapter is wrapped so the activity learns when the job ends. The
 * printFinished and resumed flags make it close at whichever comes later: the end of printing or
 * its return to the foreground.
 */
package com.sylalor.colornote.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.compat.ThemeUtils;
import com.sylalor.colornote.share.ShareIntents;

public class SendToPrinter extends AppCompatActivity {

    WebView webView;
    /**
     * Set by the wrapper's onFinish and cleared by onStart; onResume checks it so the activity
     * closes when printing ended while it was paused.
     */
    boolean printFinished;
    /**
     * True between onResume and onPause; onFinish calls finish directly only while the activity is
     * in the foreground.
     */
    boolean resumed;

    private void printWebView(WebView webView) {
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);

        // The WebView's own adapter does the layout and writing, and the wrapper adds only the
        // start and finish bookkeeping.
        PrintDocumentAdapter printAdapter = new PrintAdapterWrapper(webView.createPrintDocumentAdapter());
        String jobName = getString(R.string.app_name);

        printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
    }

    private static String toHtml(CharSequence s) {
        if (s == null) {
            return "";
        }
        // Example: "a<b\nc" becomes "a&lt;b<br>c".
        return TextUtils.htmlEncode(s.toString()).replace("\n", "<br>");
    }

    protected void showPrintPage(final String title, final CharSequence text) {
        webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                return false;
            }

            @Override
            public void onPageFinished(WebView webview, String url) {
                // Printing is started only once the page has finished loading; the field is then
                // cleared.
                printWebView(webview);
                webView = null;
            }
        });

        // Title and text are HTML-escaped with line breaks kept before being placed into the HTML;
        // a null value becomes empty.
        String content = "<html><body><h1>" + toHtml(title) + "</h1><p>" + toHtml(text) + "</p></body></html>";
        webView.loadDataWithBaseURL(null, content, "text/HTML", "UTF-8", null);
    }

    /**
     * Passes every callback to the wrapped adapter, and also records job start and finish in the
     * outer activity's printFinished flag.
     */
    public class PrintAdapterWrapper extends PrintDocumentAdapter {
        private final PrintDocumentAdapter delegate;

        public PrintAdapterWrapper(PrintDocumentAdapter delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onFinish() {
            delegate.onFinish();
            printFinished = true;
            if (resumed) {
                finish();
            }
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
            delegate.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, metadata);
        }

        @Override
        public void onStart() {
            delegate.onStart();
            printFinished = false;
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                WriteResultCallback callback) {
            delegate.onWrite(pages, destination, cancellationSignal, callback);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        long shareId = intent.getLongExtra("SHARE_ID", 0);
        ShareIntents.ShareEntry shareEntry = ShareIntents.takeEntry(shareId);

        // The entry is taken before this check, so it is fetched even when the activity then
        // closes at once.
        if (!ThemeUtils.isPrintingSupported()) {
            finish();
            return;
        }

        if (shareEntry == null) {
            finish();
            return;
        }

        String subject = shareEntry.subject;
        CharSequence spanned = shareEntry.spanned;
        // Closes without printing only when both subject and text are null or empty; if just one
        // is empty, the page has an empty heading or paragraph.
        if (TextUtils.isEmpty(subject) && TextUtils.isEmpty(spanned)) {
            finish();
            return;
        }
        showPrintPage(subject, spanned);
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (printFinished) {
            finish();
        }
    }

}
