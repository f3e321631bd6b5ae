// Stand-in for Google Play services maps' GoogleMap: keeps the camera, markers, lines, shapes,
// padding, flags and listeners in memory; camera moves apply at once (an animation ends at once:
// listeners hear the new camera, then the callback's onFinish). A bounds fit waits until the map
// view has a size. The map view (MapCanvasView) draws the overlays and turns taps and drags into
// map clicks and camera moves.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final List<Polygon> polygons = new ArrayList<Polygon>();
    private final UiSettings uiSettings = new UiSettings();
    private final int[] padding = new int[4];
    private final Handler handler = new Handler(Looper.getMainLooper());

    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), CameraUpdate.MIN_ZOOM);
    private boolean trafficEnabled;
    private boolean indoorEnabled = true;
    private boolean myLocationEnabled;
    private boolean liteMode;
    private Location myLocation;
    private LocationSource locationSource;
    private OnCameraChangeListener cameraChangeListener;
    private OnMapClickListener mapClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private View view;

    private CameraUpdate pendingUpdate;
    private int[] pendingPadding;
    private CancelableCallback pendingCallback;

    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            if (view != null) {
                view.postInvalidate();
            }
        }
    };

    private final Runnable mapLoaded = new Runnable() {
        @Override
        public void run() {
            OnMapLoadedCallback callback = mapLoadedCallback;
            mapLoadedCallback = null;
            if (callback != null) {
                callback.onMapLoaded();
            }
        }
    };

    private final Runnable applyPending = new Runnable() {
        @Override
        public void run() {
            if (pendingUpdate != null && hasSize()) {
                CameraUpdate update = pendingUpdate;
                CancelableCallback callback = pendingCallback;
                pendingUpdate = null;
                pendingCallback = null;
                changeCamera(update.apply(camera, view.getWidth(), view.getHeight(), pendingPadding, density()));
                if (callback != null) {
                    callback.onFinish();
                }
            }
        }
    };

    private final LocationSource.OnLocationChangedListener myLocationListener =
            new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    myLocation = location;
                    redraw.run();
                }
            };

    GoogleMap(boolean liteMode) {
        this.liteMode = liteMode;
    }

    public void moveCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /** A move that was still waiting for the view's size is cancelled by the next one. */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        if (pendingUpdate != null) {
            CancelableCallback cancelled = pendingCallback;
            pendingUpdate = null;
            pendingCallback = null;
            if (cancelled != null) {
                cancelled.onCancel();
            }
        }
        // The library throws IllegalStateException for a bounds update made before the map has a
        // size. This stub instead holds the update until the view is laid out.
        if (update.needsSize() && !hasSize()) {
            pendingUpdate = update;
            pendingPadding = padding.clone();
            pendingCallback = callback;
            return;
        }
        int width = view != null ? view.getWidth() : 0;
        int height = view != null ? view.getHeight() : 0;
        changeCamera(update.apply(camera, width, height, padding, density()));
        if (callback != null) {
            callback.onFinish();
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        int width = view != null ? view.getWidth() : 0;
        int height = view != null ? view.getHeight() : 0;
        return new Projection(camera, width, height, padding, density());
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /** Called once, when the map view has been laid out. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        // The library waits until the map has finished rendering before calling back; here layout
        // alone is enough.
        if (callback != null && hasSize()) {
            handler.post(mapLoaded);
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, redraw);
        markers.add(marker);
        redraw.run();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines, redraw);
        polylines.add(polyline);
        redraw.run();
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, polygons, redraw);
        polygons.add(polygon);
        redraw.run();
        return polygon;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        polygons.clear();
        redraw.run();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        redraw.run();
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        // Only the flag is stored: unlike the library, nothing draws a traffic layer.
        trafficEnabled = enabled;
    }

    public boolean setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
        // This always reports success. The library returns false when indoor maps cannot be
        // enabled, for example because another map already has them.
        return true;
    }

    /** The my-location dot follows the location source while enabled. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) {
            return;
        }
        myLocationEnabled = enabled;
        // Without a location source, no dot is shown. The library falls back to the device's own
        // location provider, and it throws SecurityException without location permission. No
        // permission is checked here.
        if (locationSource != null) {
            if (enabled) {
                locationSource.activate(myLocationListener);
            } else {
                locationSource.deactivate();
            }
        }
        if (!enabled) {
            myLocation = null;
        }
        redraw.run();
    }

    public void setLocationSource(LocationSource source) {
        if (myLocationEnabled && locationSource != null) {
            locationSource.deactivate();
        }
        locationSource = source;
        if (myLocationEnabled && source != null) {
            source.activate(myLocationListener);
        }
    }

    // What the map view uses.

    void attachView(View view) {
        this.view = view;
        if (view == null) {
            handler.removeCallbacks(mapLoaded);
            handler.removeCallbacks(applyPending);
        }
    }

    void onViewLaidOut() {
        if (hasSize()) {
            if (pendingUpdate != null) {
                handler.post(applyPending);
            }
            if (mapLoadedCallback != null) {
                handler.post(mapLoaded);
            }
        }
    }

    void onTap(Point point) {
        if (mapClickListener != null) {
            // Every tap becomes a map click, even one on a marker. The library sends marker taps
            // to marker listeners instead.
            mapClickListener.onMapClick(getProjection().fromScreenLocation(point));
        }
    }

    /** A drag by the user: the point under the finger moves by (dx, dy) pixels. */
    void onDrag(float dx, float dy) {
        // Only one-finger panning is modelled here. The library also zooms, tilts and rotates the
        // camera by gesture.
        if (liteMode || !uiSettings.isScrollGesturesEnabled()) {
            return;
        }
        Point centre = getProjection().toScreenLocation(camera.target);
        LatLng target = getProjection().fromScreenLocation(new Point(Math.round(centre.x - dx), Math.round(centre.y - dy)));
        changeCamera(new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing));
    }

    List<Marker> markers() {
        return markers;
    }

    List<Polyline> polylines() {
        return polylines;
    }

    List<Polygon> polygons() {
        return polygons;
    }

    Location myLocation() {
        return myLocationEnabled ? myLocation : null;
    }

    private void changeCamera(CameraPosition position) {
        camera = position;
        redraw.run();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(position);
        }
    }

    private boolean hasSize() {
        return view != null && view.getWidth() > 0 && view.getHeight() > 0;
    }

    private float density() {
        Resources resources = view != null ? view.getResources() : Resources.getSystem();
        return resources.getDisplayMetrics().density;
    }
}
