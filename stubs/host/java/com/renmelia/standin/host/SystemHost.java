/*
 * Stand-in for the part of the Android system that Robolectric (the app's host here) leaves out:
 * Robolectric binds real services (with -Drobolectric.bindRealServices=true) but only records the
 * services an app starts or stops, and it fires alarms only when asked. step() does the system's
 * part: it runs the main looper for a slice of time, delivers each started service's
 * onStartCommand to the running instance (the bound one, or one it creates), destroys stopped and
 * self-stopped services (stopSelf(startId) only at the latest start, as on a device), and lets
 * alarms fire when their time comes. Robolectric runs an alarm set on
 * the elapsed clock when the main looper's clock reaches it, but takes an RTC alarm's wall time for
 * elapsed time, so it never comes: step() fires those itself once the wall clock passes them. The
 * app reads the real wall clock; skip() is the device's clock jumping ahead, for the RTC alarms too.
 * A service of another app is not run: its intent is kept for takeStartedElsewhere(), as that app
 * would receive it. The media player plays any sound the app gives it.
 */
package com.renmelia.standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class SystemHost {

    private static final Map<String, Service> started = new HashMap<>();
    /** Each running service's latest start id: stopSelf(id) with an older one does not stop it. */
    private static final Map<Service, Integer> latestStart = new HashMap<>();
    private static int startId;
    private static Application application;
    private static final List<Intent> startedElsewhere = new ArrayList<>();
    private static long skipped;

    private SystemHost() {
    }

    /** Runs the main looper for the given time and does the system's part for services and alarms. */
    public static void step(long millis) {
        Application app = RuntimeEnvironment.getApplication();
        if (app != application) {
            // A new application (a new test): its services start afresh.
            application = app;
            started.clear();
            latestStart.clear();
            startedElsewhere.clear();
            skipped = 0;
            ShadowAlarmManager.setAutoSchedule(true);
            // The system's media player plays any sound the app gives it (one second, ready at once).
            ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            Service service = started.remove(intent.getComponent().getClassName());
            if (service != null && service != boundService(intent.getComponent())) {
                service.onDestroy();
            }
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!app.getPackageName().equals(intent.getComponent().getPackageName())) {
                // A service of another app: the system hands the intent to that app.
                startedElsewhere.add(intent);
                continue;
            }
            String name = intent.getComponent().getClassName();
            Service service = boundService(intent.getComponent());
            if (service == null) {
                service = started.get(name);
            }
            if (service == null) {
                service = create(name, intent);
            }
            started.put(name, service);
            latestStart.put(service, ++startId);
            service.onStartCommand(intent, 0, startId);
        }
        for (Iterator<Service> it = started.values().iterator(); it.hasNext(); ) {
            Service service = it.next();
            // As on a device, stopSelf(startId) stops the service only if no later start came in
            // (an IntentService calls it after each intent; stopSelf() leaves the id at 0).
            int stopId = shadowOf(service).getStopSelfId();
            if (shadowOf(service).isStoppedBySelf() && (stopId == 0 || stopId == latestStart.get(service))
                    && service != boundService(new ComponentName(app, service.getClass()))) {
                it.remove();
                latestStart.remove(service);
                service.onDestroy();
            }
        }
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            boolean wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            if (wallClock && alarm.operation != null && alarm.triggerAtTime <= System.currentTimeMillis() + skipped) {
                alarms.cancel(alarm.operation);
                try {
                    alarm.operation.send();
                } catch (PendingIntent.CanceledException e) {
                    // cancelled by its app meanwhile
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The intents that the app sent to services of other apps since the last call, oldest first. */
    public static List<Intent> takeStartedElsewhere() {
        List<Intent> intents = new ArrayList<>(startedElsewhere);
        startedElsewhere.clear();
        return intents;
    }

    /** The device's clock jumps ahead: the main looper runs through the time and RTC alarms due by then fire. */
    public static void skip(long millis) {
        step(0);
        skipped += millis;
        step(millis);
    }

    private static Service create(String name, Intent intent) {
        try {
            return Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The instance that Robolectric created for a bind, if the service is bound. */
    private static Service boundService(ComponentName component) {
        try {
            Object shadow = Shadow.extract(InstrumentationRegistry.getInstrumentation());
            Object bound = field(shadow, "realBoundServices");
            Object record = ((Map<?, ?>) field(bound, "records")).get(component);
            return record == null ? null : (Service) field(record, "service");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
