/*
 * Lets the driver pick a home location by tapping a map and saves it on leaving the screen. Once
 * the map is ready, the camera centres on the saved home coordinates from the driver profile, or
 * on the last known location when those are missing or unreadable, and a home pin is placed there.
 * Each tap moves the pin and records chosenLocation. Back, including the toolbar Up button, saves
 * a chosen location to the driver object and through a non-blocking profile update, then returns
 * RESULT_OK. Without a tap it just finishes.
 */
package com.renmelia.driver.activities.profile;

import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.services.TransactionManagerService;
import com.renmelia.driver.services.nonblocking_tasks.UpdateProfileValueTask;
import com.renmelia.driver.utils.MiscUtils;

import java.util.HashMap;
import java.util.Map;

public class GoingHomeMapActivity extends BaseActivitySecure
{	
	private GoogleMap googleMap;
	/**
	 * Null until the driver taps the map; the pin shown at start does not set it, so leaving
	 * without a tap saves nothing.
	 */
	private LatLng chosenLocation;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_going_home_map);
        
        setToolbarTitle(R.string.home_location); 
        
        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_container);
        mapFragment.getMapAsync(mapReadyCallback);
        
        MiscUtils.fixRepeatingBackgroundDrawable(findViewById(R.id.hero_view).getBackground());
	}
	
	private OnMapReadyCallback mapReadyCallback=new OnMapReadyCallback()
	{
		@Override
		public void onMapReady(GoogleMap googleMap)
		{
			GoingHomeMapActivity.this.googleMap=googleMap;
			googleMap.getUiSettings().setMapToolbarEnabled(false);
			
			// Double.MIN_VALUE, the smallest positive double, serves as the "not set" marker; a
			// parse failure leaves it in place.
			double goingHomeLat=Double.MIN_VALUE;
			double goingHomeLon=Double.MIN_VALUE;
			try
			{
				goingHomeLat=Double.parseDouble(driver.getProfileItem("going_home_latitude").getValue());
				goingHomeLon=Double.parseDouble(driver.getProfileItem("going_home_longitude").getValue());
			}
			catch (NumberFormatException e)
			{
				// Do nothing
			}
			
			// If home coords have not been set try to go to current location
			if(goingHomeLat==Double.MIN_VALUE || goingHomeLon==Double.MIN_VALUE)
			{
				// Falls back to the last known location; when that is null too, the coordinates
				// stay unset.
				Location loc=app.getHailoLocationClient().getLastLocation();

				if (loc!=null)
				{
					goingHomeLat = loc.getLatitude();
					goingHomeLon = loc.getLongitude();
				}				
			}
			
			// With neither source available, the camera keeps its default position and no pin is
			// drawn.
			if(goingHomeLat!=Double.MIN_VALUE && goingHomeLon!=Double.MIN_VALUE)
			{
				googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(goingHomeLat, goingHomeLon)));
				showHomeMarker(new LatLng(goingHomeLat, goingHomeLon));
			}
			
			googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener()
			{
				@Override
				public void onMapClick(LatLng clickLocation)
				{
					updateHomeLocation(clickLocation);
				}
			});
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Routes the toolbar Up button through onBackPressed, so it saves the chosen location too.
		if (item.getItemId() == android.R.id.home) 
		{
			onBackPressed();
	        return true;
	    }

	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed()
	{
		if(chosenLocation==null)
		{
			finish();
		}
		else
		{
			// Save the going home coordinates directly on the driver object
			final Map<String, String> homeLocParams = new HashMap<String, String>(2);
			// Stored as strings under the same profile keys read when the map starts, so the next
			// visit opens at this location.
			homeLocParams.put("going_home_latitude", String.valueOf(chosenLocation.latitude));
			homeLocParams.put("going_home_longitude", String.valueOf(chosenLocation.longitude));
			// The driver object holds the new value at once, while the network save runs in the
			// background.
			driver.setProfileDetails(homeLocParams);
			
			// Save with non-blocking task
			TransactionManagerService.scheduleNonBlockingTask(new UpdateProfileValueTask(app, driver.getDriverId(), homeLocParams, I18nManager.getCity().getCityNameShort()), app);
		
			setResult(RESULT_OK);
			finish();
		}
	}

	private void showHomeMarker(LatLng location)
	{
		if (googleMap!=null)
		{
			// Clearing the map first keeps at most one pin on screen.
			googleMap.clear();
			googleMap.addMarker(new MarkerOptions()
				.position(location)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_home)));
		}
	}

	private void updateHomeLocation(LatLng newLocation)
	{
		showHomeMarker(newLocation);
		chosenLocation=newLocation;
	}
}
