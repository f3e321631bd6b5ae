/*
 * An edit text that shows a clear icon at its right end only while it is enabled, focused and not
 * empty. Tapping that icon empties the field, and an optional listener is then told.
 */
package com.renmelia.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.renmelia.R;

public class ClearableEditText extends AppCompatEditText {

    /**
     * Drawable resource id for the clear icon; 0 means no icon, which also disables the clear
     * action.
     */
    private int mClearDrawableId;

    public ClearableEditText(Context context, int clear_drawable_flat) {
        super(context);
        mClearDrawableId = clear_drawable_flat;
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClearableEditText);
        mClearDrawableId = a.getResourceId(R.styleable.ClearableEditText_clearDrawable, 0);
        a.recycle();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Losing focus or having empty text sets the end drawable to 0, removing the icon.
        int drawable = focused && getText() != null && getText().length() > 0 ? mClearDrawableId : 0;
        setCompoundDrawablesWithIntrinsicBounds(0, 0, !isEnabled() ? 0 : drawable, 0);
    }

    @Override
    protected void onTextChanged(CharSequence s, int start, int before, int count) {
        int drawable = isFocused() && s != null && s.length() > 0 ? mClearDrawableId : 0;
        setCompoundDrawablesWithIntrinsicBounds(0, 0, !isEnabled() ? 0 : drawable, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final Drawable[] compoundDrawables = getCompoundDrawables();
        final boolean isClearActionAvailable = compoundDrawables[2] != null;
        // The hit area is the strip of the icon's intrinsic width just inside the right padding;
        // any touch there counts, but clearing waits for the finger to lift.
        final boolean touchedCrossArea = isClearActionAvailable && event.getX() > getMeasuredWidth() - getPaddingRight() - compoundDrawables[2].getIntrinsicWidth();
        if (touchedCrossArea && event.getAction() == MotionEvent.ACTION_UP) {
            setText("");
            if (mOnClearListener != null) mOnClearListener.onClear();
        }
        // The event still goes to the normal handler, so focus and cursor placement work as usual
        // even after a clear.
        return super.onTouchEvent(event);
    }

    private OnClearClickedListener mOnClearListener;

    public void setOnClearListener(OnClearClickedListener listener) {
        mOnClearListener = listener;
    }

    public interface OnClearClickedListener {
        void onClear();
    }
}
