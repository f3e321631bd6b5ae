package com.renmelia.driver.services.blocking_tasks;

import android.os.Parcelable;
import android.util.Pair;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.persistance.responses.GetSIEResponse;
import com.renmelia.utils.HttpUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONObject;

/**
 * Task that retrieves the list of environments.
 */
public class GetSIETask extends BlockingTask {

	/**
	 * Unlike the other tasks, construction writes no log line.
	 */
	public GetSIETask(HailoDriverApplication app, String broadCastAction) {
		super(app, broadCastAction);
	}

	@Override
	public HttpURLConnection createHttpRequest() throws Exception {
		HashMap<String, String> headers = new HashMap<String, String>();
		LinkedList<Pair<String, String>> params = new LinkedList<Pair<String, String>>();
		// the domain is hardcoded
		String baseurl = "https://environments.example";

		// the version is hardcoded
		String version = "v1";

		String action = "environment/list";
		// Assembled as base + "/" + version + "/" + action, giving ".../v1/environment/list".
		String url = baseurl + "/" + version + "/" + action;

		// Sent with no headers and no query parameters. No city, driver or location parameters
		// are added, since HailoRequestBuilder is not used.
		return HttpUtils.get(url, getHttpTimeout(), params, headers);
	}

	@Override
	public Parcelable parseResponse(JSONObject jsonResponse) throws Exception {
		return GetSIEResponse.fromJson(jsonResponse);
	}

	@Override
	protected void postExecuteOnSuccessOnBackgroundThread(Parcelable serverResponse) {
	}

	@Override
	protected void postExecuteOnSuccessOnUIThread(Parcelable serverResponse) {
	}

}
