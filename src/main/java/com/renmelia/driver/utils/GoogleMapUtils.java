/*
 * Helpers for drawing routes on a GoogleMap: decoding encoded polyline strings into points, adding
 * a styled route polyline, and converting fixed map paddings from density-independent pixels to
 * screen pixels.
 */
package com.renmelia.driver.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.List;

public class GoogleMapUtils {

    /**
     * Decodes each encoded string with PolyUtil and appends its points in list order, so several
     * segments join into one path; an empty list gives an empty result.
     */
    public static List<LatLng> getLatLngs(List<String> encodedPointsList) {
        final List<LatLng> points = new ArrayList<LatLng>();
        for (String encodedPoints : encodedPointsList) {
            points.addAll(PolyUtil.decode(encodedPoints));
        }
        return points;
    }

    /**
     * 1. sets width 2. sets color 3. for selected route sets higher z-index if the selected
     * polyline should appear ontop of all the other polylines.
     */
    public static Polyline drawRoutes(Context context, GoogleMap googleMap, List<LatLng> points,
                    boolean selected) {
        final PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.addAll(points);
        polylineOptions.width(15.0f);
        final Polyline polyline = googleMap.addPolyline(polylineOptions);
        final Resources res = context.getResources();
        polyline.setColor(selected ? res
                        .getColor(com.renmelia.driver.R.color.map_route_selected) : res
                        .getColor(com.renmelia.driver.R.color.map_route_not_selected));
        // The selected route gets z-index 10 against 1 for the others, so it is drawn over any
        // unselected route that overlaps it.
        polyline.setZIndex(selected ? 10.0f : 1.0f);
        return polyline;
    }


    /**
     * Top map padding in pixels.
     *
     * @param context
     * @return
     */
    public static int getFixedMapPaddingTop(Context context) {
        // applyDimension multiplies by the display density and the cast truncates: at density 2.0
        // this is 80 px, at 2.625 it is 105 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        40.0f, context.getResources().getDisplayMetrics());
    }


    /**
     * Left and right map padding in pixels.
     *
     * @param context
     * @return
     */
    public static int getFixedMapPaddingLeftRight(Context context) {
        // Same conversion for 18 dp: at density 2.625 it gives 47.25, which is truncated to 47 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        18.0f, context.getResources()
                                        .getDisplayMetrics());
    }

}
