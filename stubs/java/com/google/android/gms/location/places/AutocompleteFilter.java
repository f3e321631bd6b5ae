// Stand-in for Google Play services places' AutocompleteFilter: which kinds of place a search may return.
package com.google.android.gms.location.places;

public class AutocompleteFilter {

    public static final int TYPE_FILTER_NONE = 0;

    private final int typeFilter;

    AutocompleteFilter(int typeFilter) {
        this.typeFilter = typeFilter;
    }

    public int getTypeFilter() {
        return typeFilter;
    }

    public static final class Builder {
        public AutocompleteFilter build() {
            return new AutocompleteFilter(TYPE_FILTER_NONE);
        }
    }
}
