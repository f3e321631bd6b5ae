/*
 * Interactive version of the job map. It reads the HistoricJob from "extra_job_key" and closes if
 * it is absent; otherwise it places a JobDetailsMapFragment in non-lite mode with the job's pickup
 * and drop-off coordinates.
 */
package com.renmelia.driver.activities.jobs_list;

import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.model.job.HistoricJob;

public class JobHistoryDetailsMapActivity extends BaseActivitySecure {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.clr_act_job_history_details_map);
		setToolbarTitle(R.string.job_details);

		HistoricJob historicJob = getIntent().getParcelableExtra("extra_job_key");

		if (historicJob == null) {
			finish();
		} else {
			LatLng pickupLatLng = historicJob.getPickupLatLng();
            // A missing end becomes 0,0, which the fragment skips when adding markers.
            double pickupLatitude = pickupLatLng != null ? pickupLatLng.latitude : 0;
            double pickupLongitude = pickupLatLng != null ? pickupLatLng.longitude : 0;
            LatLng destinationLatLng = historicJob.getDropoffLatLng();
            double destinationLatitude = destinationLatLng != null ? destinationLatLng.latitude : 0;
            double destinationLongitude = destinationLatLng != null ? destinationLatLng.longitude : 0;
			// Non-lite mode removes the tap overlay, so the user can pan and zoom the map
			// directly.
			JobDetailsMapFragment fragment = JobDetailsMapFragment.create(false, pickupLatitude, pickupLongitude, destinationLatitude, 
					destinationLongitude, historicJob.getType() == HistoricJob.JobType.FASTPAY);
			getSupportFragmentManager().beginTransaction().replace(R.id.map_container, fragment).commit();
		}

	}

}
