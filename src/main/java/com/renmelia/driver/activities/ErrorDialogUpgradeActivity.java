/*
 * Drives a forced app upgrade. getForcedUpgradeIntent builds the launch intent, onResume shows the
 * dialog named by currentDialogId, and the update button opens Google Play, opens the upgrade URL
 * in a browser, or downloads the APK itself. After a successful download, local broadcasts chain
 * the next steps: the driver goes off shift when the shift and job checks allow, is then logged
 * out, and the package installer is launched. currentDialogId, downloadedFileUri and downloadId
 * survive recreation through onSaveInstanceState. Download or install failures switch the dialog
 * to one that offers the browser instead.
 */
package com.renmelia.driver.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.renmelia.driver.R;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.network.HailoDownloadManager;
import com.renmelia.driver.persistence.responses.ForcedUpgradeResponse;
import com.renmelia.driver.services.blocking_tasks.GoOffShiftBlockingTask;
import com.renmelia.driver.services.blocking_tasks.LogoutTask;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.utils.Log;

import java.util.concurrent.TimeUnit;

public class ErrorDialogUpgradeActivity extends ErrorDialogActivity {
    private static final String TAG = ErrorDialogUpgradeActivity.class.getSimpleName();
    /**
     * Matches completion broadcasts to the download this activity started; on older platforms it
     * stays 0 unless restored from saved state.
     */
    private long downloadId;

    /**
     * Names the dialog onResume shows: dialog_upgrade, dialog_download_failed,
     * dialog_install_failed, or null while a download is running so nothing is redrawn.
     */
    private String currentDialogId;
    private String downloadedFileUri;
    private DownloadCompletedBroadcastReceiver downloadCompleteReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receivers exist only on platforms where upgradeOkListener can start the in-app
        // download; onDestroy unregisters them under the same check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // The timestamp, or the restored id after recreation, is the id given to both the
            // downloader and the receiver. Only completion broadcasts carrying this id are handled.
            downloadId = savedInstanceState != null
                    ? savedInstanceState.getLong("download_id_key") : System.currentTimeMillis();
            downloadCompleteReceiver = new DownloadCompletedBroadcastReceiver(downloadId);
            localBroadcastManager.registerReceiver(downloadCompleteReceiver, new IntentFilter(
                    "download_completed_broadcast"));
            localBroadcastManager.registerReceiver(shiftEndReceiver, new IntentFilter(
                    BroadcastActions.SHIFT_END));
            localBroadcastManager.registerReceiver(logOutReceiver, new IntentFilter(
                    BroadcastActions.LOGOUT));
        }

        // On recreation the saved values win; downloadId is read from the same key as above, so
        // both reads agree.
        if (savedInstanceState != null) {
            currentDialogId = savedInstanceState.getString("current_dialog_id_key");
            downloadedFileUri = savedInstanceState.getString("downloaded_file_uri_key");
            downloadId = savedInstanceState.getLong("download_id_key");
        } else {
            currentDialogId = "dialog_upgrade";
        }
    }

    @Override
    protected void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            localBroadcastManager.unregisterReceiver(downloadCompleteReceiver);
            localBroadcastManager.unregisterReceiver(shiftEndReceiver);
            localBroadcastManager.unregisterReceiver(logOutReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Finishes as soon as the cache no longer reports that an update is needed.
        if (!cache.needsUpdate()) {
            // we don't need to upgrade anymore, get out.
            Log.i(TAG, "finish activity in onStart");
            finish();
        }
    }

    @Override
    protected void onResume() {
        // Runs before super.onResume, so the dialog is requested before the parent's login and
        // registration checks.
        if (currentDialogId != null) {
            Log.i(TAG, "showing dialog " + currentDialogId);
            showDialog(currentDialogId);
        }

        super.onResume();
    }

    @Override
    protected boolean isUsingCustomUi() {
        return true;
    }

    /**
     * Any id other than the two failure ids, including dialog_upgrade, shows the upgrade prompt.
     */
    private void showDialog(String dialog) {
        boolean downloadFailed = "dialog_download_failed".equals(dialog);
        boolean installFailed = "dialog_install_failed".equals(dialog);

        if (downloadFailed) {
            showFailureDialog(R.string.hailo_download_failed_use_browser);
        } else if (installFailed) {
            showFailureDialog(R.string.hailo_install_failed_use_browser);
        } else {
            showDialogUpgrade();
        }
    }

    private void showDialogUpgrade() {
        DialogUtils.showOneButtonDialog(app, getSupportFragmentManager(),
                getIntent().getIntExtra("extra_dialog_header", R.string.error),
                getIntent().getIntExtra("extra_dialog_body", R.string.error_client),
                upgradeOkListener, null, false, R.string.update);
    }

    /**
     * Show a dialog informing the driver that the download or install has
     * failed and suggesting to use the browser instead.
     */
    private void showFailureDialog(int body) {
        DialogUtils.showOneButtonDialog(app, getSupportFragmentManager(),
                getIntent().getIntExtra("extra_dialog_header", R.string.error), body,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startLegacyDownload();
                    }
                }, null, false, R.string.update);
    }

    private void startLegacyDownload() {
        // lets just use the old system and the browser.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra(
                "extra_upgrade_url"))));

        finish();
    }

    /**
     * Starts logout for driver.
     */
    private void logOutDriver() {
        DialogUtils.showWorkingDialog(ErrorDialogUpgradeActivity.this, R.string.logout_in_process);
        // Completion arrives as a LOGOUT broadcast, which logOutReceiver turns into the
        // installation step.
        new LogoutTask(app, BroadcastActions.LOGOUT, cache.getDriver().getDriverId()).execute();
    }

    private void startInstallation() {
        try {
            // Views the downloaded file with the APK MIME type so the package installer opens it;
            // if starting it throws, the catch falls back to the install-failed dialog.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(downloadedFileUri),
                    "application/vnd.android.package-archive");
            startActivity(intent);
            finish();
        } catch (Exception e) {
            Log.e(TAG, "Failed to install the app, using the old system", e);
            // Assigns and shows in one step, so the failure dialog is shown again after
            // recreation.
            showDialog(currentDialogId = "dialog_install_failed");
        }
    }

    /**
     * Listen to logout events and then start installation.
     */
    private BroadcastReceiver logOutReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            DialogUtils.removeWorkingDialog(ErrorDialogUpgradeActivity.this);
            // Clears the API token and the cached driver before installing, so no session remains
            // when the installer takes over.
            app.getPreferences().setApiToken(null);
            app.getCache().setDriver(null);
            startInstallation();
        }
    };

    /**
     * Logs the driver out once the shift has ended.
     */
    private BroadcastReceiver shiftEndReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Removes the going-off-shift working dialog; logOutDriver then shows the logout one.
            DialogUtils.removeWorkingDialog(ErrorDialogUpgradeActivity.this);
            logOutDriver();
        }
    };

    private View.OnClickListener upgradeOkListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            boolean googlePlay = getIntent().getBooleanExtra(
                    "extra_do_not_download_from_google_play", false);
            // True means the APK is downloaded by the app itself; false sends the driver to Google
            // Play.
            if (googlePlay) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    startLegacyDownload();
                } else {
                    // be optimistic
                    currentDialogId = null;

                    DialogUtils.showWorkingDialog(ErrorDialogUpgradeActivity.this,
                            R.string.downloading_elipses);

                    // let's start the new downloader
                    try {
                        // The same downloadId is given to the downloader and to the receiver, so
                        // the completion broadcast can be matched to this download.
                        HailoDownloadManager hdm = new HailoDownloadManager(getIntent()
                                .getStringExtra("extra_upgrade_apk"), downloadId);

                        hdm.startDownload(ErrorDialogUpgradeActivity.this);
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to start the download", e);
                        DialogUtils.removeWorkingDialog(ErrorDialogUpgradeActivity.this);
                        showDialog(currentDialogId = "dialog_download_failed");
                    }
                }
            } else {
                MiscUtils.openGooglePlayForUpgrade(ErrorDialogUpgradeActivity.this);
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These three values are exactly what onCreate restores, under the same keys.
        outState.putString("current_dialog_id_key", currentDialogId);
        outState.putString("downloaded_file_uri_key", downloadedFileUri);
        outState.putLong("download_id_key", downloadId);
        super.onSaveInstanceState(outState);
    }

    public static Intent getForcedUpgradeIntent(Context context, ForcedUpgradeResponse response) {
        // FLAG_ACTIVITY_NEW_TASK lets the activity be started from a context that is not an
        // activity. isUseApkAndUrl chooses between the in-app download and Google Play.
        return new Intent(context, ErrorDialogUpgradeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("extra_dialog_header", R.string.update_avail)
                .putExtra("extra_dialog_body", R.string.needs_update)
                .putExtra("extra_upgrade_url", response.getUpgradeUrl())
                .putExtra("extra_upgrade_apk", response.getUpgradeApk())
                .putExtra("extra_do_not_download_from_google_play",
                        response.isUseApkAndUrl());
    }

    private class DownloadCompletedBroadcastReceiver extends BroadcastReceiver {

        private long id;

        public DownloadCompletedBroadcastReceiver(long id) {
            this.id = id;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Download completed broadcast received");
            if ("download_completed_broadcast".equals(intent.getAction())) {
                // Falls back to -1 when the extra is absent, which never equals a timestamp-based
                // id, so the broadcast is then ignored.
                long downloadId = intent.getLongExtra("download_id", -1);

                if (id != downloadId) {
                    // not for us
                    return;
                }

                DialogUtils.removeWorkingDialog(ErrorDialogUpgradeActivity.this);

                if (intent.getBooleanExtra("download_successful_key", false)) {

                    downloadedFileUri = intent.getStringExtra("downloaded_file_uri");
                    // A success flag without a file URI is treated the same as a failed download.
                    if (downloadedFileUri != null && downloadedFileUri.length() != 0) {
                        // mark as latest download
                        app.getPreferences().setLastDownloadedApk(
                                Uri.parse(downloadedFileUri).getPath());

                        Driver driver = cache.getDriver();
                        if (driver == null) {
                            // logged out, isn't she?
                            startInstallation();
                        } else {
                            // we have a driver object, take her offline
                            if (!"0".equals(driver.getShiftId())
                                    && "invalid_job_db_id".equals(driver.getJobDbId())) {
                                // if we have the shiftId, lets go offline
                                DialogUtils.showWorkingDialog(
                                        ErrorDialogUpgradeActivity.this,
                                        R.string.going_off_shift_duty);
                                new GoOffShiftBlockingTask(app, BroadcastActions.SHIFT_END,
                                        driver.getShiftId(), TimeUnit.MILLISECONDS
                                                .toSeconds(System.currentTimeMillis())).execute();
                            } else {
                                // otherwise just log out.
                                logOutDriver();
                            }
                        }
                    } else {
                        showDialog(currentDialogId = "dialog_download_failed");
                    }
                } else {
                    showDialog(currentDialogId = "dialog_download_failed");
                }
            }
        }
    }
}
