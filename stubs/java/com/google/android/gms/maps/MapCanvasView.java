// Part of the Google Play services maps stand-in: the plain view of a stand-in map. It draws the
// map's shapes, lines, markers (their drawable resources, anchored at the bottom centre) and the
// my-location dot on a flat background, reports its layout to the map, and turns a tap into a map
// click and a drag into a camera move.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class MapCanvasView extends FrameLayout {

    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private final float density;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    MapCanvasView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.density = getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        // A plain colour stands in for map tiles, which this view never draws.
        setBackgroundColor(0xffe8e4da);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        map.onViewLaidOut();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    map.onDrag(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    performClick();
                    map.onTap(new Point(Math.round(event.getX()), Math.round(event.getY())));
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Projection projection = map.getProjection();
        for (Polygon polygon : map.polygons()) {
            Path path = path(projection, polygon.getPoints(), true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(polygon.getFillColor());
            canvas.drawPath(path, paint);
            if (polygon.getStrokeWidth() > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(polygon.getStrokeWidth());
                // The stroke is always black here, whereas the library draws it in the polygon's
                // stroke colour.
                paint.setColor(0xff000000);
                canvas.drawPath(path, paint);
            }
        }
        List<Polyline> polylines = new ArrayList<Polyline>(map.polylines());
        Collections.sort(polylines, new Comparator<Polyline>() {
            @Override
            public int compare(Polyline a, Polyline b) {
                return Float.compare(a.getZIndex(), b.getZIndex());
            }
        });
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline polyline : polylines) {
            paint.setStrokeWidth(polyline.getWidth());
            paint.setColor(polyline.getColor());
            canvas.drawPath(path(projection, polyline.getPoints(), false), paint);
        }
        for (Marker marker : map.markers()) {
            if (marker.isVisible()) {
                drawMarker(canvas, marker, projection.toScreenLocation(marker.getPosition()));
            }
        }
        Location myLocation = map.myLocation();
        if (myLocation != null) {
            Point point = projection.toScreenLocation(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff2a7de1);
            // This is a plain dot with no accuracy circle, unlike the library's my-location layer.
            canvas.drawCircle(point.x, point.y, 6 * density, paint);
        }
    }

    private void drawMarker(Canvas canvas, Marker marker, Point point) {
        int top = point.y;
        if (marker.getIcon() == null) {
            paint.setStyle(Paint.Style.FILL);
            // A marker without an icon is drawn here as a red circle rather than the library's
            // default pin.
            paint.setColor(0xffd93025);
            canvas.drawCircle(point.x, point.y - 8 * density, 8 * density, paint);
            top -= Math.round(16 * density);
        } else {
            Drawable icon = getResources().getDrawable(marker.getIcon().getResourceId(), getContext().getTheme());
            int width = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : Math.round(24 * density);
            int height = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : Math.round(24 * density);
            icon.setBounds(point.x - width / 2, point.y - height, point.x + width - width / 2, point.y);
            icon.draw(canvas);
            top -= height;
        }
        if (marker.isInfoWindowShown()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff202124);
            paint.setTextSize(14 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            String snippet = marker.getSnippet();
            if (snippet != null) {
                canvas.drawText(snippet, point.x, top - 4 * density, paint);
                top -= Math.round(18 * density);
            }
            canvas.drawText(marker.getTitle(), point.x, top - 4 * density, paint);
        }
    }

    private static Path path(Projection projection, List<LatLng> points, boolean closed) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            Point point = projection.toScreenLocation(points.get(i));
            if (i == 0) {
                path.moveTo(point.x, point.y);
            } else {
                path.lineTo(point.x, point.y);
            }
        }
        if (closed) {
            path.close();
        }
        return path;
    }
}
