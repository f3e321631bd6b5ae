/*
 * Stand-in for the system clock's sleep, the host's part that Robolectric leaves out: on a device
 * SystemClock.sleep holds the calling thread while time passes. Robolectric's paused clock instead
 * moves the whole app's time on at once, so a background loop that sleeps between tries (messaging,
 * location recording) spins and drives the app's time hours ahead, which expires every idle timer.
 * Here a background thread is held for a moment (at most 10 ms) and the app's time is left to the
 * main looper; on the main thread sleep moves time on as Robolectric does.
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
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        try {
            Thread.sleep(Math.min(millis, 10));
        } catch (InterruptedException e) {
            // SystemClock.sleep is not interruptible: keep the flag for the thread's own checks.
            Thread.currentThread().interrupt();
        }
    }
}
