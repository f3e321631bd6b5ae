/*
 * Base for receivers that need to know when a fetch of experiment data has finished. When the
 * matching action arrives, it reads the response and an error code from the intent extras. On
 * success it stores the feature flags and, if a driver is cached and variants came back, schedules
 * a non-blocking task that acknowledges those variants with the driver id, the short city name and
 * the app version. The subclass hook runs after every matching broadcast, whether or not the fetch
 * succeeded.
 */
package com.renmelia.driver.experiments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.persistence.responses.GetExperimentsDataResponse;
import com.renmelia.driver.services.TransactionManagerService;
import com.renmelia.driver.services.nonblocking_tasks.AckExperimentsTask;
import com.renmelia.driver.utils.MiscUtils;

public abstract class GetExperimentsBroadcastReceiver extends BroadcastReceiver {

    protected abstract void getExperimentsComplete();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BroadcastActions.GET_EXPERIMENTS.equals(intent.getAction())) {
            HailoDriverApplication app = (HailoDriverApplication) context.getApplicationContext();

            final GetExperimentsDataResponse response = intent.getParcelableExtra("broadcast_object_key");
            // A missing error extra defaults to -1, so only an explicit 0 counts as success.
            final int errorCode = intent.getIntExtra("broadcast_error_key", -1);

            // When this check fails, nothing is stored or acknowledged, but getExperimentsComplete
            // below still runs.
            if (response != null && errorCode == 0) {
                // Set experiment prefs
                ExperimentsUtils.setPreferences(response.getFeatureFlags(), app);

                // Ack experiments
                Driver driver = app.getCache().getDriver();
                // No acknowledgement is sent without a cached driver or with a null or empty
                // variant list.
                if (driver != null && response.getExperimentVariants() != null && response.getExperimentVariants().size() > 0) {
                    AckExperimentsTask task = new AckExperimentsTask(app,
                            driver.getDriverId(),
                            I18nManager.getCity().getCityNameShort(),
                            MiscUtils.getVersion(app),
                            response.getExperimentVariants());
                    
                    TransactionManagerService.scheduleNonBlockingTask(task, app, true);
                }
            }
            // Communicate complete to subscribers
            getExperimentsComplete();
        }
    }
}
