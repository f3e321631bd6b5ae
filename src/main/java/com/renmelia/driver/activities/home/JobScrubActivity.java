/*
 * Tells the driver a job was scrubbed. It shows an OK dialog whose message comes from the
 * extra_scrub_message extra, marks the job named by extra_job_id as scrubbed on the cached driver,
 * and plays the job-cancel sound. The sound starts once per screen and is stopped by a delayed
 * runnable or by onPause; soundPlayed is kept in the saved state so a recreated activity does not
 * replay it. Tapping OK calls JobUtils, closes this screen and opens HomeActivity.
 */
package com.renmelia.driver.activities.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.driver.utils.JobUtils;

/**
 * Previous job scrub, so display a dialog.
 */
public class JobScrubActivity
        extends BaseActivitySecure
{
    private boolean soundPlayed = false;

    /**
     * Kept as one instance so onPause can cancel the delayed stop by reference.
     */
    private Runnable stopPlayingJobCancel = new Runnable()
    {
        @Override
        public void run()
        {
            app.getAudioManager().stopPlayingJobCancel();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            // Without this, a rotation would reset the flag and replay the sound.
            soundPlayed = savedInstanceState.getBoolean("extra_sound_played");
        }

        DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.sorry,
                getIntent().getIntExtra("extra_scrub_message", R.string.early_scrub_body), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                JobUtils.onHailoJobsOn(app);
                finish();
                startActivity(new Intent(getApplicationContext(), HomeActivity.class));
            }
        }, null, false);

        updateCurrentJob(app, app.getCache().getDriver(), getIntent().getStringExtra("extra_job_id"));
    }

    /**
     * Marks the given job as scrubbed on the driver, if there is one.
     */
    private void updateCurrentJob(HailoDriverApplication app, Driver driver, final String scrubbedJobId)
    {
        // No cached driver means nothing to mark; the dialog is still shown.
        if (driver != null)
        {
            driver.scrubJob(app, scrubbedJobId, true);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Resuming after a pause finds the flag set, so the sound is not restarted.
        if (!soundPlayed)
        {
            soundPlayed = true;
            app.getQueuingDispatcher().scheduleSoundRunnable(new Runnable()
            {
                @Override
                public void run()
                {
                    app.getAudioManager().playJobCancel(-1);
                }
            });

            // Stop playing the cancelled sound in 30 seconds
            app.getQueuingDispatcher().scheduleSoundRunnable(stopPlayingJobCancel, 30000);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        app.getQueuingDispatcher().scheduleSoundRunnable(new Runnable()
        {
            @Override
            public void run()
            {
                app.getAudioManager().stopPlayingJobCancel();
            }
        });
        // The stop above runs at once through the queue, so the pending 30-second stop is no
        // longer needed.
        app.getQueuingDispatcher().removeSoundRunnable(stopPlayingJobCancel);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("extra_sound_played", soundPlayed);
    }
}
