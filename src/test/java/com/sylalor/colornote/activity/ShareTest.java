/*
 * Tests ShareIntents.share and the share targets it offers. share starts a chooser for a short
 * note, and its print and attachment targets carry a SHARE_ID from which the target activities
 * fetch the note. SendToClipboard takes the entry, so a second takeEntry gets null. A note over
 * the size limit goes straight out as an HTML file through the app's FileProvider. setUp clears
 * the provider's static root cache by reflection before each test.
 */
package com.sylalor.colornote.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.database.Cursor;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import com.sylalor.colornote.share.ShareIntents;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the roots it resolved per authority; each test has new folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The shadow of this activity records the intents that share starts.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Shares a short note and returns the id its chooser targets carry. */
    private long shareText(String subject, String text) {
        ShareIntents.share(activity, subject, text, text);
        // The chooser for a short note is started for a result, so it is read from that list of
        // the shadow.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals(subject, send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
        // The platform's share sheet copies by itself here, so only print and attachment are added.
        Parcelable[] targets = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // The order is fixed: printer first, then attachment.
        assertEquals(2, targets.length);
        assertEquals(SendToPrinter.class.getName(), ((Intent) targets[0]).getComponent().getClassName());
        assertEquals(SendAsAttachment.class.getName(), ((Intent) targets[1]).getComponent().getClassName());
        // The attachment target's id is returned; a missing extra would give 0.
        return ((Intent) targets[1]).getLongExtra("SHARE_ID", 0);
    }

    /** Checks an HTML send intent and returns the file it streams, read through MyFileProvider. */
    private String readHtmlShare(Intent chooser, String subject) throws Exception {
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/html", send.getType());
        assertEquals(subject, send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream must come through the app's provider authority rather than a plain file URI.
        assertEquals("note.sylalor.provider.colornote.fileprovider", uri.getAuthority());
        Cursor c = activity.getContentResolver().query(uri, null, null, null, null);
        c.moveToFirst();
        String name = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        c.close();
        File file = new File(Environment.getExternalStorageDirectory(), "data/colornote/temp/" + name);
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void sharingSendsTextChooserAndClipboardTakesTheEntryOnce() {
        long id = shareText("Groceries", "milk\neggs");

        Robolectric.buildActivity(SendToClipboard.class, new Intent().putExtra("SHARE_ID", id)).setup();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("milk\neggs", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The clipboard target has taken the entry, so it can be taken only once.
        assertNull(ShareIntents.takeEntry(id));
    }

    @Test
    public void noteOverSizeLimitGoesAsHtmlFile() throws Exception {
        StringBuilder text = new StringBuilder();
        // Each append adds 9 characters, and the loop stops at the first length above 122880. That
        // is 13654 appends, or 122886 characters, just over 120 KiB.
        while (text.length() <= 120 * 1024) {
            text.append("line <b>\n");
        }
        ShareIntents.share(activity, "Big & long", text.toString(), text.toString());

        // Unlike a short note, the HTML send is started directly and not for a result.
        String html = readHtmlShare(shadowOf(activity).getNextStartedActivity(), "Big & long");
        assertTrue(html.contains("<title>Big &amp; long</title>"));
        // The HTML escapes the "<b>" in the note and turns each newline into a br tag.
        assertTrue(html.contains("line &lt;b&gt;<br>"));
    }

    @Test
    public void sendAsAttachmentWritesHtmlFile() throws Exception {
        long id = shareText("Plan", "step one");

        SendAsAttachment target = Robolectric.buildActivity(SendAsAttachment.class,
                new Intent().putExtra("SHARE_ID", id)).setup().get();
        String html = readHtmlShare(shadowOf(target).getNextStartedActivity(), "Plan");
        assertTrue(html.contains("step one"));
        // After starting the send, the attachment target finishes itself.
        assertTrue(target.isFinishing());
    }

    @Test
    public void printBuildsHtmlPage() {
        long id = shareText("Trip", "pack bags");

        SendToPrinter target = Robolectric.buildActivity(SendToPrinter.class,
                new Intent().putExtra("SHARE_ID", id)).setup().get();
        ShadowWebView web = shadowOf(target.webView);
        // The print page holds the subject as a heading and the text as one paragraph.
        assertEquals("<html><body><h1>Trip</h1><p>pack bags</p></body></html>",
                web.getLastLoadDataWithBaseURL().data);
        web.getWebViewClient().onPageFinished(target.webView, null);
        // Once the page has loaded, the printer target drops its webView.
        assertNull(target.webView);

        id = shareText("A & B", "bags\n<passport>");
        target = Robolectric.buildActivity(SendToPrinter.class,
                new Intent().putExtra("SHARE_ID", id)).setup().get();
        // The subject and text are HTML-escaped, and the newline becomes a br tag, just as in the
        // file share.
        assertEquals("<html><body><h1>A &amp; B</h1><p>bags<br>&lt;passport&gt;</p></body></html>",
                shadowOf(target.webView).getLastLoadDataWithBaseURL().data);
    }
}
