package com.renmelia.driver.fragments.home;

/**
 * This interface is intended for Fragments that want to be able to adjust their
 * size when they are displayed along side other Views in the same Fragment.
 */
public interface FragmentSizeInterface {

	/**
	 * The height, in pixels, taken from the top of the screen.
	 * 
	 * @return MUST return >= 0
	 */
	int getTopHeight();

	/**
	 * The height, in pixels, taken from the bottom of the screen.
	 * 
	 * @return MUST return >= 0
	 */
	int getBottomHeight();
}
