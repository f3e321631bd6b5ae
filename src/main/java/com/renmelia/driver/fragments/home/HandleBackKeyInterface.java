package com.renmelia.driver.fragments.home;

/**
 * Lets a fragment take the back key before its host does.
 */
public interface HandleBackKeyInterface {

	/**
	 * @return - true if the back key was handled. false if it wasn't
	 */
	public boolean handleBackKey();
}
