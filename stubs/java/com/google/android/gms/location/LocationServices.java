// Stand-in for Google Play services' LocationServices: the fused location and settings APIs, served
// by Android's LocationManager. Updates come from the GPS provider for high accuracy requests and
// from the network provider otherwise, at the request's interval and smallest displacement, on the
// main looper; the last location is the newest last-known fix of the enabled providers. The
// settings check answers from which providers exist and are enabled; where one can be switched on,
// its resolution opens the system's location settings.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationServices {

    public static final Api<Object> API = new Api<Object>("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocation();
    public static final SettingsApi SettingsApi = new LocationSettings();

    private LocationServices() {
    }

    /**
     * Neither API here checks that the client is connected, unlike Play services, which throws
     * IllegalStateException for such calls on an unconnected client.
     */
    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static final class FusedLocation implements FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> relays =
                new HashMap<LocationListener, android.location.LocationListener>();

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = locationManager(client);
            Location newest = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return newest;
        }

        @Override
        public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client,
                LocationRequest request, final LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener relay = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            // The request's fastest interval is not passed on, unlike Play services, which uses it
            // to cap how often fixes are delivered, and only one provider, GPS or network, feeds
            // the listener.
            locationManager(client).requestLocationUpdates(provider, request.getInterval(),
                    request.getSmallestDisplacement(), relay, Looper.getMainLooper());
            relays.put(listener, relay);
            return PendingResult.of(new Status(LocationSettingsStatusCodes.SUCCESS));
        }

        @Override
        public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client,
                LocationListener listener) {
            android.location.LocationListener relay = relays.remove(listener);
            if (relay != null) {
                locationManager(client).removeUpdates(relay);
            }
            return PendingResult.of(new Status(LocationSettingsStatusCodes.SUCCESS));
        }
    }

    private static final class LocationSettings implements SettingsApi {
        @Override
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                LocationSettingsRequest request) {
            LocationManager manager = locationManager(client);
            List<String> providers = manager.getAllProviders();
            boolean gpsPresent = providers.contains(LocationManager.GPS_PROVIDER);
            boolean networkPresent = providers.contains(LocationManager.NETWORK_PROVIDER);
            boolean gpsUsable = gpsPresent && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkUsable = networkPresent && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            boolean needsGps = false;
            boolean needsAny = false;
            if (request != null) {
                for (LocationRequest locationRequest : request.getLocationRequests()) {
                    if (locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                        needsGps = true;
                    } else {
                        needsAny = true;
                    }
                }
            }

            Status status;
            if ((!needsGps || gpsUsable) && (!needsAny || gpsUsable || networkUsable)) {
                status = new Status(LocationSettingsStatusCodes.SUCCESS);
            } else if ((needsGps && !gpsPresent) || (needsAny && !gpsPresent && !networkPresent)) {
                status = new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE);
            } else {
                Context context = client.getContext();
                // Unlike Play services, whose resolution shows an in-app dialog that switches
                // location on, this resolution opens the system location settings screen, whose
                // result code does not tell whether a provider was switched on.
                PendingIntent openSettings = PendingIntent.getActivity(context, 0,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
                status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                        "A location provider must be switched on", openSettings);
            }
            return PendingResult.of(new LocationSettingsResult(status,
                    new LocationSettingsStates(gpsUsable, networkUsable)));
        }
    }
}
