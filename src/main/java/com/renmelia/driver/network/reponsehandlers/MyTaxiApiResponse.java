/*
 * ApiResponse variant whose success never depends on content and whose code is fixed at parse
 * time: 0 when a JSON object lacks "status", -2 when it has one.
 */
package com.renmelia.driver.network.reponsehandlers;

import org.json.JSONException;
import org.json.JSONObject;

public class MyTaxiApiResponse extends ApiResponse {

    private int errorCode;

	public MyTaxiApiResponse(String jsonString) {
		super(jsonString);
	}

    public MyTaxiApiResponse(String jsonString, JSONObject json) {
        super(jsonString, json);
    }

    @Override
    protected boolean getStatus() {
        // hasFailed is therefore always false; isSuccessful rests only on the text being non-null
        // and non-empty.
        return true;
    }

	@Override
	public int getCode() throws JSONException {
		return errorCode;
	}

	/**
	 * Text not starting with "{", including JSON arrays, is dropped and wrapped as null, so isNull
	 * reports true and getCode keeps the default 0.
	 */
	public static ApiResponse parsedResponse(String jsonString) throws JSONException {
		ApiResponse response;
		if (jsonString == null) {
			response = new MyTaxiApiResponse(null);
		} else if (jsonString.length() == 0) {
			response = new MyTaxiApiResponse("");
		} else if (jsonString.startsWith("{")) {
			JSONObject json = new JSONObject(jsonString);
			response = new MyTaxiApiResponse(jsonString, json);

			if (!json.has("status")) {
				//success
				((MyTaxiApiResponse) response).errorCode = 0;
			} else {
				((MyTaxiApiResponse) response).errorCode = -2;
			}
		} else {
			//bad (not json) response
			response = new MyTaxiApiResponse(null);
		}

		return response;
	}


}
