package ix.com.android.VirtualRecorderDonate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Window background that draws a picture at its own pixel size, centred across the view, with its
 * bottom edge padding_bottom pixels above the bottom of the view. The rest is black.
 */
public class VRNonScalingBackgroundDrawable extends Drawable
{
    public int padding_bottom = 0;
    private View mView;
    private Bitmap mBitmap;
    private Paint mPaint = new Paint();

    public VRNonScalingBackgroundDrawable(Context aContext, View aView, int aResource)
    {
        mView = aView;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        mBitmap = BitmapFactory.decodeResource(aContext.getResources(), aResource, options);
    }

    @Override
    public void draw(Canvas canvas)
    {
        canvas.drawColor(Color.BLACK);
        int left = (mView.getWidth() - mBitmap.getWidth()) / 2;
        int top = mView.getHeight() - padding_bottom - mBitmap.getHeight();
        canvas.drawBitmap(mBitmap, left, top, mPaint);
    }

    @Override
    public void setAlpha(int alpha)
    {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter)
    {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.OPAQUE;
    }
}
