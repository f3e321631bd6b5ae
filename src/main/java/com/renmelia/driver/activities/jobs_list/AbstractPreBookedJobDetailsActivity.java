package com.renmelia.driver.activities.jobs_list;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.activities.home.HomeActivity;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.job.JobAssistant;
import com.renmelia.driver.model.job.PreBookedJob;
import com.renmelia.driver.model.job.PreBookedJobLocation;
import com.renmelia.driver.persistence.responses.HmsMessage;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.driver.utils.JobUtils;

/**
 * Shared details screen of a pre-booked job passed in "extra_job_details_key": a map preview that
 * opens the full map, pickup time and fare, addresses, seats and needs. Subclasses set up the
 * submit button, hidden until then, and say what it does in submitButtonClicked.
 */
public abstract class AbstractPreBookedJobDetailsActivity extends BaseActivitySecure {

    protected PreBookedJob preBookedJob;
    protected Button submitButton;
    /**
     * Hidden unless a subclass shows it, for jobs that grant priority.
     */
    protected TextView instantPriorityText;

    private PrebookedJobTimeFareView timeFareView;

    /**
     * Result of accepting and starting a job at once (checkIfOnShiftAndStartJob).
     */
    private final HmsMessage.JobAcceptedCallback startJobCallback = new HmsMessage.JobAcceptedCallback() {
        @Override
        public void jobAccepted() {
            DialogUtils.removeWorkingDialog(AbstractPreBookedJobDetailsActivity.this);
            // The driver is on this job now, so no more offers.
            JobUtils.onHailoJobsOff(app, "driver_on_job");
            // The home screen shows the running job; the screens above it close.
            startActivity(new Intent(AbstractPreBookedJobDetailsActivity.this, HomeActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void jobNotAccepted(int errorCode) {
            DialogUtils.removeWorkingDialog(AbstractPreBookedJobDetailsActivity.this);
            DialogUtils.showOkDialog(app, getSupportFragmentManager(),
                    ErrorCodes.getErrorHeaderResource(errorCode, R.string.sorry),
                    ErrorCodes.getErrorDescriptionResource(errorCode), null, null, true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prebooked_job_details);
        setToolbarTitle(R.string.prebook_job);

        // The extra is required, like in the other pre-booked job screens.
        preBookedJob = getIntent().getParcelableExtra("extra_job_details_key");

        submitButton = (Button) findViewById(R.id.prebooked_job_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitButtonClicked();
            }
        });
        instantPriorityText = (TextView) findViewById(R.id.prebooked_job_instant_priority);

        timeFareView = (PrebookedJobTimeFareView) findViewById(R.id.prebooked_job_time_fare);
        timeFareView.setPreBookedJob(preBookedJob);

        PreBookedJobLocation pickup = preBookedJob.getPickup();
        PreBookedJobLocation destination = getShownDestination();
        ((TextView) findViewById(R.id.prebooked_job_pickup)).setText(pickup != null ? pickup.getLocation() : null);
        TextView destinationText = (TextView) findViewById(R.id.prebooked_job_destination);
        if (destination != null) {
            destinationText.setText(destination.getLocation());
        } else {
            destinationText.setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.prebooked_job_seating)).setText(getSeatingCapacityString());
        findViewById(R.id.prebooked_job_accessible).setVisibility(
                preBookedJob.isAccessible() ? View.VISIBLE : View.GONE);

        setupMap(pickup, destination);
    }

    /**
     * What the submit button does.
     */
    protected abstract void submitButtonClicked();

    /**
     * The seats the customer asked for, such as "3 seats", or any number when the booking does not
     * say.
     */
    protected String getSeatingCapacityString() {
        int passengers = preBookedJob.getPassengers();
        return passengers > 0
                ? getResources().getQuantityString(R.plurals.prebooked_job_seats, passengers, passengers)
                : getString(R.string.prebooked_job_seats_any);
    }

    /**
     * Accepts the job and starts it at once, for jobs that must be activated. An off-shift driver
     * is asked to go on shift first.
     */
    protected void checkIfOnShiftAndStartJob() {
        if (driver == null || !driver.isOnShift()) {
            DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.sorry,
                    R.string.prebooked_job_go_on_shift_first, null, null, true);
        } else {
            DialogUtils.showWorkingDialog(this, R.string.please_wait);
            // The pickup time is the time promised to the customer.
            new JobAssistant(app).acceptJob(startJobCallback, preBookedJob.getJobId(),
                    preBookedJob.getPickup().getTimeInSeconds(), true, true);
        }
    }

    /**
     * The destination, when the job has one and the city shows prebook destinations.
     */
    private PreBookedJobLocation getShownDestination() {
        return I18nManager.getCity().isPrebookShowDestination() ? preBookedJob.getDestination() : null;
    }

    /**
     * A lite map with the pins; a tap opens the full map. Without any location the map is hidden.
     * A missing side is passed as (0, 0), which the map fragment treats as no pin.
     */
    private void setupMap(PreBookedJobLocation pickup, PreBookedJobLocation destination) {
        if (pickup == null && destination == null) {
            findViewById(R.id.prebooked_job_map_container).setVisibility(View.GONE);
            return;
        }
        JobDetailsMapFragment mapFragment = JobDetailsMapFragment.create(true,
                pickup != null ? pickup.getLatitude() : 0, pickup != null ? pickup.getLongitude() : 0,
                destination != null ? destination.getLatitude() : 0,
                destination != null ? destination.getLongitude() : 0);
        getSupportFragmentManager().beginTransaction().replace(R.id.prebooked_job_map_container, mapFragment).commit();
        mapFragment.setOnMapClickListener(new JobDetailsMapFragment.OnMapClickListener() {
            @Override
            public void onMapClickListener() {
                startActivity(new Intent(AbstractPreBookedJobDetailsActivity.this, PrebookedJobDetailsMapActivity.class)
                        .putExtra("extra_prebooked_job", preBookedJob)
                        .putExtra("extra_title", timeFareView.getPickupTime()));
            }
        });
    }
}
