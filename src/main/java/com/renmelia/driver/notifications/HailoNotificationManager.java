package com.renmelia.driver.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.R;
import com.renmelia.driver.activities.LauncherActivity;
import com.renmelia.driver.services.MessageReceiverService;
import com.renmelia.utils.Log;

/**
 * Encapsulates logic for managing notifications.
 */
public class HailoNotificationManager {

    /** Logging label for this class */
    private static final String TAG = HailoNotificationManager.class.getSimpleName();

    /** Instance to the application. */
    private HailoDriverApplication app;
    /** Bound service that displays the notifications. */
    private MessageReceiverService messageService;
    /** Contains the last {@linkplain Notification} that was created. Allowing us to pass it to
     * the service if it wasn't bound during the invoking method.
     */
    private Notification lastNotification;
    /** Whether a bind has been requested and not yet released. */
    private boolean bound;

    /**
     * Binding is asynchronous, so a notification built before the service connects is kept in
     * lastNotification and shown here once the binder arrives.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Bound to the message service; hand over any pending notification
            if (binder.getClass() == MessageReceiverService.LocalBinder.class) {
                // The class check means only a binder from this process's MessageReceiverService
                // is cast; any other binder leaves messageService null.
                messageService = ((MessageReceiverService.LocalBinder) binder).getService();
                if (lastNotification != null) {
                    // Id 1 is the same id showNotification uses, so this replaces the status
                    // notification rather than adding a second one.
                    messageService.showNotification(1, lastNotification);
                    lastNotification = null;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes the next showNotification call bindToService again.
            messageService = null;
        }
    };

    /**
     * Create a new manager for notifications.
     * @param app a reference to the application.
     */
    public HailoNotificationManager(HailoDriverApplication app) {
        this.app = app;
    }

    public void showHailoJobsAvailable() {
        showNotification(R.drawable.statusbar_icon_green,
                R.string.notification_hailo_jobs,
                app.getResources().getColor(R.color.notification_available));
    }

    public void showHailoJobsUnavailable() {
        showNotification(R.drawable.statusbar_icon_red, 
                R.string.notification_not_hailo_jobs,
                app.getResources().getColor(R.color.notification_unavailable));
    }

    /**
     * Binds first; if the service is not connected yet, the notification below is only stored and
     * is shown from onServiceConnected.
     */
    private void showNotification(int drawableResId, int contentTextResId, int color) {
        bindToService();

        // Displays an ongoing notification
        Intent intent = new Intent(app, LauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.setAction("android.intent.action.MAIN");
		intent.addCategory("android.intent.category.LAUNCHER");
        PendingIntent contentIntent = PendingIntent.getActivity(
                app, 0, intent, 0
        );

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(app);
        notificationBuilder.setSmallIcon(drawableResId);
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setColor(color);

        notificationBuilder.setOngoing(true);
        notificationBuilder.setContentTitle("Hailo");
        notificationBuilder.setContentText(app.getString(contentTextResId));
        notificationBuilder.setContentIntent(contentIntent);

        // Kept even when shown right away. It is cleared only by the connection callback or
        // removeNotification.
        lastNotification = notificationBuilder.build();

        if (messageService != null) {
            messageService.showNotification(1, lastNotification);
        }
    }

    public void removeNotification() {
        if (messageService != null) {
            messageService.removeNotification();
        }
        // Cleared so that a connection completing later does not show a notification after it was
        // removed.
        lastNotification = null;
    }

    public void bindToService() {
        if (messageService == null) {
            app.bindService(new Intent(app, MessageReceiverService.class),
                    serviceConnection, Context.BIND_AUTO_CREATE);
            bound = true;
        }
    }

    /**
     * Unbinds only while bound. A failure is logged and not thrown, so callers can call this
     * unconditionally.
     */
    public void unbindFromService() {
        try {
            if (bound) {
                bound = false;
                messageService = null;
                app.unbindService(serviceConnection);
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to unbind", e);
        }
    }

}
