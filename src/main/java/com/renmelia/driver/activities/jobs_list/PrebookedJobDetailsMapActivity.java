/*
 * Reads a prebooked job from the intent and shows a map fragment with its pickup point and, when
 * the city allows it, its destination. Every coordinate defaults to 0. A missing pickup, a missing
 * destination or a city that hides destinations therefore passes 0,0 to the fragment. The toolbar
 * title is taken from the intent's extra_title.
 */
package com.renmelia.driver.activities.jobs_list;

import android.os.Bundle;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.job.PreBookedJob;
import com.renmelia.driver.model.job.PreBookedJobLocation;

/**
 * Only shows the map with details of a prebooked job
 */
public class PrebookedJobDetailsMapActivity extends BaseActivitySecure {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prebooked_job_details_map);

        // The intent must carry this extra; without it, preBookedJob is null and getPickup below
        // throws.
        PreBookedJob preBookedJob = getIntent().getParcelableExtra("extra_prebooked_job");

        double pickupLatitude = 0;
        double pickupLongitude = 0;
        double destinationLatitude = 0;
        double destinationLongitude = 0;

        PreBookedJobLocation pickupLocation = preBookedJob.getPickup();
        if (pickupLocation != null) {
            pickupLatitude = pickupLocation.getLatitude();
            pickupLongitude = pickupLocation.getLongitude();
        }

        PreBookedJobLocation destinationLocation = preBookedJob.getDestination();
        // Both conditions are needed: a destination that exists is still sent as 0,0 unless the
        // city setting shows destinations.
        if (destinationLocation != null &&
            I18nManager.getCity().isPrebookShowDestination()) {
            destinationLatitude = destinationLocation.getLatitude();
            destinationLongitude = destinationLocation.getLongitude();
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.mapContainer, JobDetailsMapFragment.create(
                        false,
                        pickupLatitude,
                        pickupLongitude,
                        destinationLatitude,
                        destinationLongitude))
                .commit();

        //show the title passed in the intent in the toolbar
        setToolbarTitle(getIntent().getStringExtra("extra_title"));
    }
}
