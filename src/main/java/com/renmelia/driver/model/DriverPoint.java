/*
 * Immutable record of one location sample tied to a shift and optionally a job, set entirely in
 * the constructor and read through getters, with toCsvFormat and toString giving two text forms of
 * it.
 */
package com.renmelia.driver.model;

import android.text.TextUtils;

/**
 * Driver GPS sample point.
 * 
 */
public class DriverPoint {
    private final long id;
    private final String shiftId;
    private final int jobDbId;
    private final String jobId;
    private final double lat;
    private final double lon;
    private final double accuracy;
    private final long timestampSec;
    private final double confidence;
    private final int available;
    
   
    public DriverPoint(final long id, final String shiftId, final int jobDbId, final String jobId, final double lat, final double lon, final double accuracy, final long timestampSec, final double confidence, final int available) {
        this.id = id;
        this.shiftId = shiftId;
        this.jobDbId = jobDbId;
        this.jobId = jobId;
        this.lat = lat;
        this.lon = lon;
        this.accuracy = accuracy;
        this.timestampSec = timestampSec;
        this.confidence = confidence;
        this.available = available;
    }

    public long getId() {
        return id;
    }
    
    public String getShiftId() {
    		return shiftId;
    }
    
    public String getJobId() {
    	return jobId;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public double getConfidence() {
        return confidence;
    }
    
    public long getTimestampSec() {
        return timestampSec;
    }
    
    /**
     * Only position, accuracy, confidence, availability and a derived hired flag are written; id,
     * shift and timestamp are left out. Hired is 1 only when jobId is non-empty and available is
     * non-zero, so lat 51.5, lon -0.1, accuracy 10.0, confidence 0.8, available 1 and jobId "J1"
     * give "51.5,-0.1,10.0,0.8,1,1".
     */
    public String toCsvFormat() {
        // lat,lon,accuracy,confidence,available,isHired
        boolean isHired = (!TextUtils.isEmpty(jobId)) && (available != 0);
        return lat + "," + lon + "," + accuracy + "," + confidence + "," + available + "," + (isHired ? 1 : 0);
    }

    @Override
    public String toString() {
        return id + " shift:" + shiftId + " " + this.getLat() + "," + this.getLon() + " timestamp:" + timestampSec;
    }
    
}
