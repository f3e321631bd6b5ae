// Stand-in for CWAC's WakefulIntentService: an IntentService that holds a partial wake lock while
// doWakefulWork runs; sendWakefulWork starts it.
package com.commonsware.cwac.wakeful;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class WakefulIntentService extends IntentService {

    public WakefulIntentService(String name) {
        super(name);
        setIntentRedelivery(true);
    }

    protected abstract void doWakefulWork(Intent intent);

    public static void sendWakefulWork(Context context, Class<?> serviceClass) {
        // Takes no wake lock before starting the service, unlike CWAC, whose sendWakefulWork
        // acquires its static lock so the device stays awake until onHandleIntent runs.
        context.startService(new Intent(context, serviceClass));
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        lock.acquire();
        try {
            doWakefulWork(intent);
        } finally {
            lock.release();
        }
    }
}
