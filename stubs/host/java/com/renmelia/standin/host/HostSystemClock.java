/*
 * Stand-in for the system clock as a device's threads see it. Robolectric's paused clock moves only
 * when the host runs the main looper (SystemHost.step), but it also jumps ahead on every
 * SystemClock.sleep, from whatever thread: the app's background loops (points recording, the
 * messaging reconnect, the task and point senders) would then push the clock hours ahead in a
 * second, and every alarm and timeout with it. Here a sleep on a background thread waits, as on a
 * device, until the host's clock has moved on by that much; on the main thread it moves the clock,
 * as Robolectric does. Registered in robolectric.properties.
 */
package com.renmelia.standin.host;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class HostSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        long until = SystemClock.uptimeMillis() + millis;
        boolean interrupted = false;
        while (SystemClock.uptimeMillis() < until) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
