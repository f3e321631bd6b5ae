// Stand-in for Google Play services' Result: what an API call ends with.
package com.google.android.gms.common.api;

public interface Result {

    Status getStatus();
}
