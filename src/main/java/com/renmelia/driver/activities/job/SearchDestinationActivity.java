/*
 * Lets the driver set the current job's destination. The driver types an address, picks one of the
 * geocoded matches, sees pickup and destination on the map with routes drawn, gets a fare quote
 * and then confirms it. Each background task replies through a local broadcast: address search,
 * quote and destination receivers are registered in onCreate, and the directions receiver is
 * registered again for every request in updateMap. The shared fields destination and fare carry
 * the driver's choice from the list tap through the quote to the confirm call. On a confirmed
 * destination the job is updated and the screen finishes.
 */
package com.renmelia.driver.activities.job;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.job.HailoJob;
import com.renmelia.driver.persistence.responses.DirectionsResponse;
import com.renmelia.driver.persistence.responses.JobQuoteResponse;
import com.renmelia.driver.services.aux_tasks.AddressResolverByName;
import com.renmelia.driver.services.blocking_tasks.GetDirectionsTask;
import com.renmelia.driver.services.blocking_tasks.JobDestinationTask;
import com.renmelia.driver.services.blocking_tasks.JobQuoteTask;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.driver.utils.GoogleMapUtils;
import com.renmelia.driver.utils.KeyboardUtils;
import com.renmelia.driver.utils.TextUtils;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.persistance.responses.GeocoderByAddressResponse;
import com.renmelia.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SearchDestinationActivity extends BaseActivitySecure {

    /**
     * Latest accepted geocoder results; list rows are built from it in the same order, so a row
     * position indexes straight into it.
     */
    private List<HailoGeocodeAddress> addresses;
    private ListView listView;
    /**
     * Address the driver tapped; null until the first tap, and checked by onBackPressed and
     * updateMap before use.
     */
    private HailoGeocodeAddress destination;
    private TextView noAddressesFoundText, destinationAddressText;
    private TextView jobFareText;
    /**
     * Fare from the last successful quote; it is the only value written to and restored from saved
     * state, under "extra_key_fare".
     */
    private double fare;
    private EditText searchDestinationEdit;
    /**
     * Null until onPrepareOptionsMenu runs, which is why setupUiForSearch checks it.
     */
    private MenuItem searchAgainButton;
    /**
     * Null until onMapReady, so updateMap skips drawing before then.
     */
    private GoogleMap map;
    private View buttonConfirmFare;
    private View addressLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_destination);
        setToolbarTitle(R.string.destination);

        if (savedInstanceState != null) {
            fare = savedInstanceState.getDouble("extra_key_fare");
        }

        jobFareText = (TextView) findViewById(R.id.jobFare);
        addressLayout = findViewById(R.id.addressLayout);
        noAddressesFoundText = (TextView) findViewById(R.id.no_addresses_found);
        listView = (ListView) findViewById(R.id.serachDestinationList);
        // The empty view shows whenever the list has no adapter or no rows, so clearing the
        // adapter is enough to show the message text.
        listView.setEmptyView(noAddressesFoundText);
        searchDestinationEdit = (EditText) findViewById(R.id.searchDestinationEdit);
        destinationAddressText = (TextView) findViewById(R.id.destinationAddressText);
        buttonConfirmFare = findViewById(R.id.buttonConfirmFare);
        // Confirm stays disabled until jobQuoteReceiver gets a fare, so a destination cannot be
        // sent without a quote.
        buttonConfirmFare.setEnabled(false);

        setListeners();
        setupUiForSearch();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(mapReadyCallback);

        // Directions are not registered here because updateMap registers that receiver under a
        // fresh action for each request.
        localBroadcastManager.registerReceiver(resolveAddressReceiver, new IntentFilter(BroadcastActions.ADDRESS_SEARCH));
        localBroadcastManager.registerReceiver(jobQuoteReceiver, new IntentFilter(BroadcastActions.JOB_QUOTE));
        localBroadcastManager.registerReceiver(jobDestinationReceiver, new IntentFilter(BroadcastActions.JOB_DESTINATION));
    }

    private void setListeners() {
        searchDestinationEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit, even one that clears the text, puts the screen back in search mode.
                setupUiForSearch();
                // Searches start at two characters. Each search stores a new stamp that the
                // resolver sends back; typing "ab" then "abc" makes two stamps, and only the reply
                // carrying the "abc" stamp matches requestTimeStamp.
                if (s.length() >= 2) {
                    requestTimeStamp = System.currentTimeMillis();
                    Log.i(TAG, "starting call for address " + s.toString() + " timestamp " + requestTimeStamp);
                    final AddressResolverByName name = new AddressResolverByName(app, BroadcastActions.ADDRESS_SEARCH, s.toString(), requestTimeStamp);
                    name.resolve();
                } else {
                    // A new stamp is taken even without a search, so a reply still on its way for
                    // longer text is dropped and cannot refill the cleared list.
                    requestTimeStamp = System.currentTimeMillis();
                    listView.setAdapter(null);
                    noAddressesFoundText.setText("");
                }

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SearchDestinationActivity.this.destination = addresses.get(position);
                // Disabled again until the quote for this new destination arrives, so the previous
                // fare cannot be confirmed for it.
                buttonConfirmFare.setEnabled(false);
                displayDestination();
                // jobQuoteReceiver removes this dialog whether the quote succeeds or fails.
                DialogUtils.showWorkingDialog(SearchDestinationActivity.this, R.string.loading_please_wait);
                new JobQuoteTask(app, BroadcastActions.JOB_QUOTE, getCurrentJob().getJobId(),
                        destination.getLatitude(), destination.getLongitude(), I18nManager.getCity().getCityNameShort()).execute();
            }
        });

        buttonConfirmFare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogUtils.showWorkingDialog(SearchDestinationActivity.this, R.string.loading_please_wait);
                // Sends the last quoted fare as a string together with the chosen address;
                // jobDestinationReceiver handles the reply.
                new JobDestinationTask(app, BroadcastActions.JOB_DESTINATION, getCurrentJob().getJobId(),
                        destination.getLatitude(),
                        destination.getLongitude(),
                        destination.getFormattedAddress(),
                        String.valueOf(fare),
                        I18nManager.getCity().getCityNameShort()
                ).execute();
            }
        });
    }

    /**
     * Search mode shows the input and hides the chosen address label and the search-again action;
     * displayDestination is its opposite.
     */
    private void setupUiForSearch() {
        addressLayout.setVisibility(View.VISIBLE);
        searchDestinationEdit.setVisibility(View.VISIBLE);
        destinationAddressText.setVisibility(View.GONE);
        if (searchAgainButton != null) {
            searchAgainButton.setVisible(false);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        searchAgainButton = menu.findItem(R.id.search_again_action);
        // The action is visible only in display mode, which is detected by the address label being
        // visible.
        searchAgainButton.setVisible(destinationAddressText.getVisibility() == View.VISIBLE);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Backing out of search mode after a destination was chosen returns to display mode
        // instead of leaving the screen.
        if (destination != null && searchDestinationEdit.getVisibility() == View.VISIBLE) {
            displayDestination();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_search_destination_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        if (item.getItemId() == R.id.search_again_action) {
            setupUiForSearch();
            searchDestinationEdit.requestFocus();
            KeyboardUtils.showKeyboard(SearchDestinationActivity.this, searchDestinationEdit);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Stamp of the newest search; starts at 0 and is compared with the stamp each address reply
     * carries.
     */
    private long requestTimeStamp;

    private BroadcastReceiver resolveAddressReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (BroadcastActions.ADDRESS_SEARCH.equals(action)) {
                // A missing error extra gives -1, which counts as failure.
                int errorCode = intent.getIntExtra("broadcast_error_key", -1);
                Log.i(TAG, "Received response with error code success=" + (errorCode == 0));
                if (errorCode == 0) {

                    long resultTimeStamp = intent.getLongExtra("com.renmelia.request_timestamp_key", -1);

                    // Ignore responses to outdated searches
                    if (resultTimeStamp != requestTimeStamp) {
                        Log.i(TAG, "Timestamp mistmatch, expected " + requestTimeStamp + " found " + resultTimeStamp);
                        return;
                    }

                    GeocoderByAddressResponse response = intent.getParcelableExtra("broadcast_object_key");

                    // With a null response or address list, the previous list and addresses stay
                    // as they were.
                    if (response != null && response.getAddresses() != null) {
                        Log.i(TAG, "Received valid response size " + response.getAddresses().size());
                        addresses = response.getAddresses();
                        String[] addressList = new String[addresses.size()];
                        for (int i = 0; i < addresses.size(); i++) {
                            addressList[i] = addresses.get(i).getFormattedAddress();
                        }

                        listView.setAdapter(new ArrayAdapter<String>(SearchDestinationActivity.this, R.layout.address_item, addressList));
                    }
                }
                // Set after every reply with the current stamp and after every error, but it is
                // only seen while the list is empty.
                noAddressesFoundText.setText(R.string.no_destination_found);
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putDouble("extra_key_fare", fare);

    }

    @Override
    protected void onDestroy() {

        localBroadcastManager.unregisterReceiver(resolveAddressReceiver);
        localBroadcastManager.unregisterReceiver(directionsReceiver);
        localBroadcastManager.unregisterReceiver(jobQuoteReceiver);
        localBroadcastManager.unregisterReceiver(jobDestinationReceiver);

        super.onDestroy();
    }

    /**
     * Switches to display mode: hides the search area and keyboard, shows the chosen address, and
     * redraws the map for it.
     */
    private void displayDestination() {
        addressLayout.setVisibility(View.GONE);
        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden using the search field's window token.
        inputMethodManager.hideSoftInputFromWindow(findViewById(R.id.searchDestinationEdit).getWindowToken(), 0);
        searchAgainButton.setVisible(true);
        searchDestinationEdit.setVisibility(View.GONE);
        destinationAddressText.setVisibility(View.VISIBLE);
        destinationAddressText.setText(destination.getFormattedAddress());
        updateMap();
    }

    private OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {

        @Override
        public void onMapReady(GoogleMap googleMap) {
            map = googleMap;
            map.setIndoorEnabled(false);
            map.setTrafficEnabled(false);
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setZoomGesturesEnabled(true);
            map.getUiSettings().setMapToolbarEnabled(false);

            // Starts centred on pickup; if a destination was chosen before the map loaded,
            // updateMap below refits the camera to both points.
            map.moveCamera(CameraUpdateFactory.newLatLng(getCurrentJob().getPickupAddress().getLocation()));

            updateMap();
        }
    };

    private void updateMap() {

        HailoGeocodeAddress pickup = getCurrentJob().getPickupAddress();
        // Needs a destination, a pickup and a loaded map; without any one of them nothing is drawn
        // or requested.
        if (destination != null && pickup != null && map != null) {

            // Clears the markers and route lines of any earlier destination before drawing the new
            // ones.
            map.clear();
            map.addMarker(new MarkerOptions().position(pickup.getLocation()).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_pickup)));
            map.addMarker(new MarkerOptions().position(destination.getLocation()).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin_destination)));

            List<LatLng> pointsList = new ArrayList<>(2);
            pointsList.add(pickup.getLocation());
            pointsList.add(destination.getLocation());
            // The first fit covers just the two markers; directionsReceiver fits again once route
            // points arrive.
            zoomToIncludeEverything(pointsList);

            // Each request gets an action of its own and the receiver listens to the latest one
            // alone, so directions for an earlier destination never reach it.
            final String directionsAction = UUID.randomUUID().toString();
            localBroadcastManager.unregisterReceiver(directionsReceiver);
            localBroadcastManager.registerReceiver(directionsReceiver, new IntentFilter(directionsAction));
            new GetDirectionsTask(
                    app,
                    directionsAction,
                    getCurrentJob().getJobId(),
                    pickup.getLatitude(),
                    pickup.getLongitude(),
                    destination.getLatitude(),
                    destination.getLongitude()
            ).execute();
        }
    }

    /**
     * Fits the camera around the given points, which must hold at least one point because
     * LatLngBounds.Builder.build fails on an empty builder. Map padding leaves room for fixed
     * overlays: with a fixed side padding of 16 and map_padding 8, left and right get 16 + 2*8 =
     * 32, the top gets fixed top + 8 and the bottom 0; the bounds update then adds map_padding
     * again inside that area.
     */
    private void zoomToIncludeEverything(List<LatLng> pointsList) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng latLng : pointsList) {
            builder.include(latLng);
        }
        final int mapPadding = (int) app.getResources().getDimension(R.dimen.map_padding);
        final int horizontalPadding = GoogleMapUtils.getFixedMapPaddingLeftRight(app) + (2 * mapPadding);
        final int verticalPadding = GoogleMapUtils.getFixedMapPaddingTop(app) + mapPadding;
        map.setPadding(horizontalPadding, verticalPadding, horizontalPadding, 0);
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), mapPadding));
    }

    private BroadcastReceiver directionsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing error extra gives -1, so nothing is drawn.
            int errorCode = intent.getIntExtra("broadcast_error_key", -1);

            if (errorCode == 0) {
                DirectionsResponse response = intent.getParcelableExtra("broadcast_object_key");
                if (response != null) {


                    // Collects the points of every route so the final zoom shows all routes, not
                    // only the active one.
                    List<LatLng> pointsList = new ArrayList<>();
                    // Only the first route is drawn as the active one
                    boolean active = true;
                    for (List<String> waypoints : response.getRoutes()) {

                        // Each route arrives as a list of strings that GoogleMapUtils turns into
                        // points.
                        List<LatLng> points = GoogleMapUtils.getLatLngs(waypoints);
                        pointsList.addAll(points);

                        GoogleMapUtils.drawRoutes(app, map, points, active);
                        active = false;
                    }

                    zoomToIncludeEverything(pointsList);
                }
            }
        }
    };

    private BroadcastReceiver jobQuoteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing error extra gives -1, which is handled as an error.
            int errorCode = intent.getIntExtra("broadcast_error_key", -1);
            JobQuoteResponse response = intent.getParcelableExtra("broadcast_object_key");

            // Removes the dialog shown by the list tap, on both outcomes.
            DialogUtils.removeWorkingDialog(SearchDestinationActivity.this);

            if (errorCode == 0 && response != null) {
                // Stores the fare for the confirm call and saved state, shows it with the city
                // currency symbol, and enables confirm.
                fare = response.getFare();
                jobFareText.setText(getString(R.string.currency_money, I18nManager.getCity().getCurrencySymbol(), TextUtils.formatAmount(response.getFare().doubleValue())));
                buttonConfirmFare.setEnabled(true);
            } else {
                // On failure confirm stays disabled, so the driver has to pick an address again to
                // get a new quote.
                DialogUtils.showOkDialog(
                        app,
                        getSupportFragmentManager(),
                        R.string.error,
                        ErrorCodes.getErrorDescriptionResource(errorCode),
                        null,
                        null,
                        true
                );
            }
        }
    };

    private BroadcastReceiver jobDestinationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing error extra gives -1, which is handled as an error.
            int errorCode = intent.getIntExtra("broadcast_error_key", -1);
            DialogUtils.removeWorkingDialog(SearchDestinationActivity.this);

            if (errorCode == 0) {
                // On success the job takes the quoted fare and chosen address, directions are
                // requested from the last known location, the job and driver are persisted, and
                // the screen closes.
                HailoJob job = getCurrentJob();
                job.setFixedFare(fare);
                job.setDestinationAddress(destination);
                job.getDirections(app,
                        app.getHailoLocationClient().getLastLocation(),
                        destination);
                job.scheduleDbUpdate(app);
                driver.save(app);
                finish();
            } else {
                // On failure the screen stays open with the same destination and fare, so confirm
                // can be pressed again.
                DialogUtils.showOkDialog(
                        app,
                        getSupportFragmentManager(),
                        R.string.error,
                        ErrorCodes.getErrorDescriptionResource(errorCode),
                        null,
                        null,
                        true
                );
            }
        }
    };


}
