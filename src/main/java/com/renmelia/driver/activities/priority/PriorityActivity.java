/*
 * Shows the driver's priority status from the driver's PriorityDriversConfig and closes itself
 * after a fixed countdown. onCreate inflates the layout and fills it once through populateUi,
 * which finishes at once when no config exists. While the screen is resumed, a runnable reposts
 * itself on the countdown bar about thirty times a second. Each tick shrinks the bar from its max
 * toward zero, and the activity finishes when the bar gets there. onPause stops the loop by
 * nulling the shared runnable field, but the start time is kept, so time spent paused still counts
 * toward the countdown.
 */
package com.renmelia.driver.activities.priority;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.persistence.responses.PriorityDriversConfig;
import com.renmelia.utils.Log;
import com.liulishuo.magicprogresswidget.MagicProgressCircle;

import java.util.concurrent.TimeUnit;

public class PriorityActivity extends BaseActivitySecure {

    /**
     * Total countdown length; the screen finishes once this much wall-clock time has passed since
     * the first resume.
     */
    private static final long DURATION_AUTO_DISMISS = TimeUnit.SECONDS.toMillis(8);

    private ProgressBar progressBarAutoDismiss;
    /**
     * Non-null only while the loop should run; queued ticks check it before doing work, so setting
     * it to null stops the loop.
     */
    private Runnable runnableAutoDismiss = null;
    /**
     * Wall-clock time of the first resume, or -1 before it; it is set once, so later resumes
     * continue the same countdown instead of restarting it.
     */
    private long startTimeAutoDismiss = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_priority_ride);

        progressBarAutoDismiss = (ProgressBar) findViewById(R.id.progress_auto_dismiss);

        populateUi();
    }

    private void populateUi() {
        final PriorityDriversConfig priorityDriversConfig = driver.getPriorityDriversConfig();
        if (priorityDriversConfig == null) {
            finish();
        } else {
            // On priority with progress hidden, only the description remains; every other case
            // hides the description and fills the progress card instead.
            if (priorityDriversConfig.isOnPriority() && !priorityDriversConfig.isShowProgress()) {
                // Hide the whole top progress card
                findViewById(R.id.top_info).setVisibility(View.GONE);
            } else {
                // Hide the on priority description
                findViewById(R.id.on_priority_description).setVisibility(View.GONE);

                // Progress
                final MagicProgressCircle progress = ((MagicProgressCircle) findViewById(R.id.progress));
                progress.setPercent(priorityDriversConfig.getCompletedPercentage());

                final TextView jobsCompleted = (TextView) findViewById(R.id.jobs_completed);
                jobsCompleted.setText(String.valueOf(priorityDriversConfig.getJobsCompleted()));

                final TextView jobsRequired = (TextView) findViewById(R.id.jobs_required);
                jobsRequired.setText(String.valueOf(priorityDriversConfig.getJobsRequired()));

                final ImageView badge = ((ImageView) findViewById(R.id.badge));
                badge.setImageResource(priorityDriversConfig.isOnPriority() ? R.drawable.hud_pri_badge_on : R.drawable.hud_pri_badge_off);
            }

            // Title
            final TextView title = (TextView) findViewById(R.id.title);
            // Each text view is hidden when its config text is null or empty, so blank entries
            // leave no gap.
            title.setVisibility(TextUtils.isEmpty(priorityDriversConfig.getTitle()) ? View.GONE : View.VISIBLE);
            title.setText(priorityDriversConfig.getTitle());

            // Description 1
            final TextView text1 = (TextView) findViewById(R.id.text1);
            text1.setVisibility(TextUtils.isEmpty(priorityDriversConfig.getText1()) ? View.GONE : View.VISIBLE);
            text1.setText(priorityDriversConfig.getText1());

            // Description 2
            final TextView text2 = (TextView) findViewById(R.id.text2);
            text2.setVisibility(TextUtils.isEmpty(priorityDriversConfig.getText2()) ? View.GONE : View.VISIBLE);
            text2.setText(priorityDriversConfig.getText2());

            // Info button
            final TextView infoButton = (TextView) findViewById(R.id.open_info_link);
            // Shown only when both the label and the link are non-empty.
            infoButton.setVisibility((TextUtils.isEmpty(priorityDriversConfig.getInfoTitle()) || TextUtils.isEmpty(priorityDriversConfig.getInfoLink())) ? View.GONE : View.VISIBLE);
            infoButton.setText(priorityDriversConfig.getInfoTitle());
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening the link can throw, for example when no app handles the URI; the
                    // failure is only logged.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(priorityDriversConfig.getInfoLink())));
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to open the link " + priorityDriversConfig.getInfoLink());
                    }
                }
            });

            // Ok button
            findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    private void scheduleAutoDismissProgress() {
        if (runnableAutoDismiss != null) {
            // 1000 / 30 is integer division, so a tick is posted every 33 ms.
            progressBarAutoDismiss.postDelayed(runnableAutoDismiss, 1000 / 30);
        }
    }

    private void startAutoDismissProgress() {
        // Does nothing when a loop is already active, so repeated resumes don't stack extra tick
        // chains.
        if (runnableAutoDismiss == null) {
            runnableAutoDismiss = new Runnable() {
                @Override
                public void run() {
                    // Re-checks the field so that a tick already queued before onPause ends the
                    // chain instead of updating or finishing.
                    if (runnableAutoDismiss != null) {
                        updateProgressAutoDismiss();
                        scheduleAutoDismissProgress();
                    }
                }
            };

            if (startTimeAutoDismiss == -1) {
                startTimeAutoDismiss = System.currentTimeMillis();
            }

            scheduleAutoDismissProgress();
        }
    }

    private void stopAutoDismissProgress() {
        runnableAutoDismiss = null;
    }

    private void updateProgressAutoDismiss() {
        long timePassedMs = System.currentTimeMillis() - startTimeAutoDismiss;

        int max = progressBarAutoDismiss.getMax();
        // The bar counts down linearly. With a max of 100, after 2000 ms the value is
        // 100*2000/8000 = 25, giving progress 75. After 9000 ms the raw 112 is capped at 100,
        // giving 0.
        int progress = max - Math.min(max, (int) ((float) max * timePassedMs / DURATION_AUTO_DISMISS));

        progressBarAutoDismiss.setProgress(progress);

        if (progress <= 0) {
            stopAutoDismissProgress();
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (progressBarAutoDismiss != null) {
            startAutoDismissProgress();
            // Updating once right away makes the bar show the remaining time on resume instead of
            // waiting for the first tick.
            updateProgressAutoDismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (progressBarAutoDismiss != null) {
            stopAutoDismissProgress();
        }
    }
}
