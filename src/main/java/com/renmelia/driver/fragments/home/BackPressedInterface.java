package com.renmelia.driver.fragments.home;

/**
 * Interface to be implemented by fragments to handle back key events. 
 * NB: call {@link BaseFragment#handleBackKey()} where you want to propagate the back key.
 */
public interface BackPressedInterface {
    /**
     * Handle by consuming or propagating by {@link BaseFragment#handleBackKey()} functionality (base class implementation will propagate).
     * @return False propagate event to parent fragment
     */
    boolean onBackPressed();
}
