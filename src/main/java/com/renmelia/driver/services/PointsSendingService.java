/*
 * Uploads stored driver location points to the server in batches from a background worker that
 * keeps polling the points database. onStartCommand starts one LauncherTask or signals the one
 * already running, and stop ends it either at once or after its queue drains, then stops the
 * service. Each cycle the task reads up to maxPointsPerRequest points, groups them by shift and
 * job into a JSON payload, and posts it with the API token and an optional city code. It deletes
 * the batch after a success or a non-temporary error, and a successful response can change the
 * batch size for the next read.
 */
package com.renmelia.driver.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Pair;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.DriverPoint;
import com.renmelia.driver.network.reponsehandlers.ApiResponse;
import com.renmelia.driver.network.reponsehandlers.HailoApiResponseHandler;
import com.renmelia.driver.persistence.DriverPointsDBHelper;
import com.renmelia.driver.persistence.responses.PointBatchResponse;
import com.renmelia.driver.services.aux_tasks.WorkerTemplateTask;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.utils.HttpUtils;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointsSendingService extends Service {

    private final static String TAG = PointsSendingService.class.getSimpleName();
    
    /**
     * Five seconds in milliseconds, given to the worker as its poll interval.
     */
    public final static int TIMEOUT_BETWEEN_POLLS_IN_MILLIS = (int) TimeUnit.SECONDS.toMillis(5);

    /**
     * Handed to in-process clients that bind, so they can reach this instance through
     * LocalBinder.getService.
     */
    private final IBinder binder = new LocalBinder();

    private HailoDriverApplication app;
    private LauncherTask launcherTask;
    private DriverPointsDBHelper pointsDbHelper;
    private HailoApiResponseHandler apiResponseHandler;
    
    /**
     * Upper bound on the points read per batch. It starts at 100 and is replaced by the server's
     * max batch value whenever a successful response parses.
     */
    private int maxPointsPerRequest = 100;
        
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        app = (HailoDriverApplication) getApplication();
        apiResponseHandler = new HailoApiResponseHandler(app, "PointsSendingService", false);
        pointsDbHelper = app.getDriverPointsDBHelper();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        
        // Only one worker is kept at a time. A repeat start command nudges the existing task
        // through trySignal instead of launching a second one.
        if (launcherTask == null) {
            Log.d(TAG, "launcherTask is null, starting a new one.");
            launcherTask = new LauncherTask();
            launcherTask.execute();
        } else {
            launcherTask.trySignal();
        }
        
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    public void stop(boolean force) {
        Log.d(TAG, "stop(), launcherTask=" + launcherTask);
        
        if (launcherTask != null) {
            stopLauncher(force);
        }
        
        stopSelf();
    }

    private void stopLauncher(boolean force) {
        if (force) {
            launcherTask.forceStop();
        } else {
            launcherTask.stopWhenEmptyQueue();
        }
        
        // Clearing the field lets a later onStartCommand create a fresh task, even while the old
        // one may still be draining under stopWhenEmptyQueue.
        launcherTask = null;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class LocalBinder extends Binder {
        public PointsSendingService getService() {
            return PointsSendingService.this;
        }
    }

    private class LauncherTask extends WorkerTemplateTask<List<DriverPoint>> {

        public LauncherTask() {
            super(app, TIMEOUT_BETWEEN_POLLS_IN_MILLIS);
        }

        /**
         * Blocks on the helper's result with get(). Any exception, including interruption, is
         * logged and yields null instead of propagating.
         */
        @Override
        protected List<DriverPoint> readNextObject() {
            List<DriverPoint> points = null;

            try {
                points = (List<DriverPoint>) pointsDbHelper
                        .getNextDriverPoints(maxPointsPerRequest).get();
            } catch (Exception e) {
                Log.e(TAG, "Unable to get the points", e);
            }

            return points;
        }
        
        /**
         * The pair's first value is the API response code, or -1 for an I/O failure and -2 for any
         * other exception. The second value is always null, and the connection is disconnected in
         * finally whatever the outcome.
         */
        @Override
        protected Pair<Integer, Parcelable> sendRequest(List<DriverPoint> points) {
            HttpURLConnection request = null;
            Pair<Integer, Parcelable> result;
            try {
                request = createAddPointsRequest(points);
                request.connect();
                ApiResponse apiResponse = apiResponseHandler.handleResponse(request);
                Log.d(TAG, "Read response for " + super.getClass() + ": [" + apiResponse.getJsonString() + "]");
                // Only successful responses are parsed for a new batch limit, but the response
                // code is returned in both cases.
                if (apiResponse.isSuccessful()) {
                  handleResponse(apiResponse);
                }
                result = new Pair<Integer, Parcelable>(apiResponse.getCode(), null);
            } catch (IOException e) {
                Log.e(TAG, "Exception in task:" + getClass().getSimpleName(), e);
                result = new Pair<Integer, Parcelable>(-1, null);
            } catch (Exception e) {
              Log.e(TAG, "Exception in task:" + getClass().getSimpleName(), e);
              result = new Pair<Integer, Parcelable>(-2, null);
            } finally {
              if (request != null) {
                  try {
                      request.disconnect();
                  } catch (Exception e) {
                      // Nothing.
                  }
              }
            }
            return result;
        }

        /**
         * If the body parses into a PointBatchResponse, its max batch becomes the size for the
         * next readNextObject call. A null parse leaves the current size.
         */
        private void handleResponse(ApiResponse apiResponse) {
            PointBatchResponse response = PointBatchResponse.create(apiResponse.getJsonObject());
            if (response != null) {
              maxPointsPerRequest = response.getMaxBatch();
            }
          }

        /**
         * Null or empty batches are ignored. Otherwise only the ids of the last and first points,
         * in that order, are passed to the helper to delete the batch.
         */
        private void deletePoints(List<DriverPoint> points) {
            if (points == null || points.size() < 1) {
                return;
            }

            pointsDbHelper.deleteDriverPoints(points.get(points.size() - 1).getId(),
                    points.get(0).getId());
        }

        @Override
        protected void handleError(List<DriverPoint> points, int code, Parcelable parsedResponse) {
            Log.d(TAG, "handleError " + parsedResponse);
            
            // Temporary connectivity or server errors keep the points in the database and pause
            // this thread before the next attempt. Any other error deletes the batch so it is not
            // sent again.
            if (ErrorCodes.temporaryConnectivityOrServerError(code)) {
                SystemClock.sleep(TIMEOUT_BETWEEN_POLLS_MILLIS);
            } else {
                deletePoints(points);
            }
        }        
              
        @Override
        protected void handleSuccess(List<DriverPoint> points, Parcelable parsedResponse) {
            deletePoints(points);
        }

        @Override
        protected void handleSuccessOnUiThread(Pair<List<DriverPoint>, Parcelable> pair) {
            // Nothing 
        }

        @Override

        protected void onPostExecute(Void result) {
            Log.d(TAG, "onPostExecute");
        }

        /**
         * Produces a JSON array with one object per shift:
         * {"id":S,"points":{...},"jobs":[{"id":J,"points":{...}}]}. "points" appears only for
         * points without a job, and "jobs" only if the shift has a job. Example: A(S1, no job),
         * B(S1, J1) and C(S2, J2) give S1 with points {tA} and jobs [J1 {tB}], and S2 with only
         * jobs [J2 {tC}].
         */
        @SuppressLint("UseSparseArrays")
        private String createPointsBatch(List<DriverPoint> data) {
            // shift -> job -> point
            HashMap<String, HashMap<String, ArrayList<DriverPoint>>> res =
                    new HashMap<String, HashMap<String, ArrayList<DriverPoint>>>();

            // The first pass builds shift id to job id to points. Points with a null job id land
            // under the null key of their shift's map.
            for (DriverPoint p : data) {
                HashMap<String, ArrayList<DriverPoint>> byShift = res.get(p.getShiftId());
                if (byShift == null) {
                    byShift = new HashMap<String, ArrayList<DriverPoint>>();
                    res.put(p.getShiftId(), byShift);
                }

                ArrayList<DriverPoint> byJob = byShift.get(p.getJobId());
                if (byJob == null) {
                    byJob = new ArrayList<DriverPoint>();
                    byShift.put(p.getJobId(), byJob);
                }

                byJob.add(p);
            }

            // repr stays null if building the JSON throws, and that null is what the caller gets.
            String repr = null;
            final JSONArray jsonRes = new JSONArray();
            try {
                // Shift order in the output follows HashMap iteration, so it is not tied to the
                // order of the input points.
                for (String shiftId : res.keySet()) {
                    HashMap<String, ArrayList<DriverPoint>> byShift = res.get(shiftId);

                    final JSONObject jsonShift = new JSONObject();
                    jsonRes.put(jsonShift);
                    jsonShift.put("id", String.valueOf(shiftId));

                    // Job-less points go into a "points" object on the shift itself, keyed by the
                    // server-time timestamp and holding each point's CSV form. When two points
                    // convert to the same timestamp, the later one overwrites the earlier.
                    ArrayList<DriverPoint> shiftPoints = byShift.get(null);
                    if (shiftPoints != null) {
                        final JSONObject jsonShiftNoJobPoints = new JSONObject();
                        jsonShift.putOpt("points", jsonShiftNoJobPoints);

                        for (DriverPoint p : shiftPoints) {
                            jsonShiftNoJobPoints.put(
                                    String.valueOf(MiscUtils.convertLocalToServerTime(app, p.getTimestampSec())),
                                    p.toCsvFormat());
                        }
                    }

                    // Skips the "jobs" array when the shift's only key is null. Example: keys
                    // {null} give size 1 with containsKey(null), so the loop continues, while keys
                    // {null, "J1"} give size 2 and one job is written.
                    if (byShift.size() <= 1 && (byShift.size() != 1 || byShift.containsKey(null))) {
                        continue;
                    }

                    final JSONArray jsonShiftJobs = new JSONArray();
                    jsonShift.putOpt("jobs", jsonShiftJobs);

                    for (String jobId : byShift.keySet()) {
                        // The null-key points were already written to the shift's own "points"
                        // object above.
                        if (jobId == null) {
                            continue;
                        }

                        ArrayList<DriverPoint> jobPoints = byShift.get(jobId);

                        final JSONObject jsonJob = new JSONObject();
                        jsonJob.putOpt("id", String.valueOf(jobId));
                        jsonShiftJobs.put(jsonJob);

                        JSONObject jsonJobPoints = new JSONObject();
                        jsonJob.put("points", jsonJobPoints);

                        for (DriverPoint p : jobPoints) {
                            jsonJobPoints.put(
                                    String.valueOf(MiscUtils.convertLocalToServerTime(app, p.getTimestampSec())),
                                    p.toCsvFormat());
                        }
                    }
                }
                Log.d(TAG, "Sending points string: " + jsonRes);
                repr = jsonRes.toString();
            } catch (JSONException e) {
                Log.e(TAG, "Unexpected json exception", e);
            }

            return repr;
        }

        /**
         * Builds the POST to the city API endpoint's /point/batch path, carrying the grouped
         * shifts JSON and the stored API token.
         */
        private HttpURLConnection createAddPointsRequest(List<DriverPoint> data) throws IOException {
            String shifts = createPointsBatch(data);

            Log.d(TAG,
                    "Trying to send points to:" + I18nManager.getCity().getApiEndpoint()
                            + "/point/batch points: " + shifts);

            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>(2);
            params.add(new Pair<String, String>("shifts", shifts));
            params.add(new Pair<String, String>("api_token", app.getPreferences().getApiToken()));

            // When the current city has a config, its short name is sent twice, as both city and
            // hob, growing the list past its initial capacity of 2.
            if (I18nManager.getCity().hasCityConfig()) {
                String cityCode = I18nManager.getCity().getCityNameShort();
                params.add(new Pair<String, String>("city", cityCode));
                params.add(new Pair<String, String>("hob", cityCode));
            }
            return HttpUtils.post(I18nManager.getCity().getApiEndpoint() + "/point/batch", 30000,
                    params, MiscUtils.getDebugHeaders());
        }
    }
}
