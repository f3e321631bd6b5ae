/*
 * Hosts a single SettingsFragment under the settings title and passes back presses to it before
 * the normal back handling.
 */
package com.renmelia.driver.activities.settings;

import android.os.Bundle;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.fragments.settings.SettingsFragment;

/**
 * Shows settings
 * 
 */
public class SettingsActivity extends BaseActivitySecure {

    private SettingsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_container_single_fragment);
        setToolbarTitle(R.string.settings);

        // commitAllowingStateLoss lets the replace run even after state is saved; each onCreate
        // adds a fresh fragment and stores it in the field.
        getFragmentManager().beginTransaction()
        .replace(R.id.fragment_container, fragment = new SettingsFragment())
        .commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // Let the fragment handle the back press first
        fragment.onBackPressed();
        // The activity's default back handling always follows, whatever the fragment did.
        super.onBackPressed();
    }
}
