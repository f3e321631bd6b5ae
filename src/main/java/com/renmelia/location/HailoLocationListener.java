/*
 * Callback for location updates, plus a no-op listener for callers that must pass one.
 */
package com.renmelia.location;

import android.location.Location;

public interface HailoLocationListener {
	public void onLocationChanged(Location location);
	
	public class DummyHailoLocationListener implements HailoLocationListener {
		@Override
		public void onLocationChanged(Location location) {
			
		}

	}
}
