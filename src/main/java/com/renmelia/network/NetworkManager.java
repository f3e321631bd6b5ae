/*
 * Static network helpers: reading a whole HTTP response body as text, checking for an active
 * connection, and reading one line from a raw byte stream.
 */
package com.renmelia.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.NoSuchElementException;
import java.util.zip.GZIPInputStream;

public class NetworkManager {

    public static String readString(final HttpURLConnection httpRequest) throws IOException {
	    // Read in result
	    InputStream is;
	    // Integer division groups status codes by class, so 204 / 100 is 2 and reads the body,
	    // while 404 / 100 is 4 and reads the error stream.
	    if (httpRequest.getResponseCode()/100 == 2) {
	    	is = httpRequest.getInputStream();
	    }
	    else {
	    	is = httpRequest.getErrorStream();
	    }
	    // The error stream can be null when the response has no body; an empty string is returned
	    // then.
	    if (is == null) {
	        return "";
	    }
	    String type = httpRequest.getHeaderField("Content-Encoding");
	    // Decompresses only when the server declared gzip encoding.
	    if ("gzip".equalsIgnoreCase(type)) {
	        is = new GZIPInputStream(is);
	    }
	    StringBuffer sb = new StringBuffer();
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            // Line terminators are dropped, so a body of "a\nb" comes back as "ab".
	            sb.append(line);
	        }
	    } finally {
	        reader.close();
	    }

	    return sb.toString();
    }

    /**
     * @return true if there is network connectivity
     */
    public static boolean hasNetworkConnectivity(final Context context) {
        boolean hasNetworkConnectivity = false;
        final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, so that case counts
        // as no connectivity.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            hasNetworkConnectivity = true;
        }
        return hasNetworkConnectivity;
    }
    
    /**
     * Reads the next line of the stream as UTF-8 text.
     */
    public static String readLine(final InputStream in) throws IOException {
       final ByteArrayOutputStream buf = new ByteArrayOutputStream();
       int b;
       // Collects raw bytes up to, but excluding, '\n', so a multi-byte UTF-8 character is decoded
       // whole below.
       while ((b = in.read()) != -1 && b != '\n') {
           buf.write(b);
       }
       // Throws only at end of stream with nothing read; a bare "\n" still yields an empty string.
       if (b == -1 && buf.size() == 0) {
           throw new NoSuchElementException("No line found");
       }
       String line = buf.toString("UTF-8");
       // Strips a trailing carriage return, so "ab\r\n" yields "ab".
       if (line.endsWith("\r")) {
           line = line.substring(0, line.length() - 1);
       }
       return line;
    }
}
