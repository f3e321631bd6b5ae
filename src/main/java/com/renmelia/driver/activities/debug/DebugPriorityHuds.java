/*
 * Lets a tester preview PriorityActivity under three canned priority configs. Each button saves
 * the driver's current config in originalConfig and installs a debug config built from
 * getDefaultPriorityConfig with its own priority level and progress flag. It then starts
 * PriorityActivity for a result. When that activity returns, onActivityResult puts the saved
 * config back on the driver, so the debug config only lives while the preview is open.
 */
package com.renmelia.driver.activities.debug;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.activities.priority.PriorityActivity;
import com.renmelia.driver.persistence.responses.PriorityDriversConfig;

import org.json.JSONObject;

public class DebugPriorityHuds extends BaseActivitySecure {

    /**
     * Passed as the request code but not compared on return; every result restores the config.
     */
    private int REQUEST_SHOW_BANNER = 1;

    /**
     * Driver config taken before the latest swap; written on each button press and read back in
     * onActivityResult.
     */
    private PriorityDriversConfig originalConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.debug_priority_huds_activity);

        // Set listeners
        setListeners();
    }

    private void setListeners() {

        findViewById(R.id.priority_debug_no_priority_working_on_it)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Save original config
                        originalConfig = driver.getPriorityDriversConfig();
                        // Swapped before the launch, so the driver holds the debug config while
                        // PriorityActivity is shown.
                        driver.setPriorityDriversConfig(getConfigNoPriorityWorkingOnIt());
                        startActivityForResult(new Intent(DebugPriorityHuds.this, PriorityActivity.class),
                                REQUEST_SHOW_BANNER);
                    }
                });

        findViewById(R.id.priority_debug_priority_working_on_next).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Save original config
                        originalConfig = driver.getPriorityDriversConfig();
                        driver.setPriorityDriversConfig(getConfigPriorityWorkingOnNext());
                        startActivityForResult(new Intent(DebugPriorityHuds.this, PriorityActivity.class),
                                REQUEST_SHOW_BANNER);
                    }
                });

        findViewById(R.id.priority_debug_priority_not_working_on_next).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Save original config
                        originalConfig = driver.getPriorityDriversConfig();
                        driver.setPriorityDriversConfig(getConfigPriorityNotWorkingOnNext());
                        startActivityForResult(new Intent(DebugPriorityHuds.this, PriorityActivity.class),
                                REQUEST_SHOW_BANNER);
                    }
                });

    }

    /**
     * Differs from the others only in using level 0; progress is shown, as in the working-on-next
     * case.
     */
    private PriorityDriversConfig getConfigNoPriorityWorkingOnIt() {

        PriorityDriversConfig config = getDefaultPriorityConfig();
        config.setPriorityLevel(0);
        config.setShowProgress(true);
        return config;
    }

    private PriorityDriversConfig getConfigPriorityWorkingOnNext() {

        PriorityDriversConfig config = getDefaultPriorityConfig();
        config.setPriorityLevel(1);
        config.setShowProgress(true);
        return config;
    }

    /**
     * Same level as getConfigPriorityWorkingOnNext, but with progress hidden.
     */
    private PriorityDriversConfig getConfigPriorityNotWorkingOnNext() {

        PriorityDriversConfig config = getDefaultPriorityConfig();
        config.setPriorityLevel(1);
        config.setShowProgress(false);
        return config;
    }

    /**
     * Built from an empty JSON object via PriorityDriversConfig.create and filled with fixed
     * sample texts, a link, and job counts of 3 out of 5 that all three presets share. Each preset
     * then overrides only the level and the progress flag.
     */
    private PriorityDriversConfig getDefaultPriorityConfig() {
        PriorityDriversConfig config = PriorityDriversConfig.create(new JSONObject(), 0L);
        config.setTitle("The title");
        config.setText1("Text line number 1");
        config.setText2("Text line number 2");
        config.setInfoTitle("More info");
        config.setInfoLink("http://google.com");
        config.setJobsRequired(5);
        config.setJobsCompleted(3);

        return config;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // restore original priority config
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for any request code and result code, including a cancelled preview.
        driver.setPriorityDriversConfig(originalConfig);
    }
}
