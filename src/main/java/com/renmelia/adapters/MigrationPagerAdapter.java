/*
 * Builds one onboarding page fragment per Page description and, as its own page-change listener,
 * fades the ViewPager background and the activity status bar between the pages' colours while the
 * user swipes. The constructor resolves each page's colour resource once into colors, indexed like
 * fragments, so scrolling only reads ints. Colour fading happens only once the adapter is also
 * registered as the pager's OnPageChangeListener, because onPageScrolled is the only place colours
 * change.
 */
package com.renmelia.adapters;

import android.animation.ArgbEvaluator;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.renmelia.HailoBaseActivity;
import com.renmelia.fragments.MigrationPagerFragment;
import com.renmelia.utils.ColorUtils;

public class MigrationPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    private MigrationPagerFragment fragments[];
    private Page[] pages;
    private HailoBaseActivity baseActivity;
    private ViewPager viewPager;
    private ArgbEvaluator argbEvaluator;
    /**
     * Resolved ARGB colour for each page, at the same index as its fragment and Page.
     */
    private int[] colors;

    /**
     * Immutable group of resource IDs for one page: image, title, body text and background colour.
     */
    public static class Page {

        private int imageResourceID;
        private int titleResourceId;
        private int bodyResourceId;
        private int colorResourceId;

        public Page(int imageResourceID, int titleResourceId, int bodyResourceId, int colorResourceId) {
            this.imageResourceID = imageResourceID;
            this.titleResourceId = titleResourceId;
            this.bodyResourceId = bodyResourceId;
            this.colorResourceId = colorResourceId;
        }

        public int getImageResourceID() {
            return imageResourceID;
        }

        public int getTitleResourceId() {
            return titleResourceId;
        }

        public int getBodyResourceId() {
            return bodyResourceId;
        }

        public int getColorResourceId() {
            return colorResourceId;
        }
    }

    public MigrationPagerAdapter(HailoBaseActivity baseActivity, FragmentManager fm, ViewPager viewPager, Page[] pages) {
        super(fm);

        this.baseActivity = baseActivity;
        this.viewPager = viewPager;
        this.pages = pages;
        this.argbEvaluator = new ArgbEvaluator();
        this.colors = new int[pages.length];
        Resources res = baseActivity.getResources();

        this.fragments = new MigrationPagerFragment[pages.length];
        for (int i = 0; i < pages.length; i++) {
            // Fragments are built up front and kept for the adapter's life, so getItem returns the
            // same instance for a position each time.
            fragments[i] = MigrationPagerFragment.getFragment(
                    pages[i].getImageResourceID(),
                    pages[i].getTitleResourceId(),
                    pages[i].getBodyResourceId(),
                    pages[i].getColorResourceId());

            colors[i] = res.getColor(pages[i].getColorResourceId());
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // A zero pixel offset means the pager rests exactly on page position, so that page's
        // colour is applied and the status bar gets a darker shade of it.
        if (positionOffsetPixels == 0) {
            viewPager.setBackgroundColor(colors[position]);
            baseActivity.setStatusBarColor(ColorUtils.darker(colors[position]));
        } else if (positionOffset <= 0 || positionOffset >= 1) {
            // Do nothing when it is one of the pages.
        } else {
            // Mid-swipe, the colour is blended from this page toward the next by the fraction
            // scrolled; e.g. at position 1 with positionOffset 0.25 the result lies a quarter of
            // the way from colors[1] to colors[2].
            int color = (int)argbEvaluator.evaluate(positionOffset, colors[position], colors[position+1]);
            viewPager.setBackgroundColor(color);
            baseActivity.setStatusBarColor(ColorUtils.darker(color));
        }
    }

    /**
     * Selection and scroll-state changes need no handling, because colours follow onPageScrolled
     * alone.
     */
    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

}
