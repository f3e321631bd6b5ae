/*
 * Draws a bitmap clipped to a circle, with an optional ring outline on top. When the bounds
 * change, the source is center-cropped to a square and scaled to the bounds. The result becomes a
 * clamped shader on the paint that draw fills as a circle; the stroke paint is built fresh on each
 * draw.
 */
package com.renmelia.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class CircleMaskedDrawable extends Drawable {

    private Bitmap bitmap;
    private int strokeColor;
    private int strokeWidth;
    private Paint paint;
    private BitmapShader bitmapShader;
    private RectF rect = new RectF();
    /**
     * -1 never matches a real size, so the first bounds change always builds the shader and paint.
     */
    private int width = -1;
    private int height = -1;

    public CircleMaskedDrawable(Bitmap bitmap, int strokeColor, int strokeWidth) {
        this.bitmap = bitmap;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        rect.set(0, 0, bounds.width(), bounds.height());
        // The scaled bitmap and shader are rebuilt only when the size changes, not on every move
        // of the bounds.
        if (width != bounds.width() || height != bounds.height()) {
            this.width = bounds.width();
            this.height = bounds.height();
            bitmapShader = new BitmapShader(getResizedBitmap(bitmap, bounds.height(), bounds.width()), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(bitmapShader);
        }
    }

    /**
     * Crops the centered square of side min(width, height) and scales it to the target size; e.g.
     * a 200x100 source gives size 100 and offset 50, so columns 50 to 149 are kept and scaled by
     * 0.48 for 48x48 bounds.
     */
    private Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
        try {
            int width = bm.getWidth();
            int height = bm.getHeight();
            int size = Math.min(width, height);
            int offset = Math.abs(width - height) / 2;
            float scaleWidth = ((float) newWidth) / size;
            float scaleHeight = ((float) newHeight) / size;
            // CREATE A MATRIX FOR THE MANIPULATION
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            // RECREATE THE NEW BITMAP
            bm = Bitmap.createBitmap(bm, width > height ? offset : 0, width > height ? 0 : offset, size, size, matrix, false);
        } catch (Throwable t) {

        }
        // If cropping or scaling throws, the original uncropped bitmap is returned and used as is.
        return bm;
    }

    @Override
    public void draw(Canvas canvas) {
        // The radius is the smaller half-side, so the circle fits centered inside non-square
        // bounds.
        int radius = (int) Math.min(rect.width() / 2, rect.height() / 2);
        canvas.drawCircle(rect.width() / 2, rect.height() / 2, radius, paint);
        if (strokeColor != 0) {
            Paint strokePaint = new Paint();
            strokePaint.setColor(strokeColor);
            strokePaint.setStrokeWidth(strokeWidth);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setFlags(strokePaint.getFlags() | Paint.ANTI_ALIAS_FLAG);
            // Shrinking the radius by half the stroke width keeps the ring inside the bounds,
            // since a stroke straddles its path; a strokeColor of 0 skips the ring.
            canvas.drawCircle(rect.width() / 2, rect.height() / 2, radius - (strokeWidth / 2), strokePaint);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int i) {
        paint.setAlpha(i);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }
}
