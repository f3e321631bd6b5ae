/*
 * Runs as a background intent worker: fetches the app's buffered log text and writes it to the
 * path in the "logs_file_path" extra, replacing any existing file.
 */
package com.renmelia.services;

import android.app.IntentService;
import android.content.Intent;

import com.renmelia.utils.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class ExportLogsService extends IntentService {

    private static final String TAG = ExportLogsService.class.getSimpleName();

    public ExportLogsService() {
        super(ExportLogsService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String logs = Log.getLogs(2048000);
        try {
            File logsFile = new File(intent.getStringExtra("logs_file_path"));
            // Deleting first makes the writer start from an empty file; a missing path extra makes
            // the File constructor throw, and the catch below logs that.
            if (logsFile.exists()) logsFile.delete();
            BufferedWriter br = new BufferedWriter(new FileWriter(logsFile));
            try {
                br.write(logs);
                br.flush();
            } finally {
                br.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to export the logs", e);
        }
    }
}
