/*
 * Checks the theme 0 background. With theme 0 saved before launch, the decor view's background
 * must be a VRNonScalingBackgroundDrawable. Drawing it into a bitmap of the decor's size must
 * place the picture unscaled and centred above the padding, with black around it. Native graphics
 * mode makes the drawing produce real pixels.
 */
package ix.com.android.VirtualRecorderDonate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundTest extends AppTest
{
    @Test
    public void themeZeroDrawsCassetteUnscaledAbovePadding()
    {
        // commit() writes the value before start(), so the activity reads theme 0 while it is
        // being created.
        RuntimeEnvironment.getApplication().getSharedPreferences(VirtualRecorder.PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putInt("mThemeSelected", 0).commit();
        VirtualRecorder main = start();
        Drawable background = main.getWindow().getDecorView().getBackground();
        assertTrue(background instanceof VRNonScalingBackgroundDrawable);
        int padding = ((VRNonScalingBackgroundDrawable) background).padding_bottom;
        View decor = main.getWindow().getDecorView();
        int width = decor.getWidth(), height = decor.getHeight();
        // Integer arithmetic: 72380 / 480 = 150, and 150 minus 31 gives 119.
        assertEquals(470 * 154 / 480 - 31, padding);

        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        background.draw(new Canvas(picture));
        // cassette.png is 300 x 190, centred, its bottom edge padding pixels above the bottom
        int left = (width - 300) / 2, bottom = height - padding;
        int cassette = Color.rgb(0xA0, 0x78, 0x40);
        // These are the top-left and bottom-right pixels of the picture, followed by one pixel
        // beyond each of its top, bottom and right edges.
        assertEquals(cassette, picture.getPixel(left, bottom - 190));
        assertEquals(cassette, picture.getPixel(left + 299, bottom - 1));
        assertEquals(Color.BLACK, picture.getPixel(left + 150, bottom - 191));
        assertEquals(Color.BLACK, picture.getPixel(left + 150, bottom));
        assertEquals(Color.BLACK, picture.getPixel(left + 300, bottom - 100));
    }
}
