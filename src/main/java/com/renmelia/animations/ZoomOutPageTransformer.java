package com.renmelia.animations;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pager transition where the pages leaving and entering the screen shrink and fade towards the
 * sides, while the page at rest keeps its full size and opacity.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    /**
     * position is the page's offset from the centre of the pager in page widths: 0 when at rest,
     * -1 one page to the left, 1 one page to the right.
     */
    @Override
    public void transformPage(View page, float position) {
        int pageWidth = page.getWidth();
        int pageHeight = page.getHeight();

        if (position < -1 || position > 1) {
            // Off screen on either side.
            page.setAlpha(0f);
        } else {
            // For example, a tenth of a page away (0.1) gives a scale of 0.9 and an alpha of about
            // 0.67; from 0.15 pages away on, both stay at their minimum.
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            float verticalMargin = pageHeight * (1 - scaleFactor) / 2;
            float horizontalMargin = pageWidth * (1 - scaleFactor) / 2;
            // The shrunken page is pulled back towards the centre so the gap between pages does
            // not grow.
            if (position < 0) {
                page.setTranslationX(horizontalMargin - verticalMargin / 2);
            } else {
                page.setTranslationX(-horizontalMargin + verticalMargin / 2);
            }

            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
            page.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
        }
    }
}
