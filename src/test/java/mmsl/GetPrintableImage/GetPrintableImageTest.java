/*
 * Checks GetPrintableImage end to end on Robolectric bitmaps. Solid black and white columns must
 * pack to exact bytes, most significant bit first, with padding left clear. A flat mid-grey must
 * dither to a mix rather than all one colour. Each test builds a bitmap whose colour depends only
 * on the column, so every row of the raster is the same.
 */
package mmsl.GetPrintableImage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;
import java.util.function.IntUnaryOperator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GetPrintableImage as a caller uses it, at the bitmap's own width. */
@RunWith(RobolectricTestRunner.class)
public class GetPrintableImageTest {

    /** A bitmap whose colour depends on the column only. */
    private static Bitmap bitmap(int width, int height, IntUnaryOperator colourOfColumn) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bitmap.setPixel(x, y, colourOfColumn.applyAsInt(x));
            }
        }
        return bitmap;
    }

    @Test
    public void blackLeftHalfPacksToSetBitsMostSignificantFirst() {
        GetPrintableImage printable = new GetPrintableImage();
        // 16 columns with the left 8 black: each row is two bytes, 0xFF then 0x00, and
        // getPrintWidth counts bytes, not pixels.
        int[] raster = printable.GetPrintableArray(RuntimeEnvironment.getApplication(), 16, bitmap(16, 4, x -> x < 8 ? Color.BLACK : Color.WHITE));
        assertEquals(2, printable.getPrintWidth());
        assertEquals(4, printable.getPrintHeight());
        // Expected raster for 4 rows: even indexes are 0xFF, odd ones stay 0.
        int[] rows = new int[8];
        for (int i = 0; i < 8; i += 2) {
            rows[i] = 0xFF;
        }
        assertArrayEquals(rows, raster);
    }

    @Test
    public void aPartialByteLeavesItsPaddingBitsClear() {
        GetPrintableImage printable = new GetPrintableImage();
        int[] raster = printable.GetPrintableArray(RuntimeEnvironment.getApplication(), 10, bitmap(10, 3, x -> x < 5 ? Color.WHITE : Color.BLACK));
        assertEquals(2, printable.getPrintWidth());
        // Width 10 gives 2 bytes per row. Black columns 5–9 set the low three bits of the first
        // byte (0x07) and the top two bits of the second (0xC0); the other six bits of the second
        // byte are padding.
        assertArrayEquals(new int[] {0x07, 0xC0, 0x07, 0xC0, 0x07, 0xC0}, raster);
    }

    @Test
    public void midGreyIsDitheredToAMixOfBlackAndWhite() {
        GetPrintableImage printable = new GetPrintableImage();
        int grey = Color.rgb(128, 128, 128);
        int[] raster = printable.GetPrintableArray(RuntimeEnvironment.getApplication(), 16, bitmap(16, 16, x -> grey));
        int black = 0;
        for (int b : raster) {
            // bitCount of each byte counts the black pixels it holds.
            black += Integer.bitCount(b);
        }
        // Between a quarter and three quarters of the 256 pixels must be black, i.e. more than 64
        // and fewer than 192; the raster is printed in the failure message.
        assertTrue(Arrays.toString(raster), black > 16 * 16 / 4 && black < 16 * 16 * 3 / 4);
    }
}
