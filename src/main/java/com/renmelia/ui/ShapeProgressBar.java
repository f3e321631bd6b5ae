/*
 * Draws a horizontal row of equal filled circles centred in the view, each with its own alpha, and
 * animates them as a wave. Each circle fades 0→255→0 over 600 ms, and the start delays are spread
 * over 300 ms. startProgress builds the AnimatorSet once and replays it each time it ends.
 * stopProgress sets a flag so the next end runs the end callback instead of restarting. Detaching
 * cancels the set and marks it paused, and reattaching resumes it unless a stop was requested.
 */
package com.renmelia.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.renmelia.R;
import com.renmelia.utils.Log;

/**
 * Simple shape based progress view.
 */
public class ShapeProgressBar extends View {
	
	private static final String TAG = ShapeProgressBar.class.getSimpleName();

	/**
	 * Defaults before XML attributes; radius and distance are in dp.
	 */
	private int shapeCount = 3;
	private int shapeColor = Color.BLACK;
	private float shapeRadius = 5;
	private float shapeDistance = 0;

	private int radius;
	private int distance;
	private int startX, endX;
	private int centerY;
	private Paint paint;
	/**
	 * Alpha per circle, 0 to 255, written by the animators and read by onDraw; all 0 until
	 * animation starts, so the circles are invisible.
	 */
	private int[] alphaShapes;
	private AnimatorSet animatorSet;
	
	private boolean shouldTerminateProgress;
	private Runnable endAnimationCallback;
	private boolean pausedByDetach;
	
	public ShapeProgressBar(Context context) {
		this(context, null);
	}

	public ShapeProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ShapeProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Converts the dp defaults to pixels, truncating, so XML dimensions can override them
		// below.
		radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, shapeRadius, metrics);
		distance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, shapeDistance, metrics);
		
		TypedArray a = context
				.obtainStyledAttributes(attrs, R.styleable.ShapeProgressBar, defStyle, 0);
		try {
			shapeCount = a.getInt(R.styleable.ShapeProgressBar_shapeCount, shapeCount);
			shapeColor = a.getColor(R.styleable.ShapeProgressBar_shapeColor, shapeColor);
			radius = a.getDimensionPixelSize(R.styleable.ShapeProgressBar_shapeRadius, radius);
			distance = a.getDimensionPixelSize(R.styleable.ShapeProgressBar_shapeDistance, distance);
		} finally {
			a.recycle();
		}

		// A zero or negative count from XML falls back to 3, so the arrays below always have at
		// least one slot.
		if (shapeCount <= 0) {
			shapeCount = 3;
		}

		alphaShapes = new int[shapeCount];

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(shapeColor);

		// In the layout editor no animation runs, so all circles are drawn fully opaque.
		if (isInEditMode()) {
			for (int i = 0; i < shapeCount; i++) {
				alphaShapes[i] = 255;
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			centerY = (bottom - top) >> 1;
			int width = right - left;
			int multiplierShape = radius << 1;
			startX = width >> 1;
			// Odd count: the middle circle sits on the centre, e.g. width 100, radius 5, distance
			// 4, three circles give startX 50 - 10 - 4 = 36 and centres 36, 50, 64.
			if ((shapeCount & 1) > 0) {
				int shapeToLeft = (shapeCount - 1) >> 1;
				startX -= shapeToLeft * multiplierShape;
				startX -= shapeToLeft * distance;
			} else {
				int shapeToLeft = shapeCount >> 1;
				startX -= shapeToLeft * multiplierShape;
				startX -= distance >> 1;
				startX -= (shapeToLeft - 1) * distance;
				startX += radius;
			}
			endX = (width - startX) << 1;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Step between centres is diameter plus gap; the canvas is shifted per circle and restored
		// afterwards.
		int translationX = distance + (radius << 1);
		canvas.save();
		canvas.translate(startX, 0);
		for (int i = 0; i < shapeCount; i++) {
			paint.setAlpha(alphaShapes[i]);
			canvas.drawCircle(0, centerY, radius, paint);
			canvas.translate(translationX, 0);
		}
		canvas.restore();
	}
	
	public void setEndAnimationCallback(Runnable endAnimationCallback) {
		this.endAnimationCallback = endAnimationCallback;
	}

	public void startProgress() {
		shouldTerminateProgress = false;
		// If already running, the call only clears the stop flag.
		if (!isInProgress()) {
			// Built once and reused, so later changes to radius or count do not reach the
			// animators.
			if (animatorSet == null) {
				Animator[] animators = new Animator[shapeCount];

				final int multiplier = radius << 1;
				ValueAnimator animator;
				int translationX = distance + multiplier;
				for (int i = 0; i < shapeCount; i++) {
					animator = ValueAnimator.ofInt(0, 255, 0);
					final int shapeIndex = i;
					int shiftValue = (i + 1) * translationX;
					animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							alphaShapes[shapeIndex] = (Integer) animation.getAnimatedValue();
							invalidate();
						}
					});
					animator.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							// After each cycle and after a stop, the circle drops back to fully
							// transparent.
							alphaShapes[shapeIndex] = 0;
							invalidate();
						}
					});
					animator.setDuration(600);
					// With three circles the delays are 0, 100 and 200 ms.
					animator.setStartDelay(i * 300L / shapeCount);
					animators[i] = animator;
				}
				
				animatorSet = new AnimatorSet();
				// The set restarts itself on every end until stopProgress sets the flag. Then the
				// callback runs instead. While detached from the window it does not restart.
				animatorSet.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						if (shouldTerminateProgress) {
							if (endAnimationCallback != null) {
								endAnimationCallback.run();
							}
						} else if (!pausedByDetach) {
							try {
								animatorSet.start();
							} catch (NullPointerException exception) {
								Log.e(TAG, "Internal animation framework bug (must be Samsung on L ;)", exception);
							}
						}
					}
				});
				animatorSet.playTogether(animators);
			}
			// Starts a freshly built set or replays the stored one.
			animatorSet.start();
		}
	}

	public void stopProgress() {
		// Set before end() so the set's end listener sees it and runs the callback instead of
		// restarting; if nothing is running, the callback is not run.
		shouldTerminateProgress = true;
		if (isInProgress()) {
			animatorSet.end();
		}
	}

	public boolean isInProgress() {
		return (animatorSet != null && animatorSet.isRunning());
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (pausedByDetach) {
			pausedByDetach = false;
			if (!shouldTerminateProgress) {
				startProgress();
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (isInProgress()) {
			// Marked before cancel() because cancelling also fires the set's end listener, which
			// must not restart the set.
			pausedByDetach = true;
			animatorSet.cancel();
		}
		super.onDetachedFromWindow();
	}

}
