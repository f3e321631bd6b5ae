/*
 * Tells camera moves made by the user apart from moves made through this class. Each of the three
 * move methods records the target it sends to the map in lastAnimateTo. onCameraChange passes a
 * change to the registered listener only when the camera target differs from that recorded target
 * by more than the tolerance.
 */
package com.renmelia.driver.utils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.CancelableCallback;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.renmelia.driver.fragments.home.HailoMapFragment;

/**
 * Provides listener method to know when the camera is changed by human interaction with the map.
 * 
 *
 */
public class MapMover implements OnCameraChangeListener {

    private OnCameraChangedByUserListener onCameraChangedByUserListener;
    /**
     * Target of the last programmatic move; it stays set until the next one, so a later change
     * that ends near the same spot still counts as programmatic.
     */
    private LatLng lastAnimateTo;
    private HailoMapFragment hailoMapFragment;
    
    public MapMover(HailoMapFragment hailoMapFragment) {
        this.hailoMapFragment = hailoMapFragment;
    }

    public interface OnCameraChangedByUserListener {
        void onCameraChange(CameraPosition cameraPosition);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if(changeCausedByUser(cameraPosition)) {
            onCameraChangedByUserListener.onCameraChange(cameraPosition);
        }
    }

    private boolean changeCausedByUser(CameraPosition cameraPosition) {
        // Before any programmatic move there is nothing to compare against, so every change counts
        // as the user's. With a recorded latitude of 51.50000, a camera at 51.50005 is not
        // reported, while one at 51.50020 is.
        if(lastAnimateTo == null) {
            return true;
        }
        //use delta to calculate fault
        double latitudeDiff = Math.abs(lastAnimateTo.latitude - cameraPosition.target.latitude);
        double longitudeDiff = Math.abs(lastAnimateTo.longitude - cameraPosition.target.longitude);
        
        // A change is reported when either latitude or longitude moves more than 0.0001 degrees
        // from the last target. A move along one axis alone is reported.
        if(latitudeDiff > 0.0001 || longitudeDiff > 0.0001) {
            return true;
        }
        return false;
    }

    public void animateCamera(GoogleMap googleMap, CameraPosition cameraPosition) {
        if(googleMap != null) {
            lastAnimateTo = cameraPosition.target;
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));    
        }
    }
    
    public void moveCamera(GoogleMap googleMap, CameraPosition cameraPosition) {
        if(googleMap != null) {
            lastAnimateTo = cameraPosition.target;
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));    
        }
    }
    
    public void animateCameraWithPadding(GoogleMap googleMap, CameraPosition cameraPosition) {
        if(googleMap != null) {
            lastAnimateTo = cameraPosition.target;
            // we only use padding on animation
            hailoMapFragment.setMapPaddings();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), new CancelableCallback() {
                @Override
                public void onFinish() {
                    hailoMapFragment.clearMapPaddings();
                }

                @Override
                public void onCancel() {
                    hailoMapFragment.clearMapPaddings();
                }
            });    
        }
    }
    
    /**
     * Must be set before the map reports a change that counts as the user's, because
     * onCameraChange calls the listener without a null check.
     */
    public void setCameraChangedListener(OnCameraChangedByUserListener onCameraChangedByUserListener) {
        this.onCameraChangedByUserListener = onCameraChangedByUserListener;
    }
}
