/*
 * Shows one dot image per ViewPager page plus a separate highlight view that slides over the dots
 * to mark the current page. setup builds the dots and installs an internal page-change listener on
 * the pager. That listener moves the highlight by its own width per page as the pager scrolls, and
 * passes every callback on to an optional outer listener. Dragging the highlight drives the pager
 * through fake drags scaled so the highlight follows the finger, and tapping a dot jumps to its
 * page. setup must run before setCurrentItem or any touch on the highlight, since both use the
 * pager and listener it stores.
 */
package com.renmelia.ui;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renmelia.R;

public class PageIndicator extends LinearLayout {

	/**
	 * Assigned in setup; null until then.
	 */
	private ViewPager viewPager;

	private InternalOnPageChangeListener internalOnPageChangeListener;

	/**
	 * Receives every forwarded pager callback; setup gives the pager's own listener slot to the
	 * internal listener, so outside code must register here instead.
	 */
	private ViewPager.OnPageChangeListener onPageChangeListener;

	/**
	 * Kept so the highlight's touch handler and dot clicks can pass events on to it, not only
	 * touches on this layout itself.
	 */
	private View.OnTouchListener onTouchListener;

	private View pageIndicatorContainer;
	private ViewGroup pageIndicators;
	/**
	 * Overlaid on the dots and positioned purely through translationX, one own width per page
	 * index.
	 */
	private View pageIndicatorCurrent;

	/**
	 * One entry per page; its length is the page-count bound checked in
	 * setCurrentIndicatorPosition.
	 */
	private ImageView[] pageIndicatorImages;
	private int defaultDrawableId;
	private int selectedDrawableId;

	private ValueAnimator horizontalScrollingAnimator;
	
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
		this.onPageChangeListener = onPageChangeListener;
	}
	
	@Override
	public void setOnTouchListener(View.OnTouchListener l) {
		super.setOnTouchListener(l);
		onTouchListener = l;
	}
	
	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Missing attributes fall back to the bundled indicator drawables; the TypedArray is
		// recycled even if a lookup throws.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageIndicator, 0, 0);
		try {
			defaultDrawableId = a.getResourceId(R.styleable.PageIndicator_defaultDrawableId, R.drawable.icon_page_indicator);
			selectedDrawableId = a.getResourceId(R.styleable.PageIndicator_selectedDrawableId, R.drawable.icon_page_indicator_selected);
		} finally {
			a.recycle();
		}
		
		// The layout must be inflated into this view before the findViewById calls below can find
		// the container and its children.
		inflate(context, R.layout.page_indicator_layout, this);
		
		pageIndicatorContainer = findViewById(R.id.page_indicator_container);
		pageIndicators = (ViewGroup) pageIndicatorContainer.findViewById(R.id.page_indicators);
		pageIndicatorCurrent = pageIndicatorContainer.findViewById(R.id.page_indicator_current);
	}
		
	public void setup(ViewPager viewPager, int itemCount) {
		// Clearing first lets setup be called again without stacking a second row of dots.
		pageIndicators.removeAllViews();

		this.viewPager = viewPager;

		View.OnClickListener pageIndicatorListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelHorizontalScrollingAnimator();

				// The tag is the page index stored when the dot was created.
				PageIndicator.this.viewPager.setCurrentItem((Integer) v.getTag());
				
				if (onTouchListener != null) {
					onTouchListener.onTouch(v, null);
				}
			}
		};

		pageIndicatorImages = new ImageView[itemCount];

		View inflatedIndicator;
		for (int i = 0; i < itemCount; i++) {
			// Inflated without a parent, so the returned view is the dot itself and is added
			// explicitly below.
			inflatedIndicator = inflate(getContext(), R.layout.page_indicator_current_layout, null);
			inflatedIndicator.setTag(Integer.valueOf(i));
			inflatedIndicator.setOnClickListener(pageIndicatorListener);
			pageIndicators.addView(inflatedIndicator);
			
			pageIndicatorImages[i] = (ImageView) inflatedIndicator.findViewById(R.id.image_indicator);
			pageIndicatorImages[i].setImageResource(defaultDrawableId);
		}

		((ImageView) pageIndicatorCurrent.findViewById(R.id.image_indicator)).setImageResource(selectedDrawableId);
		pageIndicatorCurrent.setVisibility(View.VISIBLE);
		
		pageIndicatorCurrent.setOnTouchListener(new PageIndicatorOnTouchListener());		

		// The listener is also stored because setCurrentItem calls its abstract positioning
		// method.
		this.viewPager.setOnPageChangeListener(internalOnPageChangeListener = new OnPageChangeListener());

		// Syncs the highlight with whatever page the pager already shows.
		setCurrentItem(this.viewPager.getCurrentItem());
	}

	public void setCurrentItem(final int position) {
		// Posted so it runs after layout; before layout getWidth is 0 and the highlight would stay
		// at 0, while with width 40 position 2 gives translationX 80.
		this.post(new Runnable() {
			@Override
			public void run() {
				internalOnPageChangeListener.setCurrentIndicatorPosition(position);
			}
		});
	}

	public void cancelHorizontalScrollingAnimator() {
		if (horizontalScrollingAnimator != null) {
			horizontalScrollingAnimator.cancel();
			horizontalScrollingAnimator = null;
		}
	}
	
	/**
	 * Turns touches on the highlight into fake drags of the pager and grows it while pressed,
	 * shrinking it back on release.
	 */
	private class PageIndicatorOnTouchListener implements View.OnTouchListener {

		private PropertyValuesHolder scaleXHolder, scaleYHolder;
		private ObjectAnimator animator;
		
		private float previousTouchX;
		
		public PageIndicatorOnTouchListener() {
			// The 1-to-1 values are placeholders; each touch sets real start and end values before
			// starting the animator.
			scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", 1f, 1f);
			scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", 1f, 1f);			
			animator = ObjectAnimator.ofPropertyValuesHolder(pageIndicatorCurrent, scaleXHolder, scaleYHolder).setDuration(100);
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float currentScale;
			
			// The outer listener sees every event first; its result is ignored.
			if (onTouchListener != null) {
				onTouchListener.onTouch(v, event);
			}
			
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					cancelHorizontalScrollingAnimator();
					
					// Any leftover fake drag is ended so each press starts a fresh one.
					if (PageIndicator.this.viewPager.isFakeDragging()) {
						PageIndicator.this.viewPager.endFakeDrag();
					}
					PageIndicator.this.viewPager.beginFakeDrag();
					
					// Raw screen coordinates are used because the highlight itself moves under the
					// finger, which would shift view-relative coordinates.
					previousTouchX = event.getRawX();

					// The scale is read before ending a running animation, so the new animation
					// starts from the visible in-between size instead of jumping.
					float scaleX = pageIndicatorCurrent.getScaleX();
					float scaleY = pageIndicatorCurrent.getScaleY();
					
					if (animator.isRunning()) {
						animator.end();
					}

					// Grow the indicator until its content fills the padding
					currentScale = pageIndicatorCurrent.getWidth();
					// Width 40 with 8 px padding on each side gives 40 / 24 ≈ 1.67; height 40 with
					// 4 px top and bottom gives 40 / 32 = 1.25.
					currentScale = currentScale / (currentScale - pageIndicatorCurrent.getPaddingLeft() - pageIndicatorCurrent.getPaddingRight());
					float verticalScale = pageIndicatorCurrent.getHeight();
					verticalScale = verticalScale / (verticalScale - pageIndicatorCurrent.getPaddingTop() - pageIndicatorCurrent.getPaddingBottom());
					
					// The smaller factor wins, here 1.25, so the content does not grow past the
					// padding in either direction.
					currentScale = Math.min(currentScale, verticalScale);
					
					scaleXHolder.setFloatValues(scaleX, currentScale);
					scaleYHolder.setFloatValues(scaleY, currentScale);
					animator.start();
					
					break;
				}
				// Release or cancel ends the fake drag so the pager finishes the scroll on its
				// own.
				case MotionEvent.ACTION_UP: 
				case MotionEvent.ACTION_CANCEL: {
					cancelHorizontalScrollingAnimator();
					
					if (PageIndicator.this.viewPager.isFakeDragging()) {
						PageIndicator.this.viewPager.endFakeDrag();
					}
					
					float scaleX = pageIndicatorCurrent.getScaleX();
					float scaleY = pageIndicatorCurrent.getScaleY();
					
					if (animator.isRunning()) {
						animator.end();
					}

					scaleXHolder.setFloatValues(scaleX, 1f);
					scaleYHolder.setFloatValues(scaleY, 1f);
					animator.start();
					
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					// Previous minus current X: a finger moving 10 px right gives -10.
					currentScale = previousTouchX - event.getRawX();
					previousTouchX = event.getRawX();
					if (PageIndicator.this.viewPager.isFakeDragging()) {
						// Scaled by pager width over highlight width: with a 1080 px pager and 40
						// px highlight, 10 px of finger moves the pager 270 px, a quarter page, so
						// onPageScrolled moves the highlight 10 px and it stays under the finger.
						PageIndicator.this.viewPager.fakeDragBy(PageIndicator.this.viewPager.getWidth() * currentScale / pageIndicatorCurrent.getWidth());
					}
					
					break;
				}
			}
			
			// Always consumes the event so the highlight keeps receiving the rest of the gesture.
			return true;
		}
	}
	
	/**
	 * Passes each pager callback on to the outer listener when one is set.
	 */
	private abstract class InternalOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
			if (onPageChangeListener != null) {
				onPageChangeListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (onPageChangeListener != null) {
				onPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			if (onPageChangeListener != null) {
				onPageChangeListener.onPageSelected(position);
			}
		}
		
		public abstract void setCurrentIndicatorPosition(int position);
		
	}

	private class OnPageChangeListener extends InternalOnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			super.onPageScrollStateChanged(state);
			// When scrolling stops, the highlight snaps to the pager's settled page so it ends
			// exactly on a dot.
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				setCurrentIndicatorPosition(viewPager.getCurrentItem());
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			super.onPageScrolled(position, positionOffset, positionOffsetPixels);
						
			// Width 40, position 1, offset 0.5 gives 60, halfway between the second and third dot.
			pageIndicatorCurrent.setTranslationX(pageIndicatorCurrent.getWidth() * (position + positionOffset));
		}
		
		@Override
		public void onPageSelected(int position) {
			super.onPageSelected(position);
		}
		
		@Override
		public void setCurrentIndicatorPosition(int position) {
			// Out-of-range indices are ignored, e.g. any index when setup was given zero pages.
			if (position >= 0 && position < pageIndicatorImages.length) {
			
				pageIndicatorCurrent.setTranslationX(pageIndicatorCurrent.getWidth() * position);
			}
		}
	}
}
