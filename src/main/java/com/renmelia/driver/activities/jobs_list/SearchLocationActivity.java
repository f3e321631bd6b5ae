/*
 * Lets the driver pick a location, either from recent ones stored in the local database or from a
 * Places autocomplete search, and returns it to the caller. Recent locations load on a background
 * thread and are handed to the list on the UI thread; until then the adapter is null and list
 * clicks are ignored. Picking a recent location stores the current time as its timestamp. A search
 * result is inserted into the database before it is returned. Both paths end in
 * returnLocationAndFinish, which sends the chosen HailoLocation under extra_selected_place with
 * RESULT_OK.
 */
package com.renmelia.driver.activities.jobs_list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.model.LatLng;
import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.model.HailoLocation;
import com.renmelia.driver.persistence.LocationsDBHelper;
import com.renmelia.utils.Log;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class SearchLocationActivity extends BaseActivitySecure {

    /**
     * Assigned on the UI thread after the background load; stays null when the read fails or
     * returns no rows.
     */
    private RecentsAdapter listAdapter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_location);

        setupToolbar();
        displayListView();
    }

    private void setupToolbar() {
        setToolbarTitle(R.string.search_location);

        setToolbarIconButton(R.drawable.ic_search);
        setToolbarIconButtonVisible(true);

        setToolbarIconButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The filter is built with no options, so the search is not limited by place
                    // type.
                    AutocompleteFilter typeFilter = new AutocompleteFilter.Builder().build();

                    Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN).setFilter(typeFilter).build(SearchLocationActivity.this);
                    // Request code 111 is matched in onActivityResult.
                    startActivityForResult(intent, 111);
                } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                    showUnableToLaunchSearchError();
                }
            }
        });
    }

    private void displayListView() {

        final ListView listView = (ListView) findViewById(R.id.list);

        // The database read blocks on a Future, so it runs on its own thread rather than the main
        // thread.
        Thread loadLocationsFromDBThread = new Thread() {
            @Override
            public void run() {

                LocationsDBHelper dbHelper = app.getLocationsDBHelper();
                Future<List<HailoLocation>> recentLocationsFuture = dbHelper.get(driver.getDriverId(), 50);

                List<HailoLocation> locations = null;
                // On either exception the error is logged and locations stays null, which leaves
                // the list without an adapter.
                try {
                    locations = recentLocationsFuture.get();
                } catch (InterruptedException e) {
                    Log.e(TAG, "Failed to read locations from db ", e);
                } catch (ExecutionException e) {
                    Log.e(TAG, "Failed to read locations from db ", e);
                }

                // An empty result is treated like a failure: no adapter is set.
                if (locations != null && locations.size() > 0) {
                    // Copied into a final local so the anonymous Runnable can capture it.
                    final List<HailoLocation> finalLocations = locations;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listAdapter = new RecentsAdapter(SearchLocationActivity.this, finalLocations);
                            listView.setAdapter(listAdapter);
                        }
                    });
                }
            }
        };
        loadLocationsFromDBThread.start();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores clicks made before the load finished or when it found nothing.
                if (listAdapter != null) {
                    HailoLocation selectedLocation = listAdapter.getItem(position);

                    // update timestamp
                    app.getLocationsDBHelper().updateTimestamp(selectedLocation.getId(), System.currentTimeMillis());

                    returnLocationAndFinish(selectedLocation);
                }
            }
        });

    }

    private void showUnableToLaunchSearchError() {
        Toast.makeText(this, R.string.sorry_unable_to_search_for_address, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 111:
                // A cancelled search returns nothing and leaves this activity open.
                if (resultCode == RESULT_OK) {
                    Place place = PlaceAutocomplete.getPlace(this, data);
                    Log.i(TAG, "name=" + place.getName() + " address=" + place.getAddress());
                    LatLng location = place.getLatLng();
                    // Only the place name and coordinates are kept; the address is logged but not
                    // stored.
                    HailoLocation selectedLocation = new HailoLocation(place.getName().toString(), location.latitude, location.longitude);
                    app.getLocationsDBHelper().insert(driver.getDriverId(), selectedLocation);

                    returnLocationAndFinish(selectedLocation);
                }
                break;

            default:
                // Any other request code goes to the base class.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void returnLocationAndFinish(HailoLocation selectedLocation) {
        Intent result = new Intent();
        result.putExtra("extra_selected_place", selectedLocation);
        setResult(RESULT_OK, result);
        finish();
    }

    private class RecentsAdapter extends ArrayAdapter<HailoLocation> {

        private List<HailoLocation> locationList;

        public RecentsAdapter(Context context, List<HailoLocation> locationList) {
            super(context, R.layout.listrow_location, locationList);

            this.locationList = locationList;
        }

        @Override
        public int getCount() {
            // Counts from the list passed to the constructor, which is the same list handed to
            // ArrayAdapter.
            return locationList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            View row = convertView;
            // Recycled rows reuse the ViewHolder stored in their tag, which skips the inflate and
            // the findViewById lookup.
            if (row == null) {
                row = View.inflate(app, R.layout.listrow_location, null);
                TextView name = (TextView) row.findViewById(R.id.name);
                viewHolder = new ViewHolder(name);
                row.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) row.getTag();
            }

            // set fields
            HailoLocation location = locationList.get(position);
            viewHolder.name.setText(location.getName());

            return row;
        }

        private class ViewHolder {
            private TextView name;

            public ViewHolder(TextView name) {
                this.name = name;
            }
        }
    }
}
