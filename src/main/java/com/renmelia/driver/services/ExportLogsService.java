package com.renmelia.driver.services;

import android.content.Intent;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.persistence.DriverPreferences;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.utils.Log;

/**
 * Runs on a wakeful intent; the cast assumes the application object is a HailoDriverApplication.
 */
public class ExportLogsService extends WakefulIntentService {

    private String TAG = getClass().getSimpleName();

    public ExportLogsService() {
        super("Export Logs Service");
    }

    @Override
    protected void doWakefulWork(Intent intent) {
        HailoDriverApplication app = (HailoDriverApplication) getApplicationContext();
        DriverPreferences preferences = app.getPreferences();
        
        // Export only if no exported logs are pending; on success mark them as to be sent
        if (!preferences.isSendExportedLogs() && Log.exportLogsToFile(2048000,
                MiscUtils.getFeedbackHeader(app, false))) {
            // This run sends nothing after a successful export; the next run finds the flag set
            // and only starts SendLogsService.
            preferences.setSendExportedLogs(true);
        } else {
            // Logs were already exported or the export failed, so try to send the existing ones
            Log.i(TAG, "Not exporting logs again, just trying to send existing ones");
            app.startService(SendLogsService.getSendExportedLogs(app));
        }
    }
}
