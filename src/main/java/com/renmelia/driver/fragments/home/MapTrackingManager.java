/*
 * Keeps the map camera following the driver in one of three modes, which the my-location button
 * cycles through. next() picks the following mode, pauses both listeners, moves the camera for the
 * new mode and then re-registers the listener that mode needs: location updates for TRACKING,
 * bearing readings for TRACKING_3D. A camera change reported through the MapMover listener while
 * tracking drops back to NO_TRACKING through reset(). setMap and setMyLocationButton must be
 * called before camera or icon work; the constructor only wires the collaborators and the initial
 * mode.
 */
package com.renmelia.driver.fragments.home;

import android.location.Location;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.R;
import com.renmelia.driver.persistence.DriverPreferences;
import com.renmelia.driver.utils.BearingSensor;
import com.renmelia.driver.utils.MapMover;
import com.renmelia.driver.utils.ViewUtils;
import com.renmelia.location.HailoLocationClient;
import com.renmelia.location.HailoLocationListener;

public class MapTrackingManager implements BearingSensor.BearingListener, MapMover.OnCameraChangedByUserListener, HailoLocationListener {

    private HailoDriverApplication app;
    private DriverPreferences prefs;
    private HailoLocationClient locationClient;
    private BearingSensor bearingSensor;
    private MapMover mapMover;
    private GoogleMap map;
    /**
     * While true, next(), resume() and onCameraChange do nothing; start() clears it after
     * re-applying the current mode at the last known location.
     */
    private boolean stopped;
    private ImageView myLocationButton;
    private TrackingMode trackingMode;


    public MapTrackingManager(HailoDriverApplication app, MapMover mapMover, TrackingMode initialTrackingMode) {
        this.app = app;
        this.prefs = app.getPreferences();
        this.locationClient = app.getHailoLocationClient();
        this.bearingSensor = app.getBearingSensor();
        this.mapMover = mapMover;
        this.mapMover.setCameraChangedListener(this);
        this.trackingMode = initialTrackingMode;
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        // Any reported camera change while following cancels tracking, so the camera does not
        // fight the new view.
        if (!stopped && trackingMode != TrackingMode.NO_TRACKING) {
            reset();
        }
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        if (trackingMode == TrackingMode.TRACKING && map != null) {
            // Keeps the current zoom, so following only re-centres the map.
            animateTo(new LatLng(newLocation.getLatitude(), newLocation.getLongitude()), map.getCameraPosition().zoom);
        }
    }

    public void next() {
        if (!stopped) {
            Location newLocation = locationClient.getLastLocation();
            // With no last fix, next() changes neither the mode nor the icon.
            if (newLocation != null) {
                TrackingMode newTrackingMode = getNext();
                setIcon(newTrackingMode.getIconResource());
                // trackingMode is assigned only after changeMode, because changeMode compares the
                // old mode with the new one to detect leaving 3D.
                pause(); // reset bearing sensor and location updates
                changeMode(newTrackingMode, new LatLng(newLocation.getLatitude(), newLocation.getLongitude()));
                trackingMode = newTrackingMode;
                resume(); // start bearing sensor and location updates if needed
            }
        }
    }

    public void changeMode(TrackingMode newTrackingMode, LatLng lastKnownLocationLatLng) {
        if (map != null) {
            if (newTrackingMode == TrackingMode.TRACKING_3D) {
                // Entering 3D centres on the last fix at zoom 18, tilt 45 and north-up until the
                // first bearing reading rotates it.
                CameraPosition cp = new CameraPosition.Builder().target(lastKnownLocationLatLng).bearing(0).zoom(18).tilt(45).build();
                mapMover.animateCamera(map, cp);
            } else {
                if (trackingMode == TrackingMode.TRACKING_3D) {
                    // Leaving 3D first snaps the bearing back to 0, keeping the rest of the
                    // camera, before the animation below.
                    mapMover.moveCamera(map, CameraPosition.builder(map.getCameraPosition()).bearing(0).build());
                }
            }
            // render new position
            if (newTrackingMode != TrackingMode.TRACKING_3D) {
                // Both non-3D modes end on a flat, north-up view at zoom 15 centred on the last
                // fix.
                animateTo(lastKnownLocationLatLng, 15);
            }
        }
    }

    @Override
    public void bearingChanged(float bearing) {
        if (trackingMode == TrackingMode.TRACKING_3D) {
            Location bearingLoc = locationClient.getLastLocation();
            if (bearingLoc != null) {
                // Each reading re-centres on the last fix and rotates to the sensor bearing,
                // moving without animation.
                CameraPosition cp = new CameraPosition.Builder().target(new LatLng(bearingLoc.getLatitude(), bearingLoc.getLongitude())).bearing(bearing).zoom(18).tilt(45).build();
                mapMover.moveCamera(map, cp);
            }
        }
    }

    public void resume() {
        // Only start() re-registers listeners while stopped is true.
        if (!stopped) {
            start();
        }
    }

    public void start() {
        if (stopped) {
            Location lastLocation = locationClient.getLastLocation();
            if (lastLocation != null) {
                changeMode(trackingMode, new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
            }
        }

        if (trackingMode == TrackingMode.TRACKING_3D) {
            bearingSensor.registerListener(this);
        }

        if (trackingMode == TrackingMode.TRACKING) {
            // Updates feed onLocationChanged, which moves the camera only in TRACKING.
            locationClient.requestLocationUpdates(5000L, this);
        }

        stopped = false;
    }

    public void startTracking() {
        if (trackingMode == TrackingMode.NO_TRACKING) {
            next();
            // next() leaves the mode unchanged when there is no last fix; the button is faded only
            // when the mode really changed.
            if (trackingMode != TrackingMode.NO_TRACKING) {
                ViewUtils.fadeVisibleInvisibleAnimation(app, myLocationButton, false);
            }
        }
    }

    public void pause() {
        // Removes both listeners whatever the mode, so a mode switch never leaves the old one
        // registered.
        bearingSensor.unregisterListener();
        locationClient.removeLocationUpdates(this);
    }

    public void animateTo(LatLng to, float zoomLevel) {
        // Tilt and bearing are forced to 0, so this always gives a flat, north-up camera.
        CameraPosition cp = new CameraPosition.Builder()
                .target(to)
                .zoom(zoomLevel)
                .bearing(0)
                .tilt(0)
                .build();
        mapMover.animateCameraWithPadding(map, cp);
    }

    public void setMap(GoogleMap map) {
        this.map = map;
    }

    public void setMyLocationButton(ImageView myLocationButton) {
        this.myLocationButton = myLocationButton;
        // Shows the initial mode's icon as soon as the button is attached; setIcon, reset and
        // startTracking all need this button.
        setIcon(trackingMode.getIconResource());
    }

    public void reset() {
        pause();
        // Only the mode and button change here; the camera stays where it was.
        trackingMode = TrackingMode.NO_TRACKING;
        setIcon(trackingMode.getIconResource());
        ViewUtils.fadeVisibleInvisibleAnimation(app, myLocationButton, true);
    }

    private void setIcon(int resourceId) {
        myLocationButton.setBackgroundDrawable(myLocationButton.getContext().getResources().getDrawable(resourceId));
    }

    private TrackingMode getNext() {
        // Cycle: NO_TRACKING to TRACKING; TRACKING to TRACKING_3D if preferences enable tracking,
        // else back to NO_TRACKING; TRACKING_3D to TRACKING.
        return trackingMode == TrackingMode.NO_TRACKING ? TrackingMode.TRACKING
                : trackingMode == TrackingMode.TRACKING ? prefs.isTrackingEnabled() ? TrackingMode.TRACKING_3D
                : TrackingMode.NO_TRACKING
                : TrackingMode.TRACKING;
    }

    public TrackingMode getTrackingMode() {
        return trackingMode;
    }

    /**
     * Each mode carries the drawable shown on the my-location button while it is active.
     */
    protected static enum TrackingMode {
        NO_TRACKING(R.drawable.mapcontrol_location_selector),
        TRACKING(R.drawable.mapcontrol_location_follow_selector),
        TRACKING_3D(R.drawable.ic_mapcontrol_location_track);

        private int iconResourceId;

        TrackingMode(int iconResourceId) {
            this.iconResourceId = iconResourceId;
        }

        public int getIconResource() {
            return iconResourceId;
        }
    }
}
