// Stand-in for the Appboy SDK's AppboyUser: a user's profile fields and custom attributes, kept in memory.
package com.appboy;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class AppboyUser {

    private final String userId;
    private final Map<String, Object> attributes = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    private String email;
    private String phoneNumber;
    private String firstName;

    AppboyUser(String userId) {
        this.userId = userId;
    }

    /** Null for the anonymous user. */
    public String getUserId() {
        return userId;
    }

    public boolean setEmail(String email) {
        this.email = email;
        return true;
    }

    public boolean setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        return true;
    }

    public boolean setFirstName(String firstName) {
        this.firstName = firstName;
        return true;
    }

    public boolean setCustomUserAttribute(String key, boolean value) {
        return setAttribute(key, value);
    }

    public boolean setCustomUserAttribute(String key, String value) {
        return setAttribute(key, value);
    }

    /** Stores the current time in seconds since the epoch. */
    public boolean setCustomUserAttributeToNow(String key) {
        return setAttribute(key, System.currentTimeMillis() / 1000L);
    }

    private boolean setAttribute(String key, Object value) {
        if (key == null || key.trim().isEmpty()) {
            return false;
        }
        // The value only stays in this map, where toString shows it; the Appboy SDK also records
        // the attribute for sending to its server, which this stub never does.
        attributes.put(key, value);
        return true;
    }

    @Override
    public String toString() {
        return "AppboyUser{userId=" + userId + ", email=" + email + ", phoneNumber=" + phoneNumber
                + ", firstName=" + firstName + ", attributes=" + attributes + "}";
    }
}
