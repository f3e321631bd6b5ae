// Stand-in for appcompat-v7's NotificationCompat (dropped from appcompat 28.0.0, which this build
// uses): its Builder(Context) is the support-v4 builder.
package android.support.v7.app;

import android.content.Context;

public class NotificationCompat extends android.support.v4.app.NotificationCompat {

    public static class Builder extends android.support.v4.app.NotificationCompat.Builder {

        @SuppressWarnings("deprecation")
        public Builder(Context context) {
            super(context);
        }
    }
}
