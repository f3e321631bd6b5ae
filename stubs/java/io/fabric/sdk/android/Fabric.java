// Stand-in for Fabric: with() starts the kits once per process and keeps them for lookup by class.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class Fabric {

    private static Fabric singleton;

    private final Map<Class<?>, Kit<?>> kits = new LinkedHashMap<Class<?>, Kit<?>>();

    private Fabric(Kit<?>... kits) {
        for (Kit<?> kit : kits) {
            this.kits.put(kit.getClass(), kit);
        }
    }

    /** Later calls return the Fabric the first call started, with its kits. */
    public static synchronized Fabric with(Context context, Kit<?>... kits) {
        if (singleton == null) {
            singleton = new Fabric(kits);
        }
        return singleton;
    }

    /** The started kit of this class, or null. */
    public static synchronized <T extends Kit<?>> T getKit(Class<T> kitClass) {
        return singleton == null ? null : kitClass.cast(singleton.kits.get(kitClass));
    }
}
