package com.renmelia.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.renmelia.R;
import com.renmelia.tasks.asynctask.HailoAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class MiscUtils {

    private static final String TAG = MiscUtils.class.getSimpleName();

    /**
     * The most log text attached to an email, the same amount the log upload sends.
     */
    private static final int MAX_EMAILED_LOGS_SIZE = 2048000;

    /**
     * The folder under the cache directory that holds logs to be shared. A FileProvider whose
     * paths include it serves the file to the mail app.
     */
    private static final String SHARED_LOGS_FOLDER = "logs";

    /**
     * The versionName of this app, or "unknown" if the package manager does not know it.
     */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Unable to read the app version", e);
            return "unknown";
        }
    }

    /**
     * Maker and model of the device, for example "samsung SM-G930F".
     */
    public static String getDeviceType() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Tiled bitmap backgrounds can lose their repeat mode when a view is inflated, so it is set
     * again on the drawable. Other drawables, and null, are left alone.
     */
    public static void fixRepeatingBackgroundDrawable(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmapDrawable.mutate();
            bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
    }

    /**
     * Opens the URL in whichever app handles it. With no such app installed the request is only
     * logged.
     */
    public static void openUrl(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No application can open " + url, e);
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts the launcher activity of the given package. Nothing starts if the package is not
     * installed or has no launcher activity.
     */
    public static void launchApplication(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Log.w(TAG, "No launcher activity for " + packageName);
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Writes the latest logs, after extraText, to a file and lets the user send it by email. The
     * logs are read on a background thread; the chooser opens once the file is written.
     *
     * @param fileProviderAuthority authority of the FileProvider that shares the logs folder
     * @param appName names the file and the email subject
     * @param extraText text put before the logs, such as the device and driver details
     */
    public static void sendLogsOnEmail(final Context context, final String fileProviderAuthority,
            final String appName, final String extraText) {
        new HailoAsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... params) {
                File folder = new File(context.getCacheDir(), SHARED_LOGS_FOLDER);
                folder.mkdirs();
                File logsFile = new File(folder, appName + "_logs.txt");
                Writer writer = null;
                try {
                    writer = new FileWriter(logsFile);
                    writer.write(Log.getLogs(MAX_EMAILED_LOGS_SIZE, extraText));
                    return logsFile;
                } catch (IOException e) {
                    Log.e(TAG, "Unable to write the logs to " + logsFile, e);
                    return null;
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (IOException e) {
                            Log.w(TAG, "Unable to close " + logsFile, e);
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(File logsFile) {
                if (logsFile == null) {
                    return;
                }
                Uri uri = FileProvider.getUriForFile(context, fileProviderAuthority, logsFile);
                Intent email = new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.send_logs_email_subject, appName))
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    context.startActivity(Intent.createChooser(email,
                            context.getString(R.string.send_logs_chooser_title)));
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "No application can send the logs", e);
                }
            }
        }.execute();
    }
}
