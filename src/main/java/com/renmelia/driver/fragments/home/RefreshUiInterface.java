package com.renmelia.driver.fragments.home;

/**
 * Lets a caller ask a fragment to redraw its UI without knowing its type.
 */
public interface RefreshUiInterface {
	/**
	 * Asks the fragment to refresh ui
	 */
	public void refreshUi();
}
