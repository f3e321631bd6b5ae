/*
 * Turns rotation-vector sensor readings into a compass bearing in degrees, corrected by the
 * declination the location client reports, and passes it to a single listener. registerListener
 * stores the listener and subscribes the inner sensor callback at normal delay, and
 * unregisterListener removes that subscription. Each reading is converted to a rotation matrix,
 * the azimuth is taken from the orientation angles, and a bearing is reported only when it differs
 * from the last reported one by more than 3 degrees.
 */
package com.renmelia.driver.utils;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.renmelia.location.HailoLocationClient;

public class BearingSensor {

    public interface BearingListener {
        public void bearingChanged(float bearing);
    }

    private SensorManager sensorManager;
    private Sensor sensor;
    private HailoLocationClient locationClient;
    private BearingListener bearingListener;

    private SensorEventListener sensorEventListener = new SensorEventListener() {

        // Reused for every reading; the 16-element form is the 4x4 matrix layout that both
        // getRotationMatrixFromVector and getOrientation accept.
        private float[] rotationMatrix = new float[16];
        private float lastBearing = 0;

        @Override
        public void onSensorChanged(SensorEvent event) {
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            float[] orientationValues = new float[3];
            SensorManager.getOrientation(rotationMatrix, orientationValues);
            // orientationValues[0] is the azimuth in radians; it is converted to degrees and then
            // the declination is added, so an azimuth of 90 degrees with a declination of 2 gives
            // 92.
            float bearing = (float) java.lang.Math.toDegrees(orientationValues[0])
                    + locationClient.getDeclination();

            // around compass avoidance.. if the bearing is oscillated by small amounts, ignore the
            // update.
            if (java.lang.Math.abs(bearing - lastBearing) > 3) {
                // lastBearing moves only when an update is reported, so slow drift still adds up:
                // with a last value of 10, a reading of 12 is dropped but a later 13.5 is
                // reported.
                lastBearing = bearing;
                // notify
                bearingListener.bearingChanged(bearing);
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public BearingSensor(HailoLocationClient locationClient, SensorManager sensorManager) {
        this.locationClient = locationClient;
        this.sensorManager = sensorManager;
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    public void registerListener(BearingListener bearingListener) {
        this.bearingListener = bearingListener;
        sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void unregisterListener() {
        sensorManager.unregisterListener(sensorEventListener);
    }
}
