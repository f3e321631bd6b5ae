/*
 * Turns a directions JSON reply into a job id plus one list of strings per route. Each string is
 * the polyline points value of one step in that route's first leg. create is the only way in from
 * JSON, and the parcel pair carries the job id and then the nested lists.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.driver.services.nonblocking_tasks.GetDirectionsTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DirectionsResponse implements Parcelable {

	@SuppressWarnings("unused")
	private static final String TAG = GetDirectionsTask.class.getSimpleName();

	public static final Parcelable.Creator<DirectionsResponse> CREATOR = new Parcelable.Creator<DirectionsResponse>() {
		@Override
		public DirectionsResponse createFromParcel(Parcel p) {
			return new DirectionsResponse(p);
		}

		@Override
		public DirectionsResponse[] newArray(int size) {
			return new DirectionsResponse[size];
		}
	};

	private List<List<String>> routes;
	private String jobId;

	private DirectionsResponse(String jobId, List<List<String>> routes) {
		this.jobId = jobId;
		this.routes = routes;
	}
	@SuppressWarnings("unchecked")
	private DirectionsResponse(Parcel p) {
		jobId = p.readString();

		List<List<String>> routes = new ArrayList<List<String>>();
		// readList fills the given list in place, restoring the inner string lists that writeList
		// wrote in writeToParcel.
		p.readList(routes, DirectionsResponse.class.getClassLoader());
		
		this.routes = routes;
	}

	public static Parcelable create(String jid, JSONObject root) {
		return new DirectionsResponse(jid, parseRoutes(root));
	}

	private static List<List<String>> parseRoutes(JSONObject root) {
		List<List<String>> list = new ArrayList<List<String>>();
		// A missing routes array gives an empty list, not null.
		JSONArray routes = root.optJSONArray("routes");
		if (routes != null) {
			for (int i = 0; i < routes.length(); i++) {
				JSONObject route = (JSONObject) routes.opt(i);
				List<String> points = parsePoints(route);
				list.add(points);
			}
		}
		return list;
	}

	private static List<String> parsePoints(JSONObject route) {
		// Only the first leg is read, so later legs of a route add no points.
		JSONObject leg = (JSONObject) route.optJSONArray("legs").opt(0);
		List<String> points = new ArrayList<String>();
		JSONArray legs = leg.optJSONArray("steps");
		for (int i = 0; i < legs.length(); i++) {
			points.add(((JSONObject) legs.opt(i)).optJSONObject("polyline")
					.optString("points"));
		}
		return points;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(jobId);
		dest.writeList(routes);
	}

	public List<List<String>> getRoutes() {
		return routes;
	}

	public String getJobId() {
		return jobId;
	}
}
