// Stand-in for Google Play services maps' CameraUpdate: a camera move that the stand-in GoogleMap applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;

    private final CameraPosition position;
    private final LatLng target;
    private final float zoom;
    private final float zoomBy;
    private final LatLngBounds bounds;
    private final int boundsPadding;

    /**
     * A full position, or else a new target and/or zoom (NaN keeps the current one) with zoomBy
     * added, or else bounds to fit with the given padding in pixels.
     */
    CameraUpdate(CameraPosition position, LatLng target, float zoom, float zoomBy, LatLngBounds bounds,
            int boundsPadding) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
        this.bounds = bounds;
        this.boundsPadding = boundsPadding;
    }

    /** A bounds fit needs the map view's size. */
    boolean needsSize() {
        return bounds != null;
    }

    CameraPosition apply(CameraPosition current, int width, int height, int[] padding, float density) {
        if (position != null) {
            return new CameraPosition(position.target, clampZoom(position.zoom), position.tilt, position.bearing);
        }
        if (bounds != null) {
            return fit(width, height, padding, density);
        }
        float newZoom = (Float.isNaN(zoom) ? current.zoom : zoom) + zoomBy;
        return new CameraPosition(target != null ? target : current.target, clampZoom(newZoom), current.tilt,
                current.bearing);
    }

    /** The largest zoom that shows the whole of the bounds inside the padded view, north up. */
    private CameraPosition fit(int width, int height, int[] padding, float density) {
        double west = Projection.x(bounds.southwest.longitude);
        double spanX = Projection.x(bounds.northeast.longitude) - west;
        if (spanX < 0) {
            spanX += 1.0;
        }
        double top = Projection.y(bounds.northeast.latitude);
        double spanY = Projection.y(bounds.southwest.latitude) - top;
        double availableWidth = Math.max(1, width - padding[0] - padding[2] - 2 * boundsPadding);
        double availableHeight = Math.max(1, height - padding[1] - padding[3] - 2 * boundsPadding);
        double tile = Projection.worldSize(0, density);
        double zoomX = spanX > 0 ? log2(availableWidth / (tile * spanX)) : MAX_ZOOM;
        double zoomY = spanY > 0 ? log2(availableHeight / (tile * spanY)) : MAX_ZOOM;
        double centerX = west + spanX / 2.0;
        LatLng center = new LatLng(Projection.latitude(top + spanY / 2.0),
                Projection.longitude(centerX - Math.floor(centerX)));
        return new CameraPosition(center, clampZoom((float) Math.min(zoomX, zoomY)), 0.0f, 0.0f);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
