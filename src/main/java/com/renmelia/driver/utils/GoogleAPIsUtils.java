package com.renmelia.driver.utils;

import android.util.Pair;

import com.renmelia.utils.HttpUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class GoogleAPIsUtils {
    /**
     * Requests directions, including alternatives, from the Google Maps directions API.
     * 
     * @param startLatitude
     * @param startLongitude
     * @param endLatitude
     * @param endLongitude
     * @return the open connection
     * @throws IOException
     */
    public static HttpURLConnection getGoogleDirections(double startLatitude,
                    double startLongitude, double endLatitude, double endLongitude)
                    throws IOException {
        final List<Pair<String, String>> params = new LinkedList<Pair<String, String>>();
        // Locale.US keeps a dot as the decimal separator. %f gives six decimals, e.g. 51.5, -0.12
        // becomes "51.500000,-0.120000".
        params.add(new Pair<String, String>("origin", String.format(Locale.US, "%f,%f",
                        startLatitude, startLongitude)));
        params.add(new Pair<String, String>("destination", String.format(Locale.US, "%f,%f",
                        endLatitude, endLongitude)));
        // add alternative parameter.
        params.add(new Pair<String, String>("alternatives", "true"));
        return HttpUtils.get("http://maps.googleapis.com/maps/api/directions/json", 15000, params,
                        MiscUtils.getDebugHeaders());
    }
}
