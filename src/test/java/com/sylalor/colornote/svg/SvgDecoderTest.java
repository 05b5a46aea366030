/*
 * Renders a raw SVG resource through SvgDecoder into a 48x48 bitmap with native graphics, then
 * checks the size and samples pixels inside and outside the filled square.
 */
package com.sylalor.colornote.svg;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.android.cts.socialnmobile.dictapps.notepad.color.note.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SvgDecoderTest {

    @Test
    public void rawIconRendersAtTheAskedSize() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // ic_note: a 24x24 square from (4,4) to (20,20) filled #FDD835.
        Bitmap bitmap = SvgDecoder.render(res, R.raw.ic_note, 48, 48);
        assertEquals(48, bitmap.getWidth());
        assertEquals(48, bitmap.getHeight());
        assertEquals(Color.parseColor("#FDD835"), bitmap.getPixel(24, 24));
        assertEquals(Color.parseColor("#FDD835"), bitmap.getPixel(38, 38));
        assertEquals(0, Color.alpha(bitmap.getPixel(4, 4)));
    }
}
