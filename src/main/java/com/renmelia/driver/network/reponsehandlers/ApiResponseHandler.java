/*
 * Turns an open HTTP connection's reply into an ApiResponse, raising IOException on failure.
 */
package com.renmelia.driver.network.reponsehandlers;

import java.io.IOException;
import java.net.HttpURLConnection;

public interface ApiResponseHandler {

    public ApiResponse handleResponse(HttpURLConnection httpRequest) throws IOException;
    
}
