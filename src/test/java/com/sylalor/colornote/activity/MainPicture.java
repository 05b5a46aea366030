/*
 * Renders Main, started from the launcher intent, to a PNG at the path given in the picture system
 * property. It first seeds four notes through the content provider so the list has rows to draw.
 * Native graphics mode and the fixed w411dp-h891dp screen give real pixels at a set size. The test
 * is skipped, not failed, when the property is absent or empty.
 */
package com.sylalor.colornote.activity;

import static org.junit.Assume.assumeTrue;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sylalor.colornote.data.NoteColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in its host: Robolectric launches Main from the launcher intent and the window
 * is drawn to the PNG file named by -Dpicture (skipped without it). See README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class MainPicture {
    @Test
    public void drawMain() throws Exception {
        String path = System.getProperty("picture");
        assumeTrue(path != null && !path.isEmpty());
        Context context = RuntimeEnvironment.getApplication();
        String[] titles = {"Shopping", "Ideas", "Call back", "Books to read"};
        for (int i = 0; i < titles.length; i++) {
            ContentValues v = new ContentValues();
            v.put("type", 0);
            v.put("note_type", 0);
            // Colour indexes 1 to 4, one per title, so each row is drawn in a different colour.
            v.put("color_index", i + 1);
            v.put("title", titles[i]);
            v.put("note", titles[i]);
            context.getContentResolver().insert(NoteColumns.NoteColumnsKeys.CONTENT_URI, v);
        }
        Main main = MainTest.launch(context);
        View root = main.getWindow().getDecorView().getRootView();
        // The bitmap takes the size of the decor view as laid out after launch settles, and
        // ARGB_8888 keeps full colour for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
