/*
 * Parses a license entry from JSON into a read-only item; instances come only from create or
 * getEmptyLicense because the constructor is private.
 */
package com.renmelia.driver.model;

import org.json.JSONObject;

/**
 * Model DTO for driver license
 */
public class DriverLicenseItem {
    private static final String TAG = DriverLicenseItem.class.getSimpleName();
    private String licenseId;
    private String licenseName;
    private String verificationState;
    private String vehicleType;
    
    private DriverLicenseItem() {
    }
    
    /**
     * Returns null for a null object; otherwise each missing key yields an empty string. Key names
     * mix styles ("license_id" beside "verificationState") and must match the JSON exactly.
     */
    public static DriverLicenseItem create(final JSONObject root) {
        DriverLicenseItem item = null;
        if (root == null) {
            item =  null;
        } else {
            item = new DriverLicenseItem();
            item.licenseId = root.optString("license_id");
            item.licenseName = root.optString("license_name");
            item.verificationState = root.optString("verificationState");
            item.vehicleType = root.optString("vehicleType");
        }
        return item;
    }
 
    public String getVerificationState() {
        return verificationState;
    }

    public String getLicenseId() {
        return licenseId;
    }
    
    public String getLicenseName() {
        return licenseName;
    }
    
    /**
     * Each call returns a new item whose fields are all null, unlike a parsed item's empty
     * strings.
     */
    public static DriverLicenseItem getEmptyLicense() {
        return new DriverLicenseItem();
    }
}
