// Stand-in for Google Play services maps' SupportMapFragment: a support Fragment whose view is a
// plain map view (MapCanvasView) showing its GoogleMap. getMapAsync's callbacks are posted on the
// main looper once the fragment has its view.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private static final String KEY_LITE_MODE = "map_options_lite_mode";

    private final List<OnMapReadyCallback> readyCallbacks = new ArrayList<OnMapReadyCallback>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GoogleMap map;
    private MapCanvasView mapView;

    private final Runnable deliverMap = new Runnable() {
        @Override
        public void run() {
            if (mapView == null) {
                return;
            }
            List<OnMapReadyCallback> callbacks = new ArrayList<OnMapReadyCallback>(readyCallbacks);
            readyCallbacks.clear();
            for (OnMapReadyCallback callback : callbacks) {
                callback.onMapReady(getMap());
            }
        }
    };

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        Bundle arguments = new Bundle();
        // Only the lite-mode flag is kept from the options, unlike the library's fragment, which
        // applies all of its GoogleMapOptions (camera, map type, controls and so on) to the map it
        // creates.
        arguments.putBoolean(KEY_LITE_MODE, options.getLiteMode());
        fragment.setArguments(arguments);
        return fragment;
    }

    public GoogleMap getMap() {
        if (map == null) {
            Bundle arguments = getArguments();
            map = new GoogleMap(arguments != null && arguments.getBoolean(KEY_LITE_MODE, false));
        }
        return map;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        readyCallbacks.add(callback);
        if (mapView != null) {
            handler.removeCallbacks(deliverMap);
            handler.post(deliverMap);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapCanvasView(inflater.getContext(), getMap());
        mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        getMap().attachView(mapView);
        if (!readyCallbacks.isEmpty()) {
            handler.post(deliverMap);
        }
        return mapView;
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacks(deliverMap);
        getMap().attachView(null);
        mapView = null;
        super.onDestroyView();
    }
}
