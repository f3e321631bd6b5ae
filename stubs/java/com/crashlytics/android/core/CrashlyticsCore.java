// Stand-in for Crashlytics' CrashlyticsCore: keeps the custom keys a crash report would carry.
package com.crashlytics.android.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class CrashlyticsCore {

    private final Map<String, String> keys = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    public void setString(String key, String value) {
        if (key != null) {
            keys.put(key, value);
        }
    }

    @Override
    public String toString() {
        return "CrashlyticsCore" + keys;
    }
}
