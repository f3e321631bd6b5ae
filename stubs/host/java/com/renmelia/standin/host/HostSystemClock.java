/*
 * Stand-in for the system's sleep (the host here is Robolectric). Robolectric's paused clock makes
 * SystemClock.sleep move the clock on at once, so a worker thread that sleeps between rounds (the
 * points recording and sending loops, the task and message services) spins and drives the clock
 * forward by hours: alarms fire and timeouts run out. On a device a sleep waits; here a thread other
 * than the main one waits until the clock, which the main looper (SystemHost.step) moves on, has
 * passed the time asked. On the main thread the sleep moves the clock on, as before. Registered
 * through src/test/resources/robolectric.properties (shadows=).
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
        long until = SystemClock.uptimeMillis() + millis;
        while (SystemClock.uptimeMillis() < until) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
