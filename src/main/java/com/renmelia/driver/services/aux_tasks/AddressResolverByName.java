/*
 * Turns an address string into a geocoding result and re-broadcasts it under the caller's action.
 * resolve() chooses Google or MapQuest through the app's geocoding utils. Each path registers a
 * local receiver for a fixed action, starts a blocking task and records that task's id. Receivers
 * ignore broadcasts whose request timestamp differs from this instance's, so several resolvers can
 * share one action. When the Google response is missing or failed, the Google API is marked failed
 * and the request is retried through MapQuest. The MapQuest result is forwarded whatever it holds,
 * including null.
 */
package com.renmelia.driver.services.aux_tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.services.blocking_tasks.BlockingTask;
import com.renmelia.driver.services.blocking_tasks.GoogleResolveAddressByNameTask;
import com.renmelia.driver.services.blocking_tasks.MapQuestResolveAddressByNameTask;
import com.renmelia.persistance.responses.GoogleGeocoderByAddressResponse;
import com.renmelia.utils.Log;

public class AddressResolverByName {
	
	private final static String TAG = AddressResolverByName.class.getSimpleName();
	
	private final String broadcastAction;
	private final String address;
	/**
	 * Serves as the correlation key: the tasks echo it back, and both receivers accept only
	 * broadcasts carrying this exact value.
	 */
	private long requestTimestamp;
	
	private HailoDriverApplication app;
	/**
	 * Stays -1 until a task starts; after a Google fallback it holds the MapQuest task's id, which
	 * is the id the relayed intent carries.
	 */
	private int id = -1;
	
	public AddressResolverByName(HailoDriverApplication app, String broadcastAction, String address, long requestTimestamp) {
		this.broadcastAction = broadcastAction;
		this.address = address;
		this.app = app;
		this.requestTimestamp = requestTimestamp;
	}
	
	@Override
	public String toString() {
		return "address = " + address;
	}
	
	public void resolve() {
		if (app.getGocodingUtils().shouldTryToUseGoogleApi()) {
			callGoogleGeocoding();
		} else {
			callMapQuestGeocoding();
		}
	}
	
	private void callGoogleGeocoding() {
		// The receiver is registered before the task is executed, so a result broadcast sent
		// quickly by the task is still received.
		app.getLocalBroadcastManager().registerReceiver(googleGeocoderReceiver, 
				new IntentFilter("KEY_GOOGLE_GEOCODER_BY_NAME_BROADCAST"));
		
		BlockingTask task = new GoogleResolveAddressByNameTask(app, "KEY_GOOGLE_GEOCODER_BY_NAME_BROADCAST",
				address, requestTimestamp);
		this.id = task.getId();
		task.execute();
	}
	
	private void callMapQuestGeocoding() {
		app.getLocalBroadcastManager().registerReceiver(mapQuestGeocoderReceiver, 
				new IntentFilter("KEY_MAPQUEST_GEOCODER_BY_NAME_BROADCAST"));
		
		BlockingTask task = new MapQuestResolveAddressByNameTask(app, "KEY_MAPQUEST_GEOCODER_BY_NAME_BROADCAST",
				address, requestTimestamp);
		this.id = task.getId();
		task.execute();
	}
	
	private BroadcastReceiver googleGeocoderReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Read before the action check; a broadcast without the extra reports -1.
			int error = intent.getIntExtra("broadcast_error_key", -1);
			
			if ("KEY_GOOGLE_GEOCODER_BY_NAME_BROADCAST".equals(intent.getAction())) {
				long timestamp = intent.getLongExtra(GoogleResolveAddressByNameTask.REQUEST_TIMESTAMP_KEY, 0);
				// A broadcast lacking the timestamp extra reads as 0, so it only matches a
				// resolver created with timestamp 0.
				if (timestamp != requestTimestamp) {
					//this is not for me
					return;
				}
				
				// Unregistering only after a match keeps the receiver alive through unrelated
				// broadcasts, then makes it one-shot; the fallback below registers the MapQuest
				// receiver separately.
				app.getLocalBroadcastManager().unregisterReceiver(googleGeocoderReceiver);
				
				GoogleGeocoderByAddressResponse response = 
						intent.getParcelableExtra("broadcast_object_key");
				// Failure here means no parcel or a response flagged as failed; the Google error
				// code is not consulted.
				if (response == null || response.isCallFailed()) {
					Log.i(TAG, "Google geocoding failed... falling back to MapQuest");
					app.getGocodingUtils().googleApiFailed();
					callMapQuestGeocoding();
				} else {
					Intent i = new Intent(broadcastAction);
					i.putExtra("broadcast_error_key", error);
					i.putExtra("broadcast_object_key", response);
					// The task id and original timestamp let the listener match this result to its
					// own request.
					i.putExtra(BlockingTask.TASK_IDENTIFIER_KEY, id);
					i.putExtra("com.renmelia.request_timestamp_key", 
							requestTimestamp);
					app.getLocalBroadcastManager().sendBroadcast(i);
				}
			}
		}
	};
	
	private BroadcastReceiver mapQuestGeocoderReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			int error = intent.getIntExtra("broadcast_error_key", -1);
			
			if ("KEY_MAPQUEST_GEOCODER_BY_NAME_BROADCAST".equals(intent.getAction())) {
				long timestamp = intent.getLongExtra(MapQuestResolveAddressByNameTask.REQUEST_TIMESTAMP_KEY, 0);
				if (timestamp != requestTimestamp) {
					//this is not for me
					return;
				}
				
				// Same one-shot pattern as the Google receiver, but there is no further fallback.
				app.getLocalBroadcastManager().unregisterReceiver(mapQuestGeocoderReceiver);
				
				// Kept as a plain Parcelable and forwarded without any failure check, so the
				// listener must inspect the error code and object itself.
				Parcelable response = 
						intent.getParcelableExtra("broadcast_object_key");
				
				Intent i = new Intent(broadcastAction);
				i.putExtra("broadcast_error_key", error);
				i.putExtra("broadcast_object_key", response);
				i.putExtra(BlockingTask.TASK_IDENTIFIER_KEY, id);
				i.putExtra("com.renmelia.request_timestamp_key", requestTimestamp);
				app.getLocalBroadcastManager().sendBroadcast(i);
			}
		}
	};
}
