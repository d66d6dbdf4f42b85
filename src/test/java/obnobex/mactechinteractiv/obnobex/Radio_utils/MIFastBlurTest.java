/*
 * Blurs a copy of one white pixel on black with radius 3. The original stays white because
 * canReuseInBitmap is false. The row pass gives 255 / 7 = 36 and the column pass 36 / 7 = 5, so
 * the whole 7 x 7 square holds 5, while pixels four away stay black.
 */
package obnobex.mactechinteractiv.obnobex.Radio_utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MIFastBlurTest {
    @Test
    public void spreadsAPixelOverItsRadius() {
        Bitmap bitmap = Bitmap.createBitmap(21, 21, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        bitmap.setPixel(10, 10, Color.WHITE);

        Bitmap blurred = MIFastBlur.doBlur(bitmap, 3, false);
        assertEquals(Color.WHITE, bitmap.getPixel(10, 10));
        // 255 over the 7 x 7 pixels within the radius
        assertEquals(Color.rgb(5, 5, 5), blurred.getPixel(10, 10));
        assertEquals(Color.rgb(5, 5, 5), blurred.getPixel(7, 13));
        assertEquals(Color.BLACK, blurred.getPixel(6, 10));
        assertEquals(Color.BLACK, blurred.getPixel(10, 14));
    }
}
