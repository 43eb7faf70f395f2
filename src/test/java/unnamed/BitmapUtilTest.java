/*
 * Checks BitmapUtil.scaleBitmap's fit: a 200×150 bitmap in a 100×50 box takes the tighter height
 * ratio 50/150, so its width becomes 200/3 ≈ 66.7, rounded to 67.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilTest {
    @Test
    public void aLandscapeImageTooTallForTheBoxFitsItsHeight() {
        Bitmap scaled = BitmapUtil.scaleBitmap(Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888), 100, 50);
        assertEquals(67, scaled.getWidth());
        assertEquals(50, scaled.getHeight());
    }
}
