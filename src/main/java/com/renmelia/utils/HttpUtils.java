/*
 * Builds HttpURLConnection objects for GET, POST and PUT requests through one shared OkHttp URL
 * factory. Every public request method funnels into createHttpURLConnection, which applies
 * timeouts and headers, sets the method and optional Basic credentials. For POST and PUT it also
 * writes the form-encoded parameters as the request body. GET instead appends the parameters to
 * the URL through appendGetParameters and passes no body. When CURL_LOGS is on, put, post and get
 * first hand an equivalent curl command to Log.log.
 */
package com.renmelia.utils;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class HttpUtils {

    private static boolean CURL_LOGS = false;
    /**
     * One client is shared by every connection this class opens.
     */
    private static final OkUrlFactory httpOkFactory = new OkUrlFactory(new OkHttpClient());

    /**
     * Skips any pair whose key or value is null, and the first flag places separators only between
     * kept pairs; e.g. [(a, x y), (b, null), (c, 1)] encodes as a=x+y&c=1. Null or empty input
     * gives an empty string.
     */
    public static String encodeParams(List<Pair<String, String>> params) throws UnsupportedEncodingException {
        String paramsString = "";
        if (params != null && !params.isEmpty()) {
            StringBuilder buffer = new StringBuilder();
            boolean first = true;
            for (Pair<String, String> param : params) {
                if (param.first == null || param.second == null) continue;
                if (first) {
                    first = false;
                } else {
                    buffer.append("&");
                }
                buffer.append(URLEncoder.encode(param.first, "UTF-8")).append("=").append(
                        URLEncoder.encode(param.second, "UTF-8"));
            }
            paramsString = buffer.toString();
        }
        return paramsString;
    }
    
    public static HttpURLConnection put(String url, int timeoutMillis, List<Pair<String, String>> params, Map<String, String> headers) throws IOException {
        return put(url, timeoutMillis, params, headers, null);
    }

    public static HttpURLConnection put(String url, int timeoutMillis, List<Pair<String, String>> params,
            Map<String, String> headers, String credentials) throws IOException {
        if (CURL_LOGS) {
            StringBuffer sb = new StringBuffer("curl -X PUT ");
            sb.append(url).append(" ");
            if (params != null) {
                for (Pair<String, String> param : params) {
                    sb.append("--data-urlencode '").append(param.first).append("=").append(param.second).append("' ");
                }
            }
            Log.log(sb.toString());
        }

        return createHttpURLConnection(url, timeoutMillis, params, headers, credentials, "PUT");
    }

	/**
	 * Map headers are set after Cache-Control is added, so a Cache-Control entry in the map
	 * replaces the default no-cache value.
	 */
	private static void setHttpConnectionParams(HttpURLConnection conn, int timeoutMillis, Map<String, String> headers) {
		conn.setConnectTimeout(timeoutMillis);
		conn.setReadTimeout(timeoutMillis);
		conn.setUseCaches(false);
		conn.addRequestProperty("Cache-Control", "no-cache");

		if (headers != null && headers.size() > 0) {
			for (String key : headers.keySet()) {
				conn.setRequestProperty(key, headers.get(key));
			}
		}
	}

	private static HttpURLConnection createHttpURLConnection(String url, int timeoutMillis,
			List<Pair<String, String>> params, Map<String, String> headers, String credentials, String requestMethod) throws IOException {
    	// All properties and the method are set before getOutputStream below, because opening the
    	// output stream connects, and request properties cannot be changed after that.
    	final HttpURLConnection conn = httpOkFactory.open(new URL(url));
    	setHttpConnectionParams(conn, timeoutMillis, headers);
    	// Only POST and PUT enable output; get passes null params, so the body block below is
    	// skipped for GET.
    	if ("POST".equals(requestMethod) || "PUT".equals(requestMethod)) {
    		conn.setDoOutput(true);
    	}
    	conn.setDoInput(true);
    	conn.setRequestMethod(requestMethod);
    	
		if (!TextUtils.isEmpty(credentials)) {
			// credentials is expected as login:password; NO_WRAP keeps the Base64 value on one
			// line, as a header value requires.
			conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
		}

		if (params != null && params.size() > 0) {
			// The body is the encodeParams string; no Content-Type is set here, so it must come
			// through headers if the server needs one.
			final BufferedOutputStream out = new BufferedOutputStream(conn.getOutputStream(), 8192);
			out.write(HttpUtils.encodeParams(params).getBytes());
			out.flush();
			out.close();
		}

		return conn;
	}
    
    public static HttpURLConnection post(String url, int timeoutMillis, List<Pair<String, String>> params, Map<String, String> headers) throws IOException {
        return post(url, timeoutMillis, params, headers, null);
    }
    
    public static HttpURLConnection post(String url, int timeoutMillis, List<Pair<String, String>> params, Map<String, String> headers, String credentials) throws IOException {
        if (CURL_LOGS) {
            final StringBuffer sb = new StringBuffer("curl ");
            sb.append(url).append(" ");
            for (Pair<String, String> param : params) {
                sb.append("--data-urlencode '").append(param.first).append("=").append(param.second).append("' ");
            }
            Log.log(sb.toString());
        }
        
        return createHttpURLConnection(url, timeoutMillis, params, headers, credentials, "POST");
    }

    public static HttpURLConnection get(String url, int timeoutMillis, List<Pair<String, String>> params,
            Map<String, String> headers) throws IOException {
        return get(url, timeoutMillis, params, headers, null);
    }

	/**
	 * @param url
	 * @param timeoutMillis
	 * @param params
	 * @param headers
	 * @param credentials
	 *            - "login:password"
	 * @return
	 * @throws IOException
	 */
	public static HttpURLConnection get(String url, int timeoutMillis, List<Pair<String, String>> params,
			Map<String, String> headers, String credentials) throws IOException {
		url = appendGetParameters(url, params);

		if (CURL_LOGS) {
			Log.log("curl '" + url + "'");
		}

		// The parameters are already in the URL, so null is passed and no body is written.
		return createHttpURLConnection(url, timeoutMillis, null, headers, credentials, "GET");
	}

	public static String appendGetParameters(String url, List<Pair<String, String>> params)
			throws UnsupportedEncodingException {
		String requestUrl = url;
		if (params != null && params.size() > 0) {
			final String encodedParams = HttpUtils.encodeParams(params);
			// build the query string and make sure that it is UTF8 safe
			requestUrl = requestUrl + "?" + encodedParams;
		}
		return requestUrl;
	}
}
