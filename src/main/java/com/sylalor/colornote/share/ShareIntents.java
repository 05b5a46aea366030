/*
 * Sends note text to other apps through the Android share chooser. share() picks the route: text
 * over 120 KB goes out as an HTML file attached by URI, and so does text whose plain-text chooser
 * fails with a too-large transaction; other text goes as a text/plain intent. The plain route
 * stores subject, text and styled text in a static map under a fresh id. It then passes that id as
 * "SHARE_ID" to the app's own clipboard, printer and attachment targets. takeEntry hands an entry
 * out once and removes it, and clearEntries drops every stored entry.
 */
package com.sylalor.colornote.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;
import com.sylalor.colornote.ViewUtils;
import com.sylalor.colornote.activity.SendAsAttachment;
import com.sylalor.colornote.activity.SendToClipboard;
import com.sylalor.colornote.activity.SendToPrinter;
import com.sylalor.colornote.compat.ThemeUtils;
import com.sylalor.colornote.compat.Toaster;
import com.sylalor.colornote.error.ErrorClassifier;
import com.sylalor.colornote.util.Assertions;
import com.sylalor.commons.reporter.ReportBuilder;
import com.sylalor.commons.reporter.Reporter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ShareIntents {
    /**
     * One share request's subject, plain text and styled text, kept in the map until taken by its
     * id.
     */
    public static class ShareEntry {
        public String subject;
        public String text;
        public CharSequence spanned;

        public ShareEntry(String subject, String text, CharSequence spanned) {
            this.subject = subject;
            this.text = text;
            this.spanned = spanned;
        }
    }

    /**
     * getAndIncrement hands out 1, 2, 3 and so on, so each stored entry gets a key not used before
     * in this process.
     */
    private static AtomicLong nextId = new AtomicLong(1);
    /**
     * An entry stays here until takeEntry(id) or clearEntries() removes it; entries that are never
     * taken remain.
     */
    private static HashMap<Long, ShareEntry> entries = new HashMap<Long, ShareEntry>();

    public static void clearEntries() {
        entries.clear();
    }

    /**
     * A new array is built on each call; it is passed as EXTRA_EXCLUDE_COMPONENTS to hide these
     * two share handlers from the chooser.
     */
    private static ComponentName[] excludedComponents() {
        ComponentName[] excludedComponents = {
                new ComponentName(
                        "com.facebook.katana",
                        "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAliasCustomization"),
                new ComponentName("com.facebook.katana",
                        "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias")};
        return excludedComponents;
    }

    /**
     * HashMap.remove returns the entry and deletes it, so an unknown or already-taken id yields
     * null.
     */
    public static ShareEntry takeEntry(long id) {
        return entries.remove(id);
    }

    /**
     * Prefers a fixed folder under external storage, creating it if needed. If the folder still
     * does not exist or cannot be written, it falls back to the app's external cache dir, or keeps
     * the first path when that dir is null.
     */
    private static File writeHtmlFile(Context activity, String subject, String text) {

        String path = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/data/colornote/temp/";

        File directory = new File(path);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        if (!directory.exists() || !directory.canWrite()) {
            File cacheDir = activity.getExternalCacheDir();
            if (cacheDir != null) {
                directory = cacheDir;
            }
        }
        // The name is "note" plus the current millisecond time, so files made at different moments
        // do not overwrite each other.
        File file = new File(directory, "note" + System.currentTimeMillis() + ".html");
        BufferedWriter bw = null;

        // The subject is HTML-escaped for the title. The body comes from Html.toHtml on a
        // span-free SpannableString, which escapes the text and wraps it in paragraph markup.
        String html = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\"/>"
                + "<title>"
                + TextUtils.htmlEncode(subject)
                + "</title></head><body>"
                + Html.toHtml(new SpannableString(text)) + "</body></html>";
        try {
            bw = new BufferedWriter(new FileWriter(file));
            bw.write(html);
            bw.close();
        } catch (IOException ee) {
            // On a write failure the writer is closed if it was opened, and the file is still
            // returned, so callers may share an empty or missing file.
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                }
            }
            return file;
        }
        return file;
    }

    /**
     * The stored entry keeps the styled text as given, so the extra targets can reach the
     * formatting that the text/plain intent itself omits.
     */
    private static long storeEntry(String subject, String text, CharSequence spanned) {
        Long id = nextId.getAndIncrement();
        entries.put(id, new ShareEntry(subject, text, spanned));
        return id;
    }

    public static void share(Activity activity, String subject, String text, String textWithStyle) {
        // length() counts chars, so the threshold is 122,880 characters. For example, a
        // 130,000-char note skips the text intent and goes out as HTML at once.
        if (text.length() > 120 * 1024) { // 120 KB
            shareAsHtml(activity, subject, text);
            return;
        }
        try {
            shareAsText(activity, subject, text, textWithStyle);
        } catch (RuntimeException e) {
            // A too-large transaction is retried as HTML only when subject and text are non-null;
            // otherwise nothing more happens.
            if (ErrorClassifier.isTransactionTooLarge(e)) {
                if (subject != null && text != null) {
                    shareAsHtml(activity, subject, text);
                }
            } else {
                // Any other runtime failure shows a long error toast and is sent as an error
                // report with the exception attached.
                Toaster.createToastFromResource(activity, R.string.error, Toast.LENGTH_LONG).show();

                ReportBuilder report = Reporter.create();
                report.error("SHARE_ERROR 2!!");
                report.setThrowable(e);
                report.send();
            }
        }
    }

    /**
     * EXTRA_TEXT carries only the "sent from" line after two blank lines, and the note body
     * travels as the HTML file in EXTRA_STREAM. No entry is stored on this route.
     */
    public static void shareAsHtml(Activity activity, String subject, String text) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.setType("text/html");
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, "\n\n" + activity.getString(R.string.sent_from_colornote));
        File file = ShareIntents.writeHtmlFile(activity, subject, text);
        Uri u = ViewUtils.getShareUri(activity, file);
        i.putExtra(Intent.EXTRA_STREAM, u);
        // Grants the chosen receiver read access to the URI so it can open the attached file.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {

            Intent chooser = Intent.createChooser(i,
                    activity.getString(R.string.send_to));

            activity.startActivity(chooser);

        } catch (android.content.ActivityNotFoundException e) {
            Toaster.createToastFromResource(activity, R.string.no_way_to_send_text, Toast.LENGTH_SHORT).show();
        } catch (RuntimeException e) {
            Toaster.createToastFromResource(activity, R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only ActivityNotFoundException is caught here, so other runtime errors, including a
     * too-large transaction, reach share() and may trigger the HTML fallback.
     */
    private static void shareAsText(Activity activity, String subject, String text,
            CharSequence spanned) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, text);
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The entry is stored before the chooser is built, so the id exists for the extra targets;
        // it is stored even when no chooser starts.
        long id = storeEntry(subject, text, spanned);

        try {
            ArrayList<Intent> initialIntents = new ArrayList<Intent>();
            Intent chooser = Intent.createChooser(i, activity.getString(R.string.send_to));

            // The clipboard target is added only when the platform has no built-in copy and the
            // printer target only when printing is supported. The attachment target is always
            // added, so the list holds one to three intents.
            if (!ThemeUtils.hasBuiltInCopy()) {
                Intent si = new Intent(activity, SendToClipboard.class);
                si.putExtra("SHARE_ID", id);
                initialIntents.add(si);
            }
            if (ThemeUtils.isPrintingSupported()) {
                Intent si = new Intent(activity, SendToPrinter.class);
                si.putExtra("SHARE_ID", id);
                initialIntents.add(si);
            }
            Intent si = new Intent(activity, SendAsAttachment.class);
            si.putExtra("SHARE_ID", id);
            initialIntents.add(si);

            // more than two extra targets is not expected on this platform level
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && initialIntents.size() > 2) {
                Assertions.fail();
            }

            if (ThemeUtils.shouldExcludeFacebook()) {
                chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, ShareIntents.excludedComponents());
            }

            // These intents are added to the chooser next to the apps that match the text/plain
            // intent.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    initialIntents.toArray(new Intent[initialIntents.size()]));

            // Request code 30001 lets the calling activity recognize this chooser's result in
            // onActivityResult.
            activity.startActivityForResult(chooser, 30001);

        } catch (android.content.ActivityNotFoundException e) {
            Toaster.createToastFromResource(activity, R.string.no_way_to_send_text, Toast.LENGTH_SHORT).show();
        }
    }

}
