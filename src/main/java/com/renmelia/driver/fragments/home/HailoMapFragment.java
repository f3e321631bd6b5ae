/*
 * Draws a driver's working map on top of the map fragment: demand squares refreshed on a timer,
 * pickup and destination pins for the current job, route polylines, a job-offer pin, and overlay
 * buttons for zoom, tracking mode, heatmap, navigation handoff and destination search. A custom
 * location source and camera listener are attached to the map only while the fragment is resumed,
 * and two broadcast receivers live from view creation to view destruction. Job and shift callbacks
 * called from outside update pins, routes, buttons and tracking. Camera framing goes through
 * zoomToInclude, which collects points and frames them with temporary paddings.
 */
package com.renmelia.driver.fragments.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.R;
import com.renmelia.driver.activities.job.SearchDestinationActivity;
import com.renmelia.driver.analytics.MixPanelUtils;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.fragments.home.MapTrackingManager.TrackingMode;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.Cache;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.model.job.HailoJob;
import com.renmelia.driver.persistence.DriverPreferences;
import com.renmelia.driver.persistence.responses.DirectionsResponse;
import com.renmelia.driver.persistence.responses.HeatmapPointsResponse;
import com.renmelia.driver.persistence.responses.HmsMessage;
import com.renmelia.driver.services.TransactionManagerService;
import com.renmelia.driver.services.nonblocking_tasks.HeatmapPointsTask;
import com.renmelia.driver.utils.BitmapUtils;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.driver.utils.GoogleMapUtils;
import com.renmelia.driver.utils.LocationUtils;
import com.renmelia.driver.utils.MapMover;
import com.renmelia.driver.utils.SystemEventUtils;
import com.renmelia.driver.utils.ViewUtils;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.location.HailoLocationListener;
import com.renmelia.utils.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/*
 * Main Map class to handle 
 * 
 * -heatmaps 
 * -current location 
 * -showing the pickup location pin if there is one 
 * -zoom to different states of the app 
 * -google maps / waze navigation for destination and pickup if available
 */
public class HailoMapFragment extends SupportMapFragment implements RefreshUiInterface {
    private static final String TAG = HailoMapFragment.class.getSimpleName();
    /**
     * Ten minutes, that is 600000 ms; used for the next heatmap refresh whenever the server
     * interval is zero or negative. The 600-second restore fallback in onCreate is the same span.
     */
    private static final int DEFAULT_HEATMAP_REFRESH_INTERVAL_MILLIS = (int) TimeUnit.MINUTES.toMillis(10);
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; the tracking mode is
     * stored as its enum ordinal, so reordering TrackingMode constants would restore a different
     * mode.
     */
    private static final String KEY_HEATMAP_ACTIVATED = "heatmap_activated_key";
    private static final String KEY_HEATMAP_REFRESH_INTERVAL_SECONDS = "heatmap_refresh_interval_seconds_key";
    private static final String KEY_HEATMAP_FORCED_DISABLED = "heatmap_forced_disabled_key";
    private static final String KEY_TRACKING_MODE = "tracking_mode";

    /**
     * Notifies overlapping of GoogleMapsFragment by other fragments.
     */
    public interface HailoMapFragmentOverlapCallback {
        /**
         * @return Number of pixels on top that overlaps the map and map actions should be moved down by that number.
         */
        int getTopFragmentOverlapSize();

        /**
         * @return Number of bottom pixels that overlaps the map and map actions should be moved up by that.
         */
        int getBottomFragmentOverlapSize();
    }

    /**
     * Shared app objects fetched once in onCreate; driver is read from the cache at that moment
     * and may be null, which is why the small helpers below check it before use.
     */
    protected HailoDriverApplication app;
    protected LocalBroadcastManager localBroadcastManager;
    protected Cache cache;
    protected Driver driver;
    protected DriverPreferences prefs;

    /**
     * True while the driver has the heatmap switched on; heatmapReceiver drops responses when it
     * is false, which is what ends the refresh loop.
     */
    private boolean isHeatmapEnabled;
    /**
     * Last interval sent by the server, in seconds; stays 0 on a fresh create until the first
     * successful response, so the ten-minute default is used until then.
     */
    private int heatmapRefreshIntervalSeconds;
    private HailoMapFragmentOverlapCallback overlapCallback;
    /**
     * Looked up from the same view id as groupMapButtons; this reference is only used for its
     * width when computing the right map padding.
     */
    private View mapButtonsGroup;
    private MapTrackingManager mapTrackingManager;
    private MapMover mapMover;
    /**
     * True only after a fresh create; refreshUi then frames the driver's location once, and every
     * zoomToInclude call sets it to false afterwards.
     */
    private boolean zoomToDriverLocation;
    private ImageView myLocationButton;
    private ImageView viewShowPickupOrDestMapButton;
    private View viewShowHeatmapButton;
    private View startNavigationButton;
    /**
     * A route response waiting to be drawn; showDirections draws it and sets it back to null, so
     * each response is drawn at most once, and it waits here if the map is not ready yet.
     */
    private DirectionsResponse directionsResponse;
    private View zoomButtons;
    private View groupMapButtons;
    /**
     * Each message with what 0 calls refreshHeatmap; heatmapReceiver posts one after every
     * response and stopHeatmap removes any still pending.
     */
    private Handler refreshHeatmapHandler;
    /**
     * Pins for the current job; jobOfferPickupMarker is kept apart so showing or clearing an offer
     * never touches these.
     */
    private Marker pickupMarker;
    private Marker destinationMarker;
    /**
     * Holds the route polylines drawn for the current job; when it is empty, setDestinationOverlay
     * asks the job for new directions.
     */
    private Directions directions;
    private Marker jobOfferPickupMarker;
    private View searchDestinationButton;

    private GoogleMap map;
    /**
     * Set when the heatmap was on but was switched off because it stopped being allowed;
     * updateMapButtons uses it to switch the heatmap back on once it is allowed again.
     */
    private boolean wasHeatmapForcedDisabled;

    /**
     * Listener handed over by the map in LocationSource.activate and cleared in deactivate; null
     * whenever the map is not pulling fixes from mapLocationSource.
     */
    private LocationSource.OnLocationChangedListener mapLocationListener;
    /**
     * Receives device location updates between onResume and onPause and forwards each fix to the
     * map through mapLocationListener.
     */
    private HailoLocationListener updateMapLocationListener;
    
    /**
     * Location source of the map, fed with the updates received by updateMapLocationListener.
     */
    private LocationSource mapLocationSource;
    /**
     * The map view made by the parent fragment; its width tells animateMapWhenReady whether it has
     * been laid out.
     */
    private View mapView;

    /**
     * One step of the heatmap polling loop: refreshHeatmap schedules a points task, its result
     * arrives here as a broadcast, and a delayed message on refreshHeatmapHandler calls
     * refreshHeatmap again.
     */
    private BroadcastReceiver heatmapReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Responses that arrive after heatmaps are switched off or stop being allowed are
            // dropped and not rescheduled, which ends the polling loop.
            if (BroadcastActions.HEATMAP_POINTS.equals(intent.getAction()) && isHeatmapEnabled && areHeatmapsAllowed()) {
                // A missing error extra reads as -1 and counts as failure; on failure the previous
                // interval is kept, nothing is redrawn, and the loop is still rescheduled.
                int errorCode = intent.getIntExtra("broadcast_error_key", -1);
                HeatmapPointsResponse heatmapResponse = intent.getParcelableExtra("broadcast_object_key");

                if (errorCode == 0 && null != heatmapResponse) {
                    // The server interval drives the next delay; for example 300 seconds
                    // reschedules in 300000 ms, while 0 falls back to the ten-minute default.
                    heatmapRefreshIntervalSeconds = heatmapResponse.getRefreshIntervalSeconds();
                    displayHeatmap(heatmapResponse);
                }
                // re-schedule another heatmap refresh schedule
                refreshHeatmapHandler.sendEmptyMessageDelayed(
                    0,
                    heatmapRefreshIntervalSeconds > 0 ? heatmapRefreshIntervalSeconds * 1000
                            : DEFAULT_HEATMAP_REFRESH_INTERVAL_MILLIS);
            }
        }
    };

    /**
     * Keeps a route response only when it carries no error, is present, belongs to the driver's
     * current job, and that job is accepted or waiting for the passenger; anything else is
     * dropped.
     */
    private final BroadcastReceiver directionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int errorCode = intent.getIntExtra("broadcast_error_key", -1);

            if (errorCode == 0) {
                DirectionsResponse response = intent.getParcelableExtra("broadcast_object_key");

                if (null != response) {
                    if (null != driver && driver.isOnJob(response.getJobId()) && (getCurrentJob().isAccepted() || getCurrentJob().isWaitingForPassenger())) {
                        // Without a map the response stays pending until onMapReady calls
                        // showDirections.
                        directionsResponse = response;

                        showDirections();
                    }
                }
            }
        }
    };

    /**
     * Runs once the map is available; showDirections afterwards draws any route response that
     * arrived before the map existed.
     */
    private OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap _map) {
            // Stored first because setupMap and every helper it calls read the field rather than
            // the argument.
            map = _map;
            setupMap();
            showDirections();
        }
    };

    /**
     * A fresh create starts in NO_TRACKING with the heatmap off; a restored create reads the saved
     * flags, and a bundle without a tracking key falls back to TRACKING.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackingMode tm = TrackingMode.NO_TRACKING;
        if (null != savedInstanceState) {
            isHeatmapEnabled = savedInstanceState.getBoolean(KEY_HEATMAP_ACTIVATED, false);
            heatmapRefreshIntervalSeconds = savedInstanceState.getInt(KEY_HEATMAP_REFRESH_INTERVAL_SECONDS, 600);
            wasHeatmapForcedDisabled = savedInstanceState.getBoolean(KEY_HEATMAP_FORCED_DISABLED, false);
            // The saved ordinal indexes TrackingMode.values(), for example ordinal 0 restores the
            // first declared mode.
            tm = TrackingMode.values()[savedInstanceState.getInt(KEY_TRACKING_MODE, TrackingMode.TRACKING.ordinal())];
        }
        app = (HailoDriverApplication)getActivity().getApplication();
        // The map arrives later through mapReadyCallback, possibly after onResume has already run,
        // which is why setupMap attaches the location source itself in that case.
        getMapAsync(mapReadyCallback);
        updateMapLocationListener = new HailoLocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (null != mapLocationListener) {
                    mapLocationListener.onLocationChanged(location);
                }
            }
        };
        // The map calls activate when this source is set and the my-location layer is on; keeping
        // the listener lets updateMapLocationListener push fixes into the blue dot.
        mapLocationSource = new LocationSource() {
            @Override
            public void activate(final OnLocationChangedListener listener) {
                mapLocationListener = listener;
            }

            @Override
            public void deactivate() {
                mapLocationListener = null;
            }
        };

        // Only a create without saved state asks for the initial zoom onto the driver, so rotating
        // the screen keeps the current camera.
        zoomToDriverLocation = savedInstanceState == null;
        directions = new Directions();
        localBroadcastManager = app.getLocalBroadcastManager();
        cache = app.getCache();
        driver = cache.getDriver();
        prefs = app.getPreferences();
        // mapMover is built before mapTrackingManager because the tracking manager is given it to
        // move the camera.
        mapMover = new MapMover(this);
        mapTrackingManager = new MapTrackingManager(app, mapMover, tm);

        // The message content is ignored; any message simply triggers one heatmap request.
        refreshHeatmapHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                refreshHeatmap();
            }
        };
    }

    /**
     * Wraps the parent's map view in a FrameLayout and inflates the buttons layout into it, so the
     * buttons draw over the map. The receivers registered here are unregistered in onDestroyView,
     * tying them to the view's lifetime.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = super.onCreateView(inflater, container, savedInstanceState);
        // Inflate given mapView
        FrameLayout view = new FrameLayout(getActivity());
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.addView(mapView);

        inflater.inflate(R.layout.fragment_home_map_buttons, view);
        mapButtonsGroup = view.findViewById(R.id.map_buttons);
        groupMapButtons = view.findViewById(R.id.map_buttons);
        zoomButtons = view.findViewById(R.id.zoom_buttons);
        myLocationButton = (ImageView)view.findViewById(R.id.image_view_my_location);
        mapTrackingManager.setMyLocationButton(myLocationButton);
        viewShowPickupOrDestMapButton = (ImageView)view.findViewById(R.id.image_view_pickup_or_destination);
        startNavigationButton = view.findViewById(R.id.image_view_navigation);
        viewShowHeatmapButton = view.findViewById(R.id.image_view_heatmap);
        searchDestinationButton = view.findViewById(R.id.image_view_search_destination);
        // Only the job check is applied at this point; updateMapButtons later applies the full
        // areHeatmapsAllowed rule once the map is ready.
        viewShowHeatmapButton.setVisibility(getCurrentJob() == null ? View.VISIBLE : View.GONE);
        localBroadcastManager.registerReceiver(heatmapReceiver, new IntentFilter(BroadcastActions.HEATMAP_POINTS));
        localBroadcastManager.registerReceiver(directionsReceiver, new IntentFilter(BroadcastActions.PICKUP_ROUTES));
        return view;
    }

    /**
     * Unregisters both receivers registered in onCreateView before the view goes away.
     */
    @Override
    public void onDestroyView() {
        localBroadcastManager.unregisterReceiver(heatmapReceiver);
        localBroadcastManager.unregisterReceiver(directionsReceiver);
        super.onDestroyView();
    }

    /**
     * Pauses tracking and detaches mapMover from camera changes; map is still null here if it
     * never became ready.
     */
    @Override
    public void onDestroy() {
        mapTrackingManager.pause();
        if (null != map) {
            map.setOnCameraChangeListener(null);
        }
        super.onDestroy();
    }

    /**
     * Re-syncs the traffic layer with the driver's setting on every start, touching the map only
     * when the two differ.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (null != map) {
            // refresh traffic enable setting;
            if (map.isTrafficEnabled() != isShowTrafficEnabled()) {
                map.setTrafficEnabled(isShowTrafficEnabled());
            }
        }
    }

    /**
     * Starts location updates and, once a map exists, attaches the location source and camera
     * listener and redraws the destination pin for the current job state, which may also request
     * directions.
     */
    @Override
    public void onResume() {
        super.onResume();
        LocationUtils.requestLocationUpdatesWithDefaultParams(getActivity().getApplicationContext(), updateMapLocationListener);
        if (map != null) {
            map.setLocationSource(mapLocationSource);
            map.setOnCameraChangeListener(mapMover);
            setDestinationOverlay(getCurrentJob());
        }
        refreshUi();
        mapTrackingManager.resume();
    }

    /**
     * Does nothing before the map is ready; setupMap calls it again once it is.
     */
    @Override
    public void refreshUi() {
        if (null != map) {
            if (zoomToDriverLocation) {
                zoomToInclude(true, false, false);
            }
            updateMapButtons();
        }
    }

    /**
     * Mirrors onResume: stops location updates, pauses tracking and detaches the map's location
     * source and camera listener.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocationUtils.removeUpdates(app, updateMapLocationListener);
        mapTrackingManager.pause();
        if (null != map) {
            map.setLocationSource(null);
            map.setOnCameraChangeListener(null);
        }
    }

    /**
     * Saves the heatmap flags, the last refresh interval and the tracking mode ordinal for
     * onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_HEATMAP_ACTIVATED, isHeatmapEnabled);
        outState.putInt(KEY_HEATMAP_REFRESH_INTERVAL_SECONDS, heatmapRefreshIntervalSeconds);
        outState.putInt(KEY_TRACKING_MODE, mapTrackingManager.getTrackingMode().ordinal());
        outState.putBoolean(KEY_HEATMAP_FORCED_DISABLED, wasHeatmapForcedDisabled);
    }

    /**
     * Allowed only with no current job, a known driver with a verified profile, and migration
     * either not possible or already done. For example, canMigrate false allows it; canMigrate
     * true with migrated false blocks it.
     */
    private boolean areHeatmapsAllowed() {
        return null == getCurrentJob() && null != driver && driver.isDriverProfileVerified()
                && ((driver.isCanMigrate(app) && driver.isMigrated(app)) || !driver.isCanMigrate(app));
    }

    private boolean isShowTrafficEnabled() {
        return driver != null && driver.isShowTrafficEnabled();
    }

    private boolean isShowMapZoomControls() {
        return driver != null && driver.isShowMapZoomControls();
    }

    /**
     * Syncs every overlay button with the driver settings, the heatmap rule, the current job state
     * and the tracking mode; called after each job or tracking change.
     */
    private void updateMapButtons() {
        zoomButtons.setVisibility(isShowMapZoomControls() ? View.VISIBLE : View.GONE);

        viewShowHeatmapButton.setVisibility(areHeatmapsAllowed() ? View.VISIBLE : View.GONE);

        if (!areHeatmapsAllowed()) {
            // The flag is ORed so repeated calls while disallowed keep it set even after
            // isHeatmapEnabled is already false. Example: heatmap on, a job is accepted, the flag
            // turns true and the heatmap stops; once no job remains, the else branch toggles it
            // back on.
            wasHeatmapForcedDisabled = wasHeatmapForcedDisabled || isHeatmapEnabled;
            isHeatmapEnabled = false;
            stopHeatmap();
        } else if (wasHeatmapForcedDisabled) {
            // Re-enable heatmap as it was disabled prior to job.
            toggleHeatmapState();
        }

        final HailoJob job = getCurrentJob();
        if (null != job) {

            // The show-pickup-or-destination button is wanted when the job is accepted, or when it
            // has a destination and the driver is waiting or the job is running; it stays hidden
            // while the route preview setting is on.
            final boolean showViewMapButton = (job.isAccepted() || (job.hasDestination() && (job.isWaitingForPassenger() || job
                .isRunning())));
            viewShowPickupOrDestMapButton.setImageResource(job.isAccepted() ? R.drawable.map_button_passenger_selector
                    : R.drawable.map_button_destination_selector);
            viewShowPickupOrDestMapButton.setVisibility((showViewMapButton && !driver.isShowRoutePreview()) ? View.VISIBLE
                    : View.GONE);
            // INVISIBLE rather than GONE keeps the button's space in the layout while waiting for
            // the passenger.
            startNavigationButton.setVisibility(!job.isWaitingForPassenger() ? View.VISIBLE : View.INVISIBLE);
            searchDestinationButton.setVisibility(
                    job.isWaitingForPassenger() && job.isConvertToFixedFareAllowed() ? View.VISIBLE : View.GONE);
        } else {
            viewShowPickupOrDestMapButton.setVisibility(View.GONE);
            startNavigationButton.setVisibility(View.INVISIBLE);
            searchDestinationButton.setVisibility(View.GONE);
        }
        // The custom my-location button fades in when tracking is off and fades out while
        // tracking; any other mode leaves it as it is.
        if (mapTrackingManager.getTrackingMode() == TrackingMode.NO_TRACKING
            && myLocationButton.getVisibility() == View.INVISIBLE) {
            ViewUtils.fadeVisibleInvisibleAnimation(app, myLocationButton, true);
        } else if (mapTrackingManager.getTrackingMode() == TrackingMode.TRACKING && myLocationButton.getVisibility() == View.VISIBLE) {
            ViewUtils.fadeVisibleInvisibleAnimation(app, myLocationButton, false);
        }
    }

    /**
     * Called from onMapReady; configures the map, installs button listeners and runs the first
     * refreshUi.
     */
    private void setupMap() {
        mapTrackingManager.setMap(map);

        // The blue location dot is fed by mapLocationSource, attached while resumed (here too when
        // the map comes after onResume).
        map.setMyLocationEnabled(true);
        if (isResumed()) {
            map.setLocationSource(mapLocationSource);
            map.setOnCameraChangeListener(mapMover);
        }
        map.setIndoorEnabled(false);
        map.setTrafficEnabled(isShowTrafficEnabled());
        // the custom my location button is used instead of google's
        map.getUiSettings().setMyLocationButtonEnabled(false);
        // Hides the built-in map toolbar, since navigation is started through this fragment's own
        // button.
        map.getUiSettings().setMapToolbarEnabled(false);
        setListeners();
        refreshUi();
    }

    /**
     * Without a callback, top and bottom overlaps count as 0 in setMapPaddings.
     */
    public void setOverlapCallback(HailoMapFragmentOverlapCallback overlapCallback) {
        this.overlapCallback = overlapCallback;
    }

    /**
     * Installed only after the map exists, so click handlers can use map directly without a null
     * check.
     */
    private void setListeners() {
        getView().findViewById(R.id.image_view_zoom_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // moveCamera jumps without animation, one zoom level per click.
                map.moveCamera(CameraUpdateFactory.zoomIn());
            }
        });

        View zoomOutButton = getView().findViewById(R.id.image_view_zoom_out);
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                map.moveCamera(CameraUpdateFactory.zoomOut());
            }
        });

        // Info windows are hidden before the tracking mode advances, and updateMapButtons then
        // fades the button to match the new mode.
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInfoWindows();
                changeMapMode();
                updateMapButtons();
            }
        });

        viewShowPickupOrDestMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final HailoJob job = getCurrentJob();
                if (null == job) {
                    return;
                }

                // Tracking is reset before the camera is moved here. An accepted job frames the
                // pickup with no info window; a running or waiting job frames the destination.
                mapTrackingManager.reset();

                if (job.isAccepted()) {
                    showPickup(false);
                } else if (job.isRunning() || job.isWaitingForPassenger()) {
                    showDestination();
                }
            }
        });

        startNavigationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final HailoJob job = getCurrentJob();
                if (null == job) {
                    return;
                }

                // An accepted job navigates to the pickup; a job waiting for the passenger or
                // running navigates to the destination; other states do nothing.
                if (job.isAccepted()) {
                    final HailoGeocodeAddress pickupAddress = job.getPickupAddress();
                    if (null != pickupAddress && pickupAddress.hasAddress()) {
                        startNavigation(pickupAddress.getLatitude(), pickupAddress.getLongitude());
                    } else {
                        // Double.MIN_VALUE marks a missing address and makes the chosen app open
                        // navigation without a destination.
                        startNavigation(Double.MIN_VALUE, Double.MIN_VALUE);
                    }
                } else if (job.isWaitingForPassenger() || job.isRunning()) {
                    final HailoGeocodeAddress destinationAddress = job.getDestinationAddress();
                    if (null != destinationAddress && destinationAddress.hasAddress()) {
                        startNavigation(destinationAddress.getLatitude(), destinationAddress.getLongitude());
                    } else {
                        startNavigation(Double.MIN_VALUE, Double.MIN_VALUE);
                    }
                }

            }
        });

        viewShowHeatmapButton.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {
                toggleHeatmapState();
            }
        });

        searchDestinationButton.setOnClickListener(new View.OnClickListener() {

            @Override

            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SearchDestinationActivity.class));
            }
        });

    }

    /**
     * Clears the forced-disabled flag first so an automatic re-enable happens only once. The
     * branch is chosen on the old value of isHeatmapEnabled, and the flag is flipped last;
     * switching on calls refreshHeatmap, which starts the polling loop.
     */
    private void toggleHeatmapState() {
        wasHeatmapForcedDisabled = false;
        if (isHeatmapEnabled) {
            MixPanelUtils.sendEvent(app, "Heatmaps Turned Off", null);
            Toast.makeText(app, R.string.demand_forecast_is_off, Toast.LENGTH_SHORT).show();
            viewShowHeatmapButton.setBackgroundResource(R.drawable.heatmap_button_inactive_selector);
            stopHeatmap();
        } else {
            MixPanelUtils.sendEvent(app, "Heatmaps Turned On", null);
            Toast.makeText(app, R.string.demand_forecast_is_on, Toast.LENGTH_SHORT).show();
            viewShowHeatmapButton.setBackgroundResource(R.drawable.heatmap_button_active_selector);
            refreshHeatmap();
        }
        isHeatmapEnabled = !isHeatmapEnabled;
    }

    /**
     * Opens Google Maps driving navigation with an empty query; pinning the package makes
     * startActivity throw when Google Maps is missing, and startGoogleNavigation catches that.
     */
    private void startGoogleNavigationNoDestination() throws Exception {
        // Create a Uri from an intent string. Use the result to create an Intent.
        Uri gmmIntentUri = Uri.parse("google.navigation:q=&mode=d");

        // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Make the Intent explicit by setting the Google Maps package
        mapIntent.setPackage("com.google.android.apps.maps");
        startActivity(mapIntent);
    }


    /**
     * Locale.US keeps a decimal point in the coordinates; for example 51.5 and -0.12 give
     * "google.navigation:q=51.500000,-0.120000&mode=d".
     */
    private void startGoogleNavigationWithDestination(double latitude, double longitude) throws Exception {
        // Create a Uri from an intent string. Use the result to create an Intent.
        Uri gmmIntentUri = Uri.parse(String.format(Locale.US, "google.navigation:q=%f,%f&mode=d", latitude, longitude));

        // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Make the Intent explicit by setting the Google Maps package
        mapIntent.setPackage("com.google.android.apps.maps");
        startActivity(mapIntent);
    }


    /**
     * NB. if latitude equals Double.MIN_VALUE then ignores longitude also.
     */
    
    public void startNavigation(double latitude, double longitude) {
        // Tries the driver's preferred app first and the other only if the first returns false.
        // Example: Waze preferred and absent, Waze logs silently, Google Maps is tried, and only a
        // Google Maps failure shows the dialog.
        if (driver.isUseWazeNavigation()) {
            // If Waze cannot be started, fall back to Google Maps
            if (!startWazeNavigation(latitude, longitude)) {
                startGoogleNavigation(latitude, longitude);
            }
        } else {
            if (!startGoogleNavigation(latitude, longitude)) {
                startWazeNavigation(latitude, longitude);
            }
        }
    }

    /**
     * Returns true once the intent is started and false when startActivity throws; the error
     * dialog is shown here only when Waze is the fallback app.
     */
    private boolean startWazeNavigation(double latitude, double longitude) {
        try {
            String link = "q=";
            if (latitude == Double.MIN_VALUE || longitude == Double.MIN_VALUE) {
                // don't add any coordinates to link
            } else {
                link += (latitude + "," + longitude);
            }

            String url = "waze://?" + link;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start Waze Navigation");
            // Display message only if Waze is the fallback
            if (!driver.isUseWazeNavigation()) {
                DialogUtils.showOkDialog(app, getChildFragmentManager(), R.string.sorry,
                    R.string.failed_to_start_navigation, null, null, true);
            }

            return false;
        }
        return true;
    }


    /**
     * Returns true once the intent is started and false on any exception; the error dialog is
     * shown here only when Google Maps is the fallback, that is when Waze is preferred.
     */
    private boolean startGoogleNavigation(double latitude, double longitude) {
        try {
            if (latitude == Double.MIN_VALUE || longitude == Double.MIN_VALUE) {
                startGoogleNavigationNoDestination();
            } else {
                startGoogleNavigationWithDestination(latitude, longitude);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to start Google Navigation");
            
            // Display message only if Google Maps is the fallback
            if (driver.isUseWazeNavigation()) {
                DialogUtils.showOkDialog(app, getChildFragmentManager(), R.string.sorry,
                    R.string.failed_to_start_navigation, null, null, true);
            }
            
            return false;
        }
        return true;
    }

    /**
     * Hide any currently visible info windows for pickup or destination markers
     */
    private void hideInfoWindows() {
        if (null != pickupMarker) {
            pickupMarker.hideInfoWindow();
        }

        if (null != destinationMarker) {
            destinationMarker.hideInfoWindow();
        }
    }

    /**
     * Frames only the pickup. The pin is created when missing, or passed again through
     * setPickupOverlay when an info window is wanted but not shown, so it gets its title and
     * snippet before showInfoWindow.
     */
    private void showPickup(boolean showInfo) {
        zoomToInclude(false, true, false);

        if ((pickupMarker == null) || (showInfo && !pickupMarker.isInfoWindowShown())) {
            HailoJob currentJob = getCurrentJob();
            if (null != currentJob) {
                setPickupOverlay(currentJob.getPickupAddress(), showInfo);
            }
        }

        if (null != pickupMarker && showInfo) {
            pickupMarker.showInfoWindow();
        }
    }

    /**
     * Unlike showPickup, this always opens the destination info window once the pin exists.
     */
    private void showDestination() {
        zoomToInclude(false, false, true);

        if (destinationMarker == null) {
            HailoJob currentJob = getCurrentJob();
            if (null != currentJob) {
                setDestinationOverlay(currentJob.getDestinationAddress());
            }
        }

        if (destinationMarker != null) {
            destinationMarker.showInfoWindow();
        }
    }

    private void changeMapMode() {
        mapTrackingManager.next();
    }

    /**
     * Requests heatmap points for the city's short name; the result comes back through
     * heatmapReceiver.
     */
    private void refreshHeatmap() {
        TransactionManagerService.scheduleNonBlockingTask(new HeatmapPointsTask(app, I18nManager.getCity().getCityNameShort()),
            app, true);
    }

    /**
     * Null both when the driver is unknown and when the driver has no job.
     */
    private HailoJob getCurrentJob() {
        return driver == null ? null : driver.getCurrentJob();
    }

    /* Callbacks for shift and job state changes */

    public void onShift() {
        mapTrackingManager.startTracking();
    }
    
    public void offShift() {
        mapTrackingManager.reset();
    }

    /**
     * Removes routes and both job pins and refreshes the buttons, which also lets a heatmap
     * switched off for the job come back on.
     */
    public void onNoJob() {
        clearRoutes();
        removePickupOverlay();
        removeDestinationOverlay();
        updateMapButtons();
    }

    /**
     * The pickup pin is drawn for the "driver-accept" and "driver-arrived" states and the
     * destination for "driver-arrived", "driver-pob" and "driver-clear"; the camera then frames
     * the driver together with whichever pins apply.
     */
    public void onJobStarted() {
        HailoJob job = getCurrentJob();
        boolean showPickup = job != null
                && ("driver-accept".equals(job.getState()) || "driver-arrived".equals(job.getState()));
        if (showPickup) {
            setPickupOverlay(getCurrentJob().getPickupAddress(), false);
        }

        setDestinationOverlay(job);
        updateMapButtons();

        boolean showDest = job != null
                && ("driver-arrived".equals(job.getState())
                        || "driver-pob".equals(job.getState()) || "driver-clear"
                        .equals(job.getState()));
        zoomToInclude(/*myLocation=*/true, showPickup, showDest);
    }

    /**
     * Old routes are cleared first. With a destination, both pins are framed together; without
     * one, the camera frames the pickup and opens its info window.
     */
    public void onDriverArrived() {
        clearRoutes();
        HailoJob job = getCurrentJob();
        if (job != null && job.hasDestination()) {
            setDestinationOverlay(job.getDestinationAddress());

            // display both pickup and destination if available on job
            zoomToInclude(false, true, true);
        } else {
            // focus to pickup if only pickup is available .
            showPickup(true);
        }

        updateMapButtons();
        mapTrackingManager.startTracking();
    }

    /**
     * Removes the pickup pin, refreshes the buttons and resumes tracking; the destination pin and
     * routes stay.
     */
    public void onJobStatePob() {
        removePickupOverlay();
        updateMapButtons();
        mapTrackingManager.startTracking();
    }

    /**
     * Clears the routes and resumes tracking but leaves the pins in place.
     */
    public void onJobScrub() {
        clearRoutes();
        updateMapButtons();
        mapTrackingManager.startTracking();
    }

    /**
     * Set map paddings based on overlapping views.
     */

    public void setMapPaddings() {
        // Padding from overlapping fragments only, with no room for the right-hand buttons or a
        // marker.
        setMapPaddings(false, 0, 0);
    }

    /**
     * Left = markerX, top = overlap top + markerY, right = button room + markerX, bottom = overlap
     * bottom. Example: top overlap 120, markerY 40, markerX 20, buttons group width 200,
     * my-location button left 130 give padding (20, 160, 90, bottom).
     */
    private void setMapPaddings(boolean updateRight, int markerY, int markerX) {
        if (null != map) {
            // for top and bottom padding calculate by using overlap callback
            final int marginTop = null != overlapCallback ? overlapCallback.getTopFragmentOverlapSize() : 0;
            final int marginBottom = null != overlapCallback ? overlapCallback.getBottomFragmentOverlapSize() : 0;
            map.setPadding(markerX, marginTop + markerY, (updateRight ? (mapButtonsGroup.getWidth() - myLocationButton
                    .getLeft()) : 0) + markerX, marginBottom);
        }
    }

    /**
     * Add padding to override a marker.
     * 
     * @param includeButtons whether to leave room for the map buttons on the right.
     * @param markerResource if this is < 0, use the standard padding.
     */

    private void setMapPaddingsWithMarker(boolean includeButtons, int markerResource) {
        // A negative resource uses the fixed paddings; otherwise the marker's full height goes on
        // top and half its width on each side, for example a 30 by 48 marker gives markerX 15 and
        // markerY 48.
        int markerY;
        int markerX;
        if (markerResource < 0) {
            markerY = GoogleMapUtils.getFixedMapPaddingTop(app);
            // Leave small border at left/right.
            markerX = GoogleMapUtils.getFixedMapPaddingLeftRight(app);
        } else {
            int[] dim = BitmapUtils.getBitmapSizeInDp(app, markerResource);
            markerY = dim[1];
            markerX = dim[0] / 2;
        }
        setMapPaddings(includeButtons, markerY, markerX);
    }

    /**
     * Remove all padding, used when clearing an overridden padding.
     */

    public void clearMapPaddings() {
        // Resets every side to 0, undoing any padding applied for a camera move.
        if (null != map) {
            map.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Shows the pickup marker of a job offer on the map and moves the camera to it.
     */
    public void showPickupMarker(HmsMessage jobOffer) {
        // The padding leaves room for the pin while the camera is placed, and the map buttons are
        // hidden until clearPickupMarker shows them again.
        final int markerResource = jobOffer.isHailoForBusiness() ? R.drawable.ic_pin_business : R.drawable.ic_pin_map;
        setMapPaddingsWithMarker(false, markerResource);
        groupMapButtons.setVisibility(View.INVISIBLE);
        mapTrackingManager.reset();
        if (null != map) {
            final BitmapDescriptor pickup = BitmapDescriptorFactory.fromResource(markerResource);
            LatLng pickupLocation = new LatLng(jobOffer.getPickupLatitude(), jobOffer.getPickupLongitude());
            final MarkerOptions options = new MarkerOptions().position(pickupLocation).icon(pickup);
            jobOfferPickupMarker = map.addMarker(options);
            // Centres the offer's pickup at zoom 15 through mapMover.
            mapMover.moveCamera(map, CameraPosition.fromLatLngZoom(pickupLocation, 15.0f));
        }
        SystemEventUtils.sendDebugJobEvent(app, jobOffer.getOrderId(), "jobofferUIPosted");
        // Padding is cleared once the camera move has been issued, so later moves start from none.
        clearMapPaddings();
    }

    /**
     * Remove the pickup marker permanently
     */
    public void clearPickupMarker(HmsMessage jobOffer) {
        // Tracking restarts only with no current job; during a job the camera is left where it is.
        if (null == this.getCurrentJob()) {
            // Not on a job, so go back to tracking the driver
            mapTrackingManager.startTracking();
        }
        groupMapButtons.setVisibility(View.VISIBLE);
        if (null != jobOfferPickupMarker) {
            jobOfferPickupMarker.remove();
        }
        SystemEventUtils.sendDebugJobEvent(app, jobOffer.getOrderId(), "jobofferUICleared");
    }

    /**
     * Zooms the map to fill all point available.
     */

    private void zoomToInclude(boolean myLocation, boolean pickup, boolean destination) {
        // Padding is applied before framing and cleared after it; since the framing may run later,
        // zoomToIncludeEverything applies its own padding inside the deferred runnable.
        setMapPaddingsWithMarker(/* includeButtons= */true, -1);
        LatLng pickupLocation = null;
        LatLng destinationLocation = null;
        List<LatLng> points = new ArrayList<LatLng>(3);
        // The last known location may be null, in which case asking for myLocation adds no point.
        Location location = app.getHailoLocationClient().getLastLocation();
        if (myLocation && location != null) {
            points.add(LocationUtils.locationToLatLng(location));
        }

        HailoJob job = getCurrentJob();
        if (job != null) {
            HailoGeocodeAddress pickupAddr = job.getPickupAddress();
            pickupLocation = (pickupAddr == null) ? null : pickupAddr.getLocation();
            if (pickup && pickupLocation != null) {
                points.add(pickupLocation);
            }
            HailoGeocodeAddress destAddr = job.getDestinationAddress();
            if (destAddr != null) {
                destinationLocation = destAddr.getLocation();
            }
            if (destination && destinationLocation != null) {
                points.add(destinationLocation);
            }
        }
        // Zero points leave the camera alone, one point centres it at zoom 15, and two or more are
        // framed by their bounds.
        zoomToIncludeEverything(points);

        // Ignore driver location in future movements.
        zoomToDriverLocation = false;
        clearMapPaddings();
    }

    /**
     * Logs and draws nothing when the map or a usable pickup location is missing.
     */
    private void setPickupOverlay(HailoGeocodeAddress pickupAddress, boolean showInfo) {
        if (map == null) {
            Log.e(TAG, "Pickup location cannot be set as Google Map object is null");
        } else if (null != pickupAddress && pickupAddress.hasLocation()) {
            LatLng position = pickupAddress.getLocation();
            final BitmapDescriptor pickup = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_pickup);
            // An existing pin is kept where it is; only a missing one is created at the address.
            pickupMarker = pickupMarker == null ? createOverlay(pickupMarker, position, pickup) : pickupMarker;

            String pickupAddressString = pickupAddress.getFormattedAddress();
            // Title and snippet are set only when an info window is wanted and the formatted
            // address is not empty.
            if (showInfo && !TextUtils.isEmpty(pickupAddressString)) {
                pickupMarker.setSnippet(pickupAddressString);
                pickupMarker.setTitle(getString(R.string.pickup));
            }
        } else {
            Log.e(TAG, "Pickup location should not be null");
        }
    }

    private void removePickupOverlay() {
        pickupMarker = removeOverlay(pickupMarker);
    }

    /**
     * Draws the destination only in the "driver-arrived", "driver-pob" and "driver-clear" states
     * and only for an address that has one.
     */
    private void setDestinationOverlay(HailoJob job) {
        final boolean showDestination = job != null
                && ("driver-arrived".equals(job.getState())
                        || "driver-pob".equals(job.getState()) || "driver-clear"
                        .equals(job.getState()));
        if (showDestination) {
            final HailoGeocodeAddress destAddress = job.getDestinationAddress();
            if (null != destAddress && destAddress.hasAddress()) {
                setDestinationOverlay(destAddress);

                // Directions are requested only while no route is drawn, using the last known
                // location as the start.
                if (directions.isEmpty()) {
                    // Request directions from the last known location to the destination
                    job.getDirections(app, app.getHailoLocationClient().getLastLocation(), destAddress);
                }
            }
        }
    }

    /**
     * Moves and shows an existing destination pin or creates one; logs when the map or location is
     * missing.
     */
    private void setDestinationOverlay(HailoGeocodeAddress destinationAddress) {
        if (map == null) {
            Log.e(TAG, "Destination location cannot be set as Google Map object is null");
        } else if (destinationAddress != null && destinationAddress.hasLocation()) {
            LatLng position = destinationAddress.getLocation();
            final BitmapDescriptor destination = BitmapDescriptorFactory.fromResource(R.drawable.map_pin_destination);
            destinationMarker = createOverlay(destinationMarker, position, destination);
        } else {
            Log.e(TAG, "Destination location should not be null");
        }
    }

    private void removeDestinationOverlay() {
        destinationMarker = removeOverlay(destinationMarker);
    }

    /**
     * Reuses a marker by moving it and making it visible; a new one is added only when none is
     * given. The map must be non-null, which callers check.
     */
    private Marker createOverlay(Marker overlay, LatLng latLng, BitmapDescriptor bitmapDescriptor) {
        if (null == overlay) {
            final MarkerOptions options = new MarkerOptions().position(latLng).icon(bitmapDescriptor);
            overlay = map.addMarker(options);
        } else {
            overlay.setPosition(latLng);
            overlay.setVisible(true);
        }
        return overlay;
    }

    /**
     * Always returns null so callers can remove a pin and clear their field in one assignment.
     */
    private Marker removeOverlay(Marker overlay) {
        if (null != overlay) {
            overlay.remove();
        }
        return null;
    }

    /**
     * Returns null for null or fewer than two points, leaving the single-point case to the caller.
     */
    private static LatLngBounds getBounds(List<LatLng> points) {
        LatLngBounds bounds = null;
        if (null != points && points.size() > 1) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng point : points) {
                builder.include(point);
            }
            bounds = builder.build();
        }
        return bounds;
    }

    /**
     * Bounds are framed with 0 extra padding since map padding is set around the animation; the
     * padding is cleared right after animateCamera is issued.
     */
    private void zoomToIncludeEverything(final List<LatLng> points) {
        animateMapWhenReady(new Runnable() {
            @Override
            public void run() {
                if (null == map) {
                    return;
                }
                LatLngBounds bounds = getBounds(points);
                setMapPaddingsWithMarker(true, -1);
                if (bounds != null) {
                    final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 0);
                    map.animateCamera(cameraUpdate);
                } else if (points != null && points.size() == 1) {
                    mapMover.animateCamera(map, CameraPosition.fromLatLngZoom(points.get(0), 15.0f));
                }
                clearMapPaddings();
            }
        });
    }

    /**
     * Runs at once when the map view already has a width; otherwise hands the runnable to a
     * deferred action on the map view, since newLatLngBounds needs a laid-out map.
     */
    private void animateMapWhenReady(final Runnable runnable) {
        if (mapView.getWidth() != 0) {
            runnable.run();
        } else {
            com.renmelia.utils.ViewUtils.Action.create(mapView).action(runnable).deferred().execute();
        }
    }

    // //////
    // Heatmap section
    // //////

    private List<Polygon> heatmapPoly = new LinkedList<Polygon>();

    /**
     * Removes every drawn heatmap square from the map and forgets them.
     */
    private void clearHeatmap() {
        if (!heatmapPoly.isEmpty()) {
            for (Polygon poly : heatmapPoly) {
                poly.remove();
            }
            heatmapPoly.clear();
        }
    }

    /**
     * Clears the squares and cancels any pending refresh, so no new request starts until the
     * heatmap is switched on again.
     */
    private void stopHeatmap() {
        clearHeatmap();
        refreshHeatmapHandler.removeMessages(0);
    }

    /**
     * Each point becomes a square 0.01 degrees on a side, replacing the whole previous heatmap.
     */
    private void displayHeatmap(HeatmapPointsResponse heatmapResponse) {
        clearHeatmap();
        PolygonOptions polyOptions = null;
        for (HeatmapPointsResponse.HeatmapPoint heatPoint : heatmapResponse.getPoints()) {
            polyOptions = new PolygonOptions();
            // Positive latitudes extend north and others extend south, both extending east.
            // Example: lat 51.50, lon -0.12 gives corners (51.50, -0.12), (51.51, -0.12), (51.51,
            // -0.11), (51.50, -0.11).
            if (heatPoint.lat > 0.0) {
                polyOptions.add(new LatLng(heatPoint.lat, heatPoint.lon),
                    new LatLng(heatPoint.lat + 0.01, heatPoint.lon),
                    new LatLng(heatPoint.lat + 0.01, heatPoint.lon + 0.01), new LatLng(heatPoint.lat, heatPoint.lon + 0.01));
            } else {
                polyOptions.add(new LatLng(heatPoint.lat, heatPoint.lon),
                    new LatLng(heatPoint.lat - 0.01, heatPoint.lon),
                    new LatLng(heatPoint.lat - 0.01, heatPoint.lon + 0.01), new LatLng(heatPoint.lat, heatPoint.lon + 0.01));
            }
            // Weight sets transparency on a fixed red; for example weight 0.75 gives 0.75 / 1.5 *
            // 255 = 127.5, cast to alpha 127.
            polyOptions.fillColor(Color.argb((int)(heatPoint.weight / 1.5 * 255), 255, 51, 51));
            polyOptions.strokeWidth(0.0f);
            heatmapPoly.add(map.addPolygon(polyOptions));
        }
    }

    // //////
    // Directions
    // //////

    private class Directions {
        /**
         * Polylines currently on the map for the job route; remove takes them off the map and
         * empties the list.
         */
        private List<Polyline> polylines = new ArrayList<Polyline>();

        public void add(Polyline polyline) {
            polylines.add(polyline);
        }

        public void remove() {
            for (Polyline polyline : polylines) {
                polyline.remove();
            }
            polylines.clear();
        }

        public boolean isEmpty() {
            return polylines.isEmpty();
        }
    }

    /**
     * Draws a pending response only once the map exists, replacing any earlier routes, then frames
     * every route point and discards the response.
     */
    private void showDirections() {
        if (directionsResponse != null && map != null) {
            clearRoutes();
            List<LatLng> allPoints = new ArrayList<LatLng>();
            boolean active = true;
            for (List<String> routePoints : directionsResponse.getRoutes()) {
                List<LatLng> latLngs = GoogleMapUtils.getLatLngs(routePoints);
                allPoints.addAll(latLngs);
                // Only the first route is drawn as active; every later one is drawn inactive.
                directions.add(GoogleMapUtils.drawRoutes(app, map, latLngs, active));
                active = false;
            }

            zoomToIncludeEverything(allPoints);
            directionsResponse = null;
        }
    }

    /**
     * Removes every route polyline, which also lets setDestinationOverlay request directions
     * again.
     */
    private void clearRoutes() {
        directions.remove();
    }
}
