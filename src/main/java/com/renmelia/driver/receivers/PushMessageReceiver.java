package com.renmelia.driver.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.PushNotificationDialogActivity;
import com.renmelia.utils.Log;

/**
 * Receives the push messages that Google Cloud Messaging delivers for the sender the application
 * registers with, and shows each as a notification. Tapping it opens PushNotificationDialogActivity
 * with the message's title, text and link, or hands its deep link ("uri") on to the app.
 */
public class PushMessageReceiver extends BroadcastReceiver {

    private static final String TAG = PushMessageReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        String uri = intent.getStringExtra("uri");
        // Messages without text or deep link (such as other libraries' pushes) are not shown.
        if (TextUtils.isEmpty(message) && TextUtils.isEmpty(uri)) {
            return;
        }
        Log.i(TAG, "Push message received");
        String title = intent.hasExtra("title") ? intent.getStringExtra("title") : context.getString(R.string.app_name);
        Intent open = new Intent(context, PushNotificationDialogActivity.class)
                .putExtra("title", title)
                .putExtra("message", message)
                .putExtra("link", intent.getStringExtra("link"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!TextUtils.isEmpty(uri)) {
            open.setData(Uri.parse(uri));
        }
        // Each message gets its own notification and its own pending intent.
        int id = (int) System.currentTimeMillis();
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.statusbar_icon_green)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
    }
}
