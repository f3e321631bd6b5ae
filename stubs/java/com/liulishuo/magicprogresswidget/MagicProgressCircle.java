// Stand-in for MagicProgressWidget's MagicProgressCircle: a ring whose arc, clockwise from the top,
// shows the percent (0 to 1).
package com.liulishuo.magicprogresswidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class MagicProgressCircle extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float percent;

    public MagicProgressCircle(Context context) {
        this(context, null);
    }

    /**
     * XML attributes are not read: the colours and stroke width below are fixed, while the
     * library's circle takes its colours and stroke width from attributes.
     */
    public MagicProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setPercent(float percent) {
        this.percent = Math.max(0.0f, Math.min(1.0f, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float stroke = Math.min(width, height) / 8;
        float left = getPaddingLeft() + (width - Math.min(width, height)) / 2 + stroke / 2;
        float top = getPaddingTop() + (height - Math.min(width, height)) / 2 + stroke / 2;
        oval.set(left, top, left + Math.min(width, height) - stroke, top + Math.min(width, height) - stroke);
        paint.setStrokeWidth(stroke);
        paint.setColor(0xffdddddd);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(0xff3fa34d);
        canvas.drawArc(oval, -90, 360 * percent, false, paint);
    }
}
