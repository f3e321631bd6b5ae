/*
 * Shares one Google Play services location connection among any number of HailoLocationListener
 * objects and checks the device's location settings. Registering the first listener builds a
 * high-accuracy LocationRequest and connects the client; onConnected then starts fused updates,
 * and each fix goes to every listener, replaced by the fake provider's location when one is set.
 * Removing the last listener stops updates and disconnects. checkAndFixLocationSettings checks the
 * settings asynchronously, stores the result and hands it to fixLocationSettings, which records a
 * LocationSettingsState, may show the system resolution dialog and reports the state. A connection
 * failure opens an app screen carrying the error code.
 */
package com.renmelia.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.renmelia.utils.Log;

import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * This class wraps the GMS location code used to determine a location.
 */
public class HailoLocationClient {

	private static final String TAG = HailoLocationClient.class.getSimpleName();

	/**
	 * UNKNOWN until a stored settings result is handled. OK, NOT_OK and UNAVAILABLE follow the
	 * SUCCESS, RESOLUTION_REQUIRED and SETTINGS_CHANGE_UNAVAILABLE codes in fixLocationSettings;
	 * onConnectionResolutionFixed also sets OK.
	 */
	public enum LocationSettingsState {
		UNKNOWN, OK, NOT_OK, UNAVAILABLE
	}

	/**
	 * Receives the state fixLocationSettings settles on. It is called only when a settings result
	 * has already been stored.
	 */
	public interface LocationSettingsStateResult {
		void onLocationSettingsStateReceived(LocationSettingsState state);
	}

	/**
	 * Created lazily by getInstance with the first Context passed in; contexts passed in later
	 * calls are ignored.
	 */
	private static HailoLocationClient instance;

	private Context context;

	private GoogleApiClient googleApiClient;

	/**
	 * A LinkedBlockingQueue, so iterating it while listeners are added or removed does not throw
	 * ConcurrentModificationException. Its size decides when updates start and stop.
	 */
	private Collection<HailoLocationListener> listenerList;

	/**
	 * Non-null only while updates are wanted. startLocationUpdates() checks it, so a connection
	 * that completes after the last listener is removed requests nothing.
	 */
	private LocationRequest locationRequest;
	/**
	 * Built alongside locationRequest in startLocationUpdates(long); this is what
	 * checkAndFixLocationSettings sends for checking.
	 */
	private LocationSettingsRequest locationSettingsRequest;

	private LocationSettingsState locationSettingsState;
	private boolean haveTriedToResolveLocationSettings;
	/**
	 * The most recent settings result, replaced by a synthetic SUCCESS when location is already
	 * usable. fixLocationSettings does nothing while it is null.
	 */
	private LocationSettingsResult lastLocationSettingsResult;

    /**
     * When set, its location replaces the fused one both in getLastLocation and in every update
     * delivered to listeners.
     */
    private com.renmelia.location.HailoLocationClient.FakeLocationProvider fakeLocationProvider;

	public static final HailoLocationClient getInstance(Context context) {
		if (instance == null) {
			instance = new HailoLocationClient(context);
		}
		return instance;
	}

	/**
	 * Only builds the client. The connection starts when the first listener registers.
	 */
	private HailoLocationClient(Context context) {
		this.context = context;
		googleApiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API)
				.addConnectionCallbacks(locationConnectionListener)
				.addOnConnectionFailedListener(locationConnectionFailedListener).build();

		listenerList = new LinkedBlockingQueue<HailoLocationListener>();

		locationSettingsState = LocationSettingsState.UNKNOWN;
		haveTriedToResolveLocationSettings = false;
	}

	/**
	 * Returns null while the client is disconnected, even when a fake provider is set, because the
	 * provider is consulted only in the connected branch.
	 */
	public Location getLastLocation() {
        Location lastLocation = null;
        if (googleApiClient.isConnected()) {
            if (this.fakeLocationProvider != null) {
                lastLocation = this.fakeLocationProvider.getFakeLocation();
            }
            else {
                lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            }
        }
        return lastLocation;
	}

	/**
	 * @return the magnetic declination at this geographic location, if
	 *         available.
	 */
	public float getDeclination() {
		// Stays 0 when no location is known, so callers cannot distinguish that case from a real
		// declination of zero.
		float declination = 0;
		Location lastLocation = getLastLocation();
		if (lastLocation != null) {
			// Uses the current time rather than the fix time. Coordinates and altitude are
			// narrowed to float as the constructor requires.
			GeomagneticField geomagneticField = new GeomagneticField((float) lastLocation.getLatitude(),
					(float) lastLocation.getLongitude(), (float) lastLocation.getAltitude(), System.currentTimeMillis());

			declination = geomagneticField.getDeclination();
		}
		return declination;
	}

	/**
	 * Only the change to exactly one listener starts updates, so later intervals are ignored:
	 * registering A at 1000 ms and then B at 5000 ms leaves the 1000 ms request active. A null
	 * listener is ignored.
	 */
	public void requestLocationUpdates(long refreshTimeMillis, HailoLocationListener locationListener) {
		if (locationListener != null) {
			if (!listenerList.contains(locationListener)) {
				listenerList.add(locationListener);
			}

            // Also true when the only listener registers again, which rebuilds the request with
            // the new interval.
            if (listenerList.size() == 1) {
                startLocationUpdates(refreshTimeMillis);
            }
		}
	}

    /**
     * Once the last listener is gone the client disconnects, and a later requestLocationUpdates
     * reconnects it through connect and onConnected.
     */
    public void removeLocationUpdates(HailoLocationListener locationListener) {
        if (locationListener != null) {
            listenerList.remove(locationListener);

            if (listenerList.size() == 0) {
                // Runs before disconnect because removing updates needs a connected client.
                stopLocationUpdates();
                googleApiClient.disconnect();
            }
        }
    }

	/**
	 * The interval and fastest interval are equal and the displacement is zero, so fixes arrive
	 * about every refreshTimeMillis whether or not the device moves.
	 */
	private void startLocationUpdates(long refreshTimeMillis) {
        locationRequest = LocationRequest.create();
		locationRequest.setInterval(refreshTimeMillis);
		locationRequest.setFastestInterval(refreshTimeMillis);
		locationRequest.setSmallestDisplacement(0);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
		builder.addLocationRequest(locationRequest);
		locationSettingsRequest = builder.build();

        // When already connected the request goes out now; otherwise onConnected sends it once the
        // connection completes.
        if (googleApiClient.isConnected()) {
            startLocationUpdates();
        }
        else {
            googleApiClient.connect();
		}
	}

	private void startLocationUpdates() {
        if (locationRequest != null) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest,
                            gmsLocationListener);
        }
    }

	private void stopLocationUpdates() {
		if (googleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, gmsLocationListener);
		}
        // Cleared even when disconnected, so a later onConnected does not restart updates.
        locationRequest = null;
	}

	private GoogleApiClient.ConnectionCallbacks locationConnectionListener = new GoogleApiClient.ConnectionCallbacks() {

		@Override
		public void onConnected(Bundle bundle) {
            // Picks up the request built by startLocationUpdates(long) before connect was called.
            startLocationUpdates();
		}

		@Override
		public void onConnectionSuspended(int i) {
			// Reconnect while there are still listeners waiting for updates
            if (listenerList.size() != 0) {
				try {
					// Any exception from the reconnect attempt is swallowed, so a suspension never
					// propagates an error.
					googleApiClient.connect();
				}
				catch (Exception e) {
					// Do nothing
				}
			}
		}
	};

	private GoogleApiClient.OnConnectionFailedListener locationConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {

		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
			// Delegates to a protected method so that a subclass can replace the failure handling.
			onGooglePlayConnectionFailed(connectionResult);
		}
	};

	private LocationListener gmsLocationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			// Logs the real fix before any fake substitution.
			Log.d(TAG, "location changed (" + location.getLatitude() + "," + location.getLongitude() + ")");
            if (HailoLocationClient.this.fakeLocationProvider != null) {
                location = HailoLocationClient.this.fakeLocationProvider.getFakeLocation();
            }
			for (HailoLocationListener listener : listenerList) {
				listener.onLocationChanged(location);
			}
		}
	};

	/**
	 * Override to get feedback on the result of
	 * {@code fixLocationSettings()}
	 */
	public void onConnectionResolutionFixed() {
		// Sets OK and resumes updates only while connected; otherwise the state is left unchanged.
		if (googleApiClient.isConnected()) {
			locationSettingsState = LocationSettingsState.OK;
			startLocationUpdates();
		}
	}

	/**
	 * Override to get feedback on the result of
	 * {@code fixLocationSettings()}
	 */
	public void onConnectionResolutionNotFixed() {

	}

	protected void onGooglePlayConnectionFailed(ConnectionResult result) {
		// The screen is the app's, so this library part names it.
		Intent intent = new Intent().setClassName(context, "com.renmelia.driver.activities.GoogleLocationFailureActivity")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("extra_error_code", result.getErrorCode());
		// The resolution IntentSender is attached only when one exists, so the screen can start
		// it.
		if (result.hasResolution()) {
			intent.putExtra("extra_intent_sender", result.getResolution().getIntentSender());
		}
		context.startActivity(intent);
	}
    
    /**
     * Delivers the last known location to the listeners, if any, and then
     * starts requesting location updates.
     */
	private void getLastLocationAndStartListening() {
        if (googleApiClient.isConnected()) {
            // The last known fix is delivered at once, so listeners need not wait a full interval.
            // Routing it through gmsLocationListener applies the fake substitution and reaches
            // every listener.
            final Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            if (lastLocation != null) {
                gmsLocationListener.onLocationChanged(lastLocation);
            }
            startLocationUpdates();
        }
    }

	/**
	 * Request that the system displays a dialog that allows the user to modify
	 * their location settings
	 */
	public void fixLocationSettings(Activity resolveErrorActivity, int resolveErrorRequestCode,
			LocationSettingsStateResult listener) {
		// Null means no check has completed yet; in that case the listener is not called.
		if (lastLocationSettingsResult != null) {
			Status status = lastLocationSettingsResult.getStatus();

			switch (status.getStatusCode()) {
			case LocationSettingsStatusCodes.SUCCESS:
				// Nothing to do - should have location
				Log.i(TAG, "Location settings are good");
				locationSettingsState = LocationSettingsState.OK;
				getLastLocationAndStartListening();
				break;
			case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
				// We should have a dialog to allow the user to fix their
				// location settings
				Log.i(TAG, "Location settings are not good, showing dialog");
				// Set whenever the dialog path is reached, even if no activity is available to
				// show it.
				haveTriedToResolveLocationSettings = true;
				locationSettingsState = LocationSettingsState.NOT_OK;
				// With a null activity the state is recorded as NOT_OK but no dialog is shown.
				if (resolveErrorActivity != null) {
					try {
						status.startResolutionForResult(resolveErrorActivity, resolveErrorRequestCode);
					}
					catch (IntentSender.SendIntentException e) {
						// A failure to launch the dialog is reported through the hook, and the
						// state stays NOT_OK.
						onConnectionResolutionNotFixed();
					}
				}
				break;
			case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
				// Can't do anything to fix this
				Log.i(TAG, "Location was permanently denied");
				locationSettingsState = LocationSettingsState.UNAVAILABLE;
				break;
			// Any other status code leaves locationSettingsState unchanged, and that state is
			// still reported below.
			default:

			}

			if (listener != null) {
				listener.onLocationSettingsStateReceived(locationSettingsState);
			}
		}
	}

	public void checkAndFixLocationSettings(final Activity resolveErrorActivity, final int resolveErrorRequestCode,
			final LocationSettingsStateResult listener) {
		// Asynchronous: the callback below runs once Play services answers.
		PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(
				googleApiClient, locationSettingsRequest);

        if (result != null) {
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

                @Override
                public void onResult(final LocationSettingsResult result) {
			    	
			    	// This local of type LocationSettingsStates shadows the enum field of the same
			    	// name; the field is changed only inside fixLocationSettings. A null result or
			    	// null states skips the callback entirely.
			    	LocationSettingsStates locationSettingsState = result == null ? null : result.getLocationSettingsStates();
			    	
			    	if (locationSettingsState != null) {
			    		// Usable location is recorded as SUCCESS whatever the real status code, so
			    		// fixLocationSettings starts listening instead of showing a dialog.
			    		if (locationSettingsState.isLocationUsable()) {
			    		    // No need to consider fixing settings - we have a usable location
			    		    lastLocationSettingsResult = new LocationSettingsResult(new Status(LocationSettingsStatusCodes.SUCCESS));
			    		} else {
			    		    lastLocationSettingsResult = result;
			    		}

			    		fixLocationSettings(resolveErrorActivity, resolveErrorRequestCode, listener);
			    	}
                }
            });
		}
	}

    /**
     * Supplies a location that replaces the real one when set.
     */
    public interface FakeLocationProvider {
        /**
         * The returned Location is passed to listeners unchanged, in place of the real fix.
         */
        Location getFakeLocation();
    }

    /**
     * Sets a provider whose location replaces the real one.
     */
    public void setFakeLocationProvider(final FakeLocationProvider fakeLocationProvider) {
        // Passing null restores real fused locations.
        this.fakeLocationProvider = fakeLocationProvider;
    }
}
