/*
 * Base class for the app's dialog fragments. onCreate caches the application, its cache and the
 * current driver for subclasses, and onCreateDialog drops the window title unless hasTitle is
 * overridden. show falls back to a state-loss commit if the normal show throws. A subclass opts
 * into auto-dismiss by handing a ProgressBar to setAutoDismissProgressBar before onResume: a
 * runnable then redraws the bar about every 33 ms and dismisses once 8 seconds have passed since
 * the first resume, while onPause halts the updates.
 */
package com.renmelia.driver.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.widget.ProgressBar;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.model.Cache;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.model.job.HailoJob;

public abstract class HailoDialogFragment extends DialogFragment
{
    private static float dialogThemeDimAmount = -1;

    private ProgressBar progressBarAutoDismiss;

    protected HailoDriverApplication app;
    protected Cache cache;
    protected Driver driver;

    protected final String TAG = this.getClass().getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Requires the fragment to be attached; the cast assumes the activity's application is a
        // HailoDriverApplication.
        app = (HailoDriverApplication) getActivity().getApplication();
        cache = app.getCache();
        driver = cache.getDriver();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (!hasTitle())
        {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    /**
     * Returns whether the dialog should be displayed with the title or not. By default, the titles
     * are not displayed, but can be overridden by overriding this method.
     */
    protected boolean hasTitle()
    {
        return false;
    }

    protected HailoJob getCurrentJob()
    {
        return driver == null ? null : driver.getCurrentJob();
    }

    @Override
    public void show(FragmentManager manager, String tag)
    {
        try
        {
            super.show(manager, tag);
        } catch (Exception e)
        {
            // If the regular show fails, add the fragment allowing state loss.
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        }
    }

    protected void setAutoDismissProgressBar(ProgressBar progressBar)
    {
        this.progressBarAutoDismiss = progressBar;
    }

    /**
     * Schedule another call of {@link #runnableAutoDismiss} at about 30 fps.
     */
    private void scheduleAutoDismissProgress()
    {
        if (runnableAutoDismiss != null)
        {
            // Only reached with a non-null bar, because startAutoDismissProgress is called from
            // onResume solely when one was set.
            progressBarAutoDismiss.postDelayed(runnableAutoDismiss, 33);
        }
    }

    private void startAutoDismissProgress()
    {
        if (runnableAutoDismiss == null)
        {
            runnableAutoDismiss = new Runnable() {
                @Override
                public void run()
                {
                    // Clearing runnableAutoDismiss, in onPause or after the final update, makes
                    // the already-posted run stop here instead of posting itself again.
                    if (isAdded() && runnableAutoDismiss != null)
                    {
                        updateProgressAutoDismiss();
                        scheduleAutoDismissProgress();
                    }
                    else
                    {
                        runnableAutoDismiss = null;
                    }
                }
            };
            // The start time is set only once, so time spent paused still counts toward the 8
            // seconds and a later resume continues the countdown rather than restarting it.
            if (starttimeAutoDismiss == -1)
            {
                starttimeAutoDismiss = System.currentTimeMillis();
            }
            scheduleAutoDismissProgress();
        }
    }

    private void stopAutoDismissProgress()
    {
        runnableAutoDismiss = null;
    }

    private long starttimeAutoDismiss = -1;
    private Runnable runnableAutoDismiss = null;

    private void updateProgressAutoDismiss()
    {
        long timePassedMs = System.currentTimeMillis() - starttimeAutoDismiss;
        int max = progressBarAutoDismiss.getMax();
        // The dialog dismisses itself after 8 seconds.
        int progress = Math.min(max, (int) ((float) max * timePassedMs / 8000.0F));
        progressBarAutoDismiss.setProgress(progress);
        if (progress >= max)
        {
            stopAutoDismissProgress();
            // When not resumed the dismiss is skipped, but the loop has already stopped, so the
            // next onResume restarts it and the immediate update there tries again.
            if (isResumed())
            {
                dismiss();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (progressBarAutoDismiss != null)
        {
            startAutoDismissProgress();
            // Updating right away draws the bar at its current value instead of waiting for the
            // first 33 ms tick.
            updateProgressAutoDismiss();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (progressBarAutoDismiss != null)
        {
            stopAutoDismissProgress();
        }
    }
}
