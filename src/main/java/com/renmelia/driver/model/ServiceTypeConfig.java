/*
 * Builds a service configuration from one JSON object, reading its id, name and optional icon
 * names, and exposes them through getters; instances come only from create.
 */
package com.renmelia.driver.model;

import org.json.JSONObject;

/**
 * Model DTO for service configurations - controls icons etc.
 * 
 */
public class ServiceTypeConfig {


    private String name;
    private String serverKey;
    private String prebookListIcon;
    private String optDownIconActiveIcon;
    private String optDownIconInactiveIcon;

    private ServiceTypeConfig() {
    }

    public static ServiceTypeConfig create(final JSONObject service) {
        ServiceTypeConfig serviceTypeConfig = null;
        // A null object gives null; missing "id" or "name" values become empty strings.
        if (service == null) {
            serviceTypeConfig = null;
        } else {
            serviceTypeConfig = new ServiceTypeConfig();
            serviceTypeConfig.serverKey = service.optString("id");
            serviceTypeConfig.name = service.optString("name");
            JSONObject iconsJson = service.optJSONObject("icons");
            // Without an "icons" object the icon fields stay null, while a present object with a
            // missing key gives an empty string, so callers see null and "" in different cases.
            if (iconsJson != null) {
                serviceTypeConfig.optDownIconActiveIcon = iconsJson.optString("optDownActive");
                serviceTypeConfig.optDownIconInactiveIcon = iconsJson.optString("optDownInactive");
                serviceTypeConfig.prebookListIcon = iconsJson.optString("prebookList");
            }
        }
        return serviceTypeConfig;
    }

    public String getServerKey() {
        return serverKey;
    }

    public String getPrebookListIcon() {
        return prebookListIcon;
    }

    public String getName() {
        return name;
    }
}
