/*
 * Stand-in for the system's SystemClock.sleep on the app's background threads. Robolectric's own
 * sleep moves its simulated clock on at once, on any thread, so a background loop that sleeps
 * between rounds (points recording, the messaging reconnect, task retries) runs flat out and drags
 * the app's clock days ahead. Here a background thread's sleep lasts until the simulated clock,
 * which the main looper moves on (SystemHost.step), has passed that time; the main thread's sleep
 * moves the clock on, as in Robolectric. Registered in robolectric.properties.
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
        if (Looper.getMainLooper().isCurrentThread()) {
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        long until = SystemClock.uptimeMillis() + millis;
        boolean interrupted = false;
        // Like the system's, the sleep goes on through interrupts and sets the flag again after.
        while (SystemClock.uptimeMillis() < until) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
