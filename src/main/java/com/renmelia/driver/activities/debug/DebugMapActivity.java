/*
 * Lets a tester choose a driver location on a Google map and hand it back to the caller. The map
 * starts at the stored debug location or a fixed default. Each tap, or the city-centre button,
 * replaces the single marker through updateTaxiLocation, and taxiLocation holds the last chosen
 * point. Pressing back returns that point as the extra_driver_lat and extra_driver_lon extras,
 * while the done button returns RESULT_OK with no extras.
 */
package com.renmelia.driver.activities.debug;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivity;
import com.renmelia.driver.i18n.City;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.entities.HailoGeocodeAddress;

public class DebugMapActivity extends BaseActivity {

    private GoogleMap googleMap;
    /**
     * Last position given to updateTaxiLocation; it is set in onCreate before any handler can read
     * it.
     */
    private LatLng taxiLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_map_activity);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        googleMap = mapFragment.getMap();

        LatLng currentDebugLoc = prefs.getDebugDriverLocation();
        if (currentDebugLoc == null) {
            // Default location in central London.
            currentDebugLoc = new LatLng(51.510879, -0.108361);
        }

        updateTaxiLocation(currentDebugLoc);
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(taxiLocation));

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng clickLocation) {
                // Taps move the marker but not the camera, unlike the city-centre button.
                updateTaxiLocation(clickLocation);
            }
        });

        findViewById(R.id.debugDoneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty intent, so no coordinates go back on this path.
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        final City currentCity = I18nManager.getCity();

        View buttonCityCentre = findViewById(R.id.buttonCityCentre);
        // Disabled views get no clicks, so the centroid is only requested for a city that has
        // config.
        buttonCityCentre.setEnabled(currentCity.hasCityConfig());
        buttonCityCentre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HailoGeocodeAddress centre = currentCity.getCityCentroid(app);
                LatLng location = new LatLng(centre.getLatitude(), centre.getLongitude());
                updateTaxiLocation(location);
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(location));
            }
        });

        MiscUtils.fixRepeatingBackgroundDrawable(findViewById(R.id.debugContentLayout).getBackground());
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("extra_driver_lat", taxiLocation.latitude);
        intent.putExtra("extra_driver_lon", taxiLocation.longitude);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Clears everything on the map before adding the new pin, so at most one marker is shown.
     */
    private void updateTaxiLocation(LatLng newLocation) {
        googleMap.clear();
        googleMap.addMarker(new MarkerOptions()
        .position(newLocation)
        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_generic)));
        // Stored after drawing, so onBackPressed reports the point that carries the marker.
        taxiLocation = newLocation;
    }
}
