package com.renmelia.driver.fragments.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.model.Cache;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.model.job.HailoJob;
import com.renmelia.driver.persistence.DriverPreferences;
import com.renmelia.utils.ViewUtils;

/**
 * Base fragment, contains some initialisation etc that should be re-used by
 * sub-classes.
 */
public abstract class BaseFragment extends Fragment implements HandleBackKeyInterface {

    /**
     * Resolves to the concrete subclass name, not BaseFragment.
     */
    protected String TAG = getClass().getSimpleName();

    protected HailoDriverApplication app;

    protected LocalBroadcastManager localBroadcastManager;
    protected Cache cache;
    protected Driver driver;
    protected DriverPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These fields are null until onCreate runs. The application must be a
        // HailoDriverApplication or this cast throws.
        app = (HailoDriverApplication) getActivity().getApplication();
        localBroadcastManager = app.getLocalBroadcastManager();
        cache = app.getCache();
        driver = cache.getDriver();
        prefs = app.getPreferences();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Track if driver changes
        driver = cache.getDriver();
    }

    /**
     * Runs the given action deferred on the given view.
     */
    protected void onFragmentDisplayed(View v, Runnable action) {
        ViewUtils.Action.create(v).action(action).deferred().execute();
    }

    protected HailoJob getCurrentJob() {
        // Returns null when there is no driver.
        return driver == null ? null : driver.getCurrentJob();
    }

    /**
     * Overridden by children if a progress dialog is displaying that should not
     * be dismissed when the fragment is replaced.
     */
    public boolean hasProgressDialogDisplayed() {
        return false;
    }

    /**
     * Propagate to parent (to be overriden if need to handle back key)
     */
    @Override
    public boolean handleBackKey() {
        // Returning false means the key is not consumed and goes to the parent.
        return false;
    }
}
