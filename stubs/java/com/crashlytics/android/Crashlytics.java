// Stand-in for Crashlytics (a Fabric kit); its core keeps the custom keys.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {

    public final CrashlyticsCore core = new CrashlyticsCore();

    /** The kit Fabric.with started, or null before that. */
    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }
}
