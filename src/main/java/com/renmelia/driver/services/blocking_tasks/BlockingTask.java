package com.renmelia.driver.services.blocking_tasks;

import android.content.Intent;
import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.driver.network.NetworkManager;
import com.renmelia.driver.network.reponsehandlers.ApiResponse;
import com.renmelia.driver.network.reponsehandlers.ApiResponseHandler;
import com.renmelia.driver.network.reponsehandlers.HailoApiResponseHandler;
import com.renmelia.driver.services.aux_tasks.RunnableTask;
import com.renmelia.tasks.asynctask.HailoAsyncTask;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONArray;

/**
 * Base class for individual HTTP tasks. Knows only about back-end interactions and how to talk to
 * the server and get a response, or control the number of retries. Sends a local broadcast with
 * the result so that the UI can react to it.
 */
public abstract class BlockingTask extends
		HailoAsyncTask<Void, Integer, Void> implements RunnableTask {

	// Intent extra key identifying the task that sent a broadcast.
	public static String TASK_IDENTIFIER_KEY = "task_identifier_key";

	/**
	 * Each subclass logs under its own simple name.
	 */
	protected final String TAG = getClass().getSimpleName();
	protected final HailoDriverApplication app;
	/**
	 * -3 stays only until executeTask runs. After that the code is 0 on success, -1 on
	 * IOException, -2 on any other exception, or otherwise the code from the response.
	 */
	protected int errorCode = -3;
	protected Exception executionException;
	protected Parcelable parsedResponse;
	/**
	 * Subclasses can clear this to turn off the second attempt after an I/O error.
	 */
	protected boolean shouldRetry = true;

	protected String broadcastAction;
	/**
	 * This is a static counter shared by all tasks and raised on every construction. Each task
	 * keeps the value it took at construction in taskId, which getId and broadcast read.
	 */
	private static int id = 0;
	private final int taskId;
	private ApiResponseHandler apiResponseHandler;

	protected BlockingTask(HailoDriverApplication app, String broadcastAction) {
		this.app = app;
		this.broadcastAction = broadcastAction;
		this.apiResponseHandler = new HailoApiResponseHandler(app,
				getClass().getSimpleName());
		id++;
		taskId = id;
	}

	public void setApiResponseHandler(ApiResponseHandler apiResponseHandler) {
		this.apiResponseHandler = apiResponseHandler;
	}

	public int getId() {
		return taskId;
	}

	@Override
	public Void doInBackground(Void... args) {
		Thread.currentThread().setName("HailoAsyncTask: BlockingTask");
		// Retried once on an I/O error (-1) while shouldRetry is set.
		for (int attempt = 0; attempt <= 1; attempt++) {
			Log.i(TAG, "Executing task " + this.getClass().getSimpleName()
					+ ", attempt #" + attempt);
			errorCode = executeTask();
			// Success needs a parsed response; code 0 with a null response takes the failure
			// branch here.
			if (errorCode == 0 && parsedResponse != null) {
				postExecuteOnSuccessOnBackgroundThread(parsedResponse);
				break;
			} else if (errorCode == -1
					&& shouldRetry && attempt == 0) {
				continue;
			} else {
				onExecutionFailedOnBackgroundThread();
				break;
			}
		}
		return null;
	}

	/** Called on the background thread when the task fails. */
	protected void onExecutionFailedOnBackgroundThread() {
	}

	/**
	 * Called on the UI thread when the task fails and was not cancelled.
	 * 
	 * @param errorCode the code the task failed with
	 */
	protected void onExecutionFailedOnUIThread(int errorCode) {
	}

	/**
	 * For tasks that may have errors that are to be ignored, such as in the
	 * case where a response contains an error and a lot of good stuff.
	 */
	protected boolean shouldParseResponseWhenFails() {
		return false;
	}

	@Override
	protected void onPostExecute(Void parameter) {
		if (errorCode == 0 && !isCancelled()) {
			postExecuteOnSuccessOnUIThread(parsedResponse);
			broadcast(broadcastAction, 0, parsedResponse);
		} else {
			Log.d(TAG, "Task " + this.getClass().getSimpleName()
					+ " failed, canceled=" + isCancelled() + " error="
					+ errorCode);
			// The session is invalidated even when the task was cancelled.
			if (ErrorCodes.shouldLogUserOutServer(errorCode)) {
				app.invalidateSession();
			}

			if (!isCancelled()) {
				// Failure handling on the UI thread.
				onExecutionFailedOnUIThread(errorCode);
				logError(executionException, errorCode);
				broadcast(broadcastAction, errorCode, parsedResponse);
			}
		}
	}

	/** Background thread methods. */
	private int executeTask() {
		// The connection is disconnected in finally on every path.
		int errorCode;
		HttpURLConnection c = null;
		try {
			c = createHttpRequest();
			c.connect();
			ApiResponse apiResponse = apiResponseHandler.handleResponse(c);
			parsedResponse = parseResponse(apiResponse);
			Log.d(TAG, "Parsed response in " + this.getClass() + ": ["
					+ parsedResponse + "]");
			errorCode = apiResponse.getCode();
		} catch (IOException e) {
			executionException = e;
			Log.e(TAG,
					"Exception in task:" + this.getClass().getSimpleName(),
					e);
			// Only an IOException gets the wifi check and the retryable -1 code.
			NetworkManager.disableWifiNetworkIfNeeded(app, e);
			errorCode = -1;
		} catch (Exception ex) {
			Log.e(TAG,
					"Exception in task:" + this.getClass().getSimpleName(),
					ex);
			executionException = ex;
			errorCode = -2;
		} finally {
			if (null != c) {
				c.disconnect();
			}
		}

		return errorCode;
	}

	/**
	 * Parses the server response. JSON objects of failed responses are only
	 * parsed when {@link #shouldParseResponseWhenFails()} allows it.
	 * 
	 * @param apiResponse the response returned by the server
	 * @throws Exception if parsing fails
	 */
	private Parcelable parseResponse(ApiResponse apiResponse) throws Exception {
		// Array responses are parsed even when the call failed.
		if (apiResponse.containsJsonObject()) {
			if (apiResponse.hasFailed() && !shouldParseResponseWhenFails()) {
				return null;
			} else {
				return parseResponse(apiResponse.getJsonObject());
			}
		} else {
			return parseResponse(apiResponse.getJsonArray());
		}
	}

	/**
	 * Parses a response that holds a JSON array. Subclasses that expect an
	 * array should override this; by default nothing is parsed.
	 * 
	 * @param jArray the array returned by the server
	 * @throws Exception if parsing fails
	 */
	protected Parcelable parseResponse(JSONArray jArray) throws Exception {
		return null;
	}

	protected abstract void postExecuteOnSuccessOnBackgroundThread(
			Parcelable response);

	protected abstract void postExecuteOnSuccessOnUIThread(Parcelable response);

	/** UI Thread method. */
	private void logError(Exception e, int errCode) {
		if (null == e) {
			Log.e(TAG, "Exception occured in class "
					+ this.getClass().getCanonicalName() + ", code:" + errCode);
		} else {
			Log.e(TAG, "Exception occured, in class "
					+ this.getClass().getCanonicalName() + ", code:" + errCode,
					e);
		}
	}

	protected void broadcast(String broadcastAction, int errorCode,
			Parcelable obj) {
		// The broadcast is still sent when the action is null.
		if (null == broadcastAction) {
			Log.d(TAG, "Broadcast called with no action");
		}
		Intent intent = new Intent(broadcastAction);
		intent.putExtra("broadcast_error_key",
				errorCode);
		intent.putExtra("broadcast_object_key", obj);
		intent.putExtra(TASK_IDENTIFIER_KEY, taskId);
		addBroadcastParams(intent);
		app.getLocalBroadcastManager().sendBroadcast(intent);
	}

	protected void addBroadcastParams(Intent intent) {
	}

	/**
	 * The default is 15 s; subclasses override it per call.
	 */
	protected int getHttpTimeout() {
		return 15000;
	}

}
