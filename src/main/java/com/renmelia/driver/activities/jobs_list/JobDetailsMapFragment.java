/*
 * Shows a job's pickup and destination as markers on a Google map hosted in a child
 * SupportMapFragment. The static create methods store lite mode, both coordinate pairs and a
 * fastpay flag in the arguments bundle. onCreateView builds the map from those arguments and
 * requests it asynchronously. When the map is ready, the callback configures gestures and adds the
 * markers, recording each position. Once tiles have loaded, zoomToIncludeMarkers frames those
 * positions. In lite mode a transparent overlay catches taps and forwards them to the registered
 * OnMapClickListener.
 */
package com.renmelia.driver.activities.jobs_list;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renmelia.driver.R;
import com.renmelia.driver.fragments.home.BaseFragmentSecure;

import java.util.LinkedList;
import java.util.List;

public class JobDetailsMapFragment extends BaseFragmentSecure {

	/**
	 * Callback for taps on the map; it is only reached when the map was created in lite mode.
	 */
	public interface OnMapClickListener {
		void onMapClickListener();
	}

	private GoogleMap map;
	private OnMapClickListener onMapClickListener;
	/**
	 * Positions of the markers actually added, pickup before destination; zoomToIncludeMarkers
	 * relies on both this count and this order.
	 */
	private List<LatLng> displayedMarkers = new LinkedList<LatLng>();

	private OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
		@Override
		public void onMapReady(GoogleMap googleMap) {
			map = googleMap;
			setupMap();
			showPickupMarker();
			showDestinationMarker();

			// Framing waits for the map to load because a bounds camera update needs the map view
			// to have been laid out; by then the markers have already been added.
			map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
				@Override
				public void onMapLoaded() {
					zoomToIncludeMarkers();
				}
			});
		}
	};

	private static final String EXTRA_IS_LITE_MAP = "extra_is_lite_map";
	private static final String EXTRA_PICKUP_LAT = "extra_pickup_lat";
	private static final String EXTRA_PICKUP_LON = "extra_pickup_lon";
	private static final String EXTRA_DESTINATION_LAT = "extra_destination_lat";
	private static final String EXTRA_DESTINATION_LON = "extra_destination_lon";
	private static final String EXTRA_IS_FASTPAY = "extra_is_fastpay";
	
	public static JobDetailsMapFragment create(boolean isLiteMap, double pickupLatitude, double pickupLongitude,
			double destinationLatitude, double destinationLongitude) {
		// Same as the six-argument version with the fastpay flag false, so the destination gets
		// the regular pin.
		return create(isLiteMap, pickupLatitude, pickupLongitude, destinationLatitude, destinationLongitude, false);
	}
	
	public static JobDetailsMapFragment create(boolean isLiteMap, double pickupLatitude, double pickupLongitude,
			double destinationLatitude, double destinationLongitude, boolean isFastPay) {
		Bundle bundle = new Bundle();
		bundle.putBoolean(EXTRA_IS_LITE_MAP, isLiteMap);
		bundle.putDouble(EXTRA_PICKUP_LAT, pickupLatitude);
		bundle.putDouble(EXTRA_PICKUP_LON, pickupLongitude);
		bundle.putDouble(EXTRA_DESTINATION_LAT, destinationLatitude);
		bundle.putDouble(EXTRA_DESTINATION_LON, destinationLongitude);
		bundle.putBoolean(EXTRA_IS_FASTPAY, isFastPay);
		JobDetailsMapFragment fragment = new JobDetailsMapFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.lyt_map_view, container, false);

		Bundle bundle = getArguments();
		GoogleMapOptions mapOptions = new GoogleMapOptions();
		if (bundle != null) {
			mapOptions.liteMode(bundle.getBoolean(EXTRA_IS_LITE_MAP, false));
		}
		// Lite mode has to be set through GoogleMapOptions when the SupportMapFragment is created;
		// a missing bundle gives a normal interactive map.
		SupportMapFragment supportMapFragment = SupportMapFragment.newInstance(mapOptions);
		getChildFragmentManager().beginTransaction().replace(R.id.map, supportMapFragment).commit();
		// The callback fires later, after the child fragment is attached, so map stays null until
		// then.
		supportMapFragment.getMapAsync(mapReadyCallback);

		View mapOverlay = view.findViewById(R.id.map_overlay);
		// In lite mode the overlay covers the map and takes the taps; otherwise it is removed so
		// gestures reach the map.
		if (isLiteMap()) {
			mapOverlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is read at tap time, so a listener set after the fragment is
					// committed still receives taps.
					if (onMapClickListener != null) {
						onMapClickListener.onMapClickListener();
					}
				}
			});
		} else {
			mapOverlay.setVisibility(View.GONE);
		}

		return view;
	}

	private boolean isLiteMap() {
		Bundle bundle = getArguments();
		return bundle != null && bundle.getBoolean(EXTRA_IS_LITE_MAP, false);
	}

	private void setupMap() {
		UiSettings uiSettings = map.getUiSettings();
		uiSettings.setRotateGesturesEnabled(false);
		uiSettings.setScrollGesturesEnabled(true);
		uiSettings.setTiltGesturesEnabled(false);
		uiSettings.setZoomControlsEnabled(false);
		uiSettings.setZoomGesturesEnabled(true);
		uiSettings.setMapToolbarEnabled(false);
	}

	private void showPickupMarker() {
		Bundle bundle = getArguments();
		double latitude = bundle != null ? bundle.getDouble(EXTRA_PICKUP_LAT, 0) : 0;
		double longitude = bundle != null ? bundle.getDouble(EXTRA_PICKUP_LON, 0) : 0;

		// A coordinate pair of exactly 0,0 means no location and gets no marker; the callers in
		// this package pass 0,0 for a job end without coordinates.
		if (latitude != 0 || longitude != 0) {
			LatLng pickupLatLng = new LatLng(latitude, longitude);
			BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_pickup_small);
			map.addMarker(new MarkerOptions().position(pickupLatLng).icon(markerIcon));
			displayedMarkers.add(pickupLatLng);
		}
	}

	private void showDestinationMarker() {
		Bundle bundle = getArguments();
		double latitude = bundle != null ? bundle.getDouble(EXTRA_DESTINATION_LAT, 0) : 0;
		double longitude = bundle != null ? bundle.getDouble(EXTRA_DESTINATION_LON, 0) : 0;

		if (latitude != 0 || longitude != 0) {
			boolean isFastpay = bundle != null && bundle.getBoolean(EXTRA_IS_FASTPAY);
			LatLng destinationLatLng = new LatLng(latitude, longitude);
			// The fastpay flag only changes the destination pin icon.
			BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(isFastpay ? R.drawable.map_pin_fastpay_small : R.drawable.map_pin_destination_small);
			map.addMarker(new MarkerOptions().position(destinationLatLng).icon(markerIcon));
			displayedMarkers.add(destinationLatLng);
		}
	}

	private void zoomToIncludeMarkers() {
		if (map != null) {
			// With two markers the camera fits both. The map padding is set before the move, so
			// the fitted bounds leave extra_extra_large spacing at the top and medium spacing on
			// the other sides.
			if (displayedMarkers.size() > 1) {
				LatLngBounds.Builder builder = LatLngBounds.builder();
				for (LatLng latLng : displayedMarkers) {
					builder.include(latLng);
				}
				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 0);
				Resources resources = getResources();
				int padding = (int) resources.getDimension(R.dimen.spacing_medium);
				map.setPadding(padding, (int) resources.getDimension(R.dimen.spacing_extra_extra_large), padding,
						padding);
				map.moveCamera(cameraUpdate);
				// In lite mode, if either marker is still outside the visible region after
				// fitting, the camera zooms out one level around the same centre, for example from
				// zoom 14 to 13. An exception from reading the projection leaves the camera where
				// it was.
				if (isLiteMap()) {
					try {
						LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
						if (!bounds.contains(displayedMarkers.get(0)) || !bounds.contains(displayedMarkers.get(1))) {
							CameraPosition cameraPosition = map.getCameraPosition();
							CameraUpdate zoomOut = CameraUpdateFactory.newLatLngZoom(cameraPosition.target, cameraPosition.zoom - 1);
							map.moveCamera(zoomOut);
						}
					} catch (Exception e) {
						// Keep the camera as it is
					}
				}
			} else if (displayedMarkers.size() == 1) {
				// A single marker is centred at zoom 15; with no markers, only the zoom is set to
				// 15 and the camera keeps its current centre.
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(displayedMarkers.get(0), 15));
			} else {
				map.moveCamera(CameraUpdateFactory.zoomTo(15));
			}
		}
	}

	public void setOnMapClickListener(OnMapClickListener onMapClickListener) {
		this.onMapClickListener = onMapClickListener;
	}
}
