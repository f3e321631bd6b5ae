// Stand-in for Google Play services places' PlaceAutocomplete: builds the Intent that asks for a
// place search (action ACTION_SEARCH_PLACE, extras EXTRA_MODE and EXTRA_TYPE_FILTER) and reads back
// the place that the search's result Intent carries in EXTRA_PLACE_NAME, EXTRA_PLACE_ADDRESS and
// EXTRA_PLACE_LAT_LNG (a LatLng). No activity in this build answers the search.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlaceAutocomplete {

    public static final int MODE_FULLSCREEN = 1;

    public static final String ACTION_SEARCH_PLACE = "com.google.android.gms.location.places.ui.SEARCH_PLACE";
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_TYPE_FILTER = "type_filter";
    public static final String EXTRA_PLACE_NAME = "place_name";
    public static final String EXTRA_PLACE_ADDRESS = "place_address";
    public static final String EXTRA_PLACE_LAT_LNG = "place_lat_lng";

    private PlaceAutocomplete() {
    }

    /** The place the result carries, or null if it carries none. */
    public static Place getPlace(Context context, Intent result) {
        if (result == null) {
            return null;
        }
        final LatLng latLng = result.getParcelableExtra(EXTRA_PLACE_LAT_LNG);
        if (latLng == null) {
            return null;
        }
        final String name = result.getStringExtra(EXTRA_PLACE_NAME);
        final String address = result.getStringExtra(EXTRA_PLACE_ADDRESS);
        return new Place() {
            @Override
            public CharSequence getName() {
                return name != null ? name : "";
            }

            @Override
            public CharSequence getAddress() {
                return address != null ? address : "";
            }

            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        };
    }

    public static class IntentBuilder {
        private final int mode;
        private AutocompleteFilter filter;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        public IntentBuilder setFilter(AutocompleteFilter filter) {
            this.filter = filter;
            return this;
        }

        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            Intent intent = new Intent(ACTION_SEARCH_PLACE);
            intent.putExtra(EXTRA_MODE, mode);
            intent.putExtra(EXTRA_TYPE_FILTER, filter != null ? filter.getTypeFilter() : AutocompleteFilter.TYPE_FILTER_NONE);
            return intent;
        }
    }
}
