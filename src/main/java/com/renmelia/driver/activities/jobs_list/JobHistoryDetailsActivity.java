/*
 * Shows the details of one past job passed as a HistoricJob under "extra_job_key". These are the
 * time and fare through HistoricJobTimeFareView, the pickup and drop-off addresses with their
 * connecting icons and lines, a copyable job id and a small lite-mode map. Any part with no data
 * is hidden along with its decorations. The toolbar button opens JobHistoryReportActivity and a
 * tap on the map opens JobHistoryDetailsMapActivity; both receive the same job under the same
 * extra key.
 */
package com.renmelia.driver.activities.jobs_list;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.model.job.HistoricJob;
import com.renmelia.driver.utils.ClipBoardManagerCompat;

public class JobHistoryDetailsActivity extends BaseActivitySecure {
    private HistoricJob historicJob;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.clr_view_job_history_info);
        setToolbarTitle(R.string.job_details);
        setToolbarButtonText(R.string.report);
        // The listener reads historicJob when clicked, so assigning the field after the listener
        // is set is fine.
        setToolbarButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(JobHistoryDetailsActivity.this, JobHistoryReportActivity.class).putExtra(
                        "extra_job_key", historicJob));
            }
        });

        historicJob = getIntent().getParcelableExtra("extra_job_key");

        // Without a job the activity closes; the layout is already set, but nothing in it is
        // bound.
        if (historicJob == null) {
            finish();
        } else {
            HistoricJobTimeFareView timeFareView = (HistoricJobTimeFareView) findViewById(R.id.time_fare);
            timeFareView.setHistoricJob(historicJob);

            TextView pickupAddress = (TextView) findViewById(R.id.pickup_address);

            // A pickup that is blank after trimming hides its icon, join line and separator
            // together with the text.
            if (!showPickup()) {
                findViewById(R.id.pickup_icon).setVisibility(View.GONE);
                findViewById(R.id.pickup_join_line).setVisibility(View.GONE);
                findViewById(R.id.pickup_hr).setVisibility(View.GONE);
                pickupAddress.setVisibility(View.GONE);
            } else {
                pickupAddress.setText(historicJob.getPickup());
            }

            // if canceled, they don't have a dropoff
            TextView dropoffAddress = (TextView) findViewById(R.id.dropoff_address);
            // A cancelled job shows who cancelled in place of a drop-off, in light gray, whether
            // or not a drop-off address exists.
            if (historicJob.canceled()) {
                dropoffAddress.setText(historicJob.canceledByCustomer() ? R.string.passenger_cancelled
                        : R.string.you_cancelled);
                dropoffAddress.setTextColor(getResources().getColor(R.color.light_gray));
            } else {
                if (!showDropoff()) {
                    findViewById(R.id.dropoff_icon).setVisibility(View.GONE);
                    findViewById(R.id.pickup_join_line).setVisibility(View.GONE);
                    findViewById(R.id.pickup_hr).setVisibility(View.GONE);
                    dropoffAddress.setVisibility(View.GONE);

                    // When neither address is shown, the top line and the address separator have
                    // nothing to connect, so they are hidden too.
                    if (!showPickup()) {
                        findViewById(R.id.top_join_line).setVisibility(View.GONE);
                        findViewById(R.id.address_hr).setVisibility(View.GONE);
                    }
                } else {
                    dropoffAddress.setText(historicJob.getDropoff());
                    // Fastpay jobs swap the drop-off icon for the fastpay one, matching the
                    // fastpay pin the map fragment uses for the destination.
                    if (historicJob.getType() == HistoricJob.JobType.FASTPAY) {
                    	ImageView dropoffIcon = (ImageView) findViewById(R.id.dropoff_icon);
                    	dropoffIcon.setImageResource(R.drawable.ic_fastpay_small);
                    }
                }
            }

            // job id
            TextView jobIdTextView = (TextView) findViewById(R.id.job_id);
            jobIdTextView.setText(getString(R.string.job_id_s, historicJob.getId()));
            jobIdTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the id copies the raw id, without the job_id_s label text, and
                    // confirms with a toast.
                    ClipBoardManagerCompat.copyText(JobHistoryDetailsActivity.this, historicJob.getId());
                    Toast.makeText(JobHistoryDetailsActivity.this, R.string.copied_to_clipboard, Toast.LENGTH_SHORT)
                            .show();
                }
            });

            setupMap();
        }
    }

    private boolean showPickup() {
        return !TextUtils.isEmpty(historicJob.getPickup().trim());
    }

    private boolean showDropoff() {
        return !TextUtils.isEmpty(historicJob.getDropoff().trim());
    }

    private void setupMap() {
        // The map is shown when at least one end has coordinates. A missing end is sent as 0,0,
        // which JobDetailsMapFragment treats as no marker.
        if (!historicJob.hasPickupLatLng() && !historicJob.hasDropoffLatLng()) {
            findViewById(R.id.map_container).setVisibility(View.GONE);
        } else {
            LatLng pickupLatLng = historicJob.getPickupLatLng();
            double pickupLatitude = pickupLatLng != null ? pickupLatLng.latitude : 0;
            double pickupLongitude = pickupLatLng != null ? pickupLatLng.longitude : 0;
            LatLng destinationLatLng = historicJob.getDropoffLatLng();
            double destinationLatitude = destinationLatLng != null ? destinationLatLng.latitude : 0;
            double destinationLongitude = destinationLatLng != null ? destinationLatLng.longitude : 0;
            JobDetailsMapFragment jobDetailsMapFragment = JobDetailsMapFragment.create(true, pickupLatitude,
                    pickupLongitude, destinationLatitude, destinationLongitude, historicJob.getType() == HistoricJob.JobType.FASTPAY);
            // The listener is set after commit, but the fragment reads it on each tap, so the
            // later assignment still takes effect.
            getSupportFragmentManager().beginTransaction().replace(R.id.map_container, jobDetailsMapFragment).commit();
            jobDetailsMapFragment.setOnMapClickListener(new JobDetailsMapFragment.OnMapClickListener() {
				@Override
				public void onMapClickListener() {
					Intent intent = new Intent(JobHistoryDetailsActivity.this, JobHistoryDetailsMapActivity.class);
					intent.putExtra("extra_job_key", historicJob);
					startActivity(intent);
				}
			});
        }
    }

}
