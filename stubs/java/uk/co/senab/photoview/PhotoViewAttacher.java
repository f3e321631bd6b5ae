// Stand-in for PhotoView's PhotoViewAttacher (with the setMaskPaddings the app calls): shows an
// ImageView's drawable through a matrix (scale type MATRIX) made of the chosen scale type's fit and
// the user's drag and pinch (scale 1 to 3). The picture may not leave a gap inside the area the
// mask paddings leave free, and is centred there when smaller. Every change of the matrix is
// reported with the rectangle the drawable is shown in.
package uk.co.senab.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

    public interface OnMatrixChangedListener {
        void onMatrixChanged(RectF rect);
    }

    private static final float MAX_SCALE = 3.0f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix userMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final int[] maskPaddings = new int[4];
    private final ScaleGestureDetector scaleDetector;
    private ImageView imageView;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    private OnMatrixChangedListener matrixChangedListener;
    private float lastX;
    private float lastY;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        scaleDetector = new ScaleGestureDetector(imageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float scale = userScale();
                        float factor = Math.max(1.0f, Math.min(MAX_SCALE, scale * detector.getScaleFactor())) / scale;
                        userMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                        applyMatrix();
                        return true;
                    }
                });
        update();
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        if (scaleType == ImageView.ScaleType.MATRIX) {
            throw new IllegalArgumentException("MATRIX is the attacher's own scale type");
        }
        this.scaleType = scaleType;
        update();
    }

    public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
        matrixChangedListener = listener;
    }

    /** The picture must cover the view less these paddings (the mask's hole). */
    public void setMaskPaddings(int left, int top, int right, int bottom) {
        maskPaddings[0] = left;
        maskPaddings[1] = top;
        maskPaddings[2] = right;
        maskPaddings[3] = bottom;
        applyMatrix();
    }

    /** Fits the drawable afresh (after it or the view changed), dropping the user's zoom and drag. */
    public void update() {
        if (imageView == null) {
            return;
        }
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        userMatrix.reset();
        fitDrawable();
        applyMatrix();
    }

    public void cleanup() {
        if (imageView != null) {
            imageView.setOnTouchListener(null);
            imageView.removeOnLayoutChangeListener(this);
        }
        imageView = null;
        matrixChangedListener = null;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
            int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            fitDrawable();
            applyMatrix();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (imageView == null || imageView.getDrawable() == null) {
            return false;
        }
        // Only pinch and one-finger drag are handled here; PhotoView's attacher also zooms on a
        // double tap and flings the picture after a fast drag, and this stub does neither.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (view.getParent() != null) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    // The parent stays barred from intercepting until the finger lifts. PhotoView,
                    // by default, hands a drag back to the parent once the picture reaches its
                    // edge.
                    userMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    applyMatrix();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (view.getParent() != null) {
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private float userScale() {
        float[] values = new float[9];
        userMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void fitDrawable() {
        baseMatrix.reset();
        Drawable drawable = imageView.getDrawable();
        float viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        float viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        float width = drawable.getIntrinsicWidth();
        float height = drawable.getIntrinsicHeight();
        float scale;
        switch (scaleType) {
            case CENTER:
                scale = 1.0f;
                break;
            case CENTER_CROP:
                scale = Math.max(viewWidth / width, viewHeight / height);
                break;
            case CENTER_INSIDE:
                scale = Math.min(1.0f, Math.min(viewWidth / width, viewHeight / height));
                break;
            default:
                RectF source = new RectF(0, 0, width, height);
                RectF target = new RectF(0, 0, viewWidth, viewHeight);
                baseMatrix.setRectToRect(source, target, scaleToFit(scaleType));
                return;
        }
        baseMatrix.postScale(scale, scale);
        baseMatrix.postTranslate((viewWidth - width * scale) / 2, (viewHeight - height * scale) / 2);
    }

    private static Matrix.ScaleToFit scaleToFit(ImageView.ScaleType scaleType) {
        switch (scaleType) {
            case FIT_START:
                return Matrix.ScaleToFit.START;
            case FIT_END:
                return Matrix.ScaleToFit.END;
            case FIT_XY:
                return Matrix.ScaleToFit.FILL;
            default:
                return Matrix.ScaleToFit.CENTER;
        }
    }

    /** Keeps the picture over the mask's hole, shows the matrix and reports the shown rectangle. */
    private void applyMatrix() {
        if (imageView == null) {
            return;
        }
        RectF rect = displayRect();
        if (rect != null) {
            float left = maskPaddings[0];
            float top = maskPaddings[1];
            float right = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight() - maskPaddings[2];
            float bottom = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom() - maskPaddings[3];
            userMatrix.postTranslate(correction(rect.left, rect.right, left, right),
                    correction(rect.top, rect.bottom, top, bottom));
        }
        imageView.setImageMatrix(drawMatrix());
        if (matrixChangedListener != null && rect != null) {
            matrixChangedListener.onMatrixChanged(displayRect());
        }
    }

    private static float correction(float start, float end, float areaStart, float areaEnd) {
        if (end - start <= areaEnd - areaStart) {
            return (areaStart + areaEnd) / 2 - (start + end) / 2;
        }
        if (start > areaStart) {
            return areaStart - start;
        }
        if (end < areaEnd) {
            return areaEnd - end;
        }
        return 0;
    }

    private Matrix drawMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(userMatrix);
        return drawMatrix;
    }

    private RectF displayRect() {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix().mapRect(rect);
        return rect;
    }
}
