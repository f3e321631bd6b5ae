/*
 * Reports to the server that the passenger is on board for a job. The constructor keeps the
 * location and a local millisecond timestamp and converts that timestamp to server-time seconds.
 * `createHttpRequest` POSTs to /job/pob, sending the same coordinates as both location and sensed
 * location. Before queuing, the job's state is set to "driver-pob": in memory if it is the cached
 * current job, otherwise in the database on a background thread. After queuing, the job is written
 * to the database by id. The server response is ignored, and `getTaskParams` and `create` carry
 * the fields through a string map.
 */
package com.renmelia.driver.services.nonblocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.model.job.HailoJob;
import com.renmelia.driver.persistence.JobsDBHelper;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class JobPobTask extends NonBlockingTask
{
   private static final String TAG = JobPobTask.class.getSimpleName();

   private static final String DRIVER_ID_KEY = "driver_id_key";
   private static final String JOB_ID_KEY = "job_id_key";
   private static final String JOB_ID_LAT = "job_lat";
   private static final String JOB_ID_LON = "job_id_lon";
   private static final String JOB_ID_ACCURACY = "job_id_accuracy";
   private static final String TIMESTAMP_KEY = "timestamp_key";
   private static final String CITY_CODE = "city_code_key";

   private final String driverId;
   private final String jobId;
   private final String latitude;
   private final String longitude;
   private final String accuracy;
   private final String cityCode;
   private final long timestampInMillis;
   /**
    * Not final because `create` overwrites it after construction with the value recovered from the
    * stored params.
    */
   private long adjustedTimestampInSeconds;

   public JobPobTask(HailoDriverApplication app, String driverIdIn, String jobIdIn, String latitudeIn,
                     String longitudeIn, String accuracyIn, long timestampIn, String cityCodeIn)
   {
      super(app, BroadcastActions.JOB_POB, PRIORITY_HIGH);
      driverId = driverIdIn;
      jobId = jobIdIn;
      latitude = latitudeIn;
      longitude = longitudeIn;
      accuracy = accuracyIn;
      timestampInMillis = timestampIn;
      // JobPobTask requires sensedTimestamp in server time
      adjustedTimestampInSeconds = MiscUtils.convertLocalToServerTime(app, TimeUnit.MILLISECONDS.toSeconds(timestampIn));
      cityCode = cityCodeIn;

      Log.i(TAG, toString());
   }

   public String toString()
   {
      StringBuilder string = new StringBuilder("Task name " + JobPobTask.class.getSimpleName() + " ");
      string.append(super.toString()).append(" ");
      string.append("Driver id: ").append(driverId).append(" ");
      string.append("Job id: ").append(jobId).append(" ");
      string.append("Latitude: ").append(latitude).append(" ");
      string.append("Longitude: ").append(longitude).append(" ");
      string.append("Accuracy: ").append(accuracy).append(" ");
      string.append("Timestamp: ").append(timestampInMillis);
      string.append("Adjusted timestamp seconds: ").append(adjustedTimestampInSeconds).append(" ");
      string.append("City Code: ").append(cityCode);
      return string.toString();
   }

   @Override
   public HttpURLConnection createHttpRequest() throws IOException
   {
      // Sends the driver id, the location twice (as location and sensed location), the server-time
      // seconds timestamp and the job id.
      HailoRequestBuilder requestBuilder = new HailoRequestBuilder(cityCode, getHttpTimeout()).addDriver(driverId).addLocation(latitude, longitude, accuracy).addSensedLocation(latitude, longitude, accuracy).addSensedTimestampInSeconds(adjustedTimestampInSeconds).addParam("job", String.valueOf(jobId));
      return requestBuilder.buildPost(app, "/job/pob");
   }

   /**
    * Returns null because no hook in this class reads the processed response.
    */
   @Override
   public Parcelable parseResponse(JSONObject json) throws Exception
   {
      // We don't care about the JobPob response
      return null;
   }

   @Override
   public Map<String, String> getTaskParams()
   {
      Map<String, String> params = new HashMap<String, String>();

      params.put(DRIVER_ID_KEY, driverId);
      params.put(JOB_ID_KEY, jobId);
      params.put(JOB_ID_LAT, latitude);
      params.put(JOB_ID_LON, longitude);
      params.put(JOB_ID_ACCURACY, accuracy);
      // The raw millisecond timestamp and the adjusted seconds value are stored separately, so
      // `create` can rebuild both.
      params.put(TIMESTAMP_KEY, String.valueOf(timestampInMillis));
      params.put(CITY_CODE, cityCode);
      params.put("adjusted_timestamp_seconds_key", String.valueOf(adjustedTimestampInSeconds));

      return params;
   }

   public static NonBlockingTask create(HailoDriverApplication application, Map<String, String> params)
   {
      NonBlockingTask jobPobTask = null;

      try
      {
         String driverId = params.get(DRIVER_ID_KEY);
         String jobId = params.get(JOB_ID_KEY);
         String latitude = params.get(JOB_ID_LAT);
         String longitude = params.get(JOB_ID_LON);
         String accuracy = params.get(JOB_ID_ACCURACY);
         // A missing or non-numeric timestamp throws `NumberFormatException`, which is caught
         // below, and null is returned.
         long timestamp = Long.valueOf(params.get(TIMESTAMP_KEY));
         String cityCode = params.get(CITY_CODE);

         // The constructor computes an adjusted timestamp from the current clock conversion. The
         // next statement replaces it with the value `getAdjustedTimestampInSeconds` derives from
         // the params and the timestamp.
         jobPobTask = new JobPobTask(application, driverId, jobId, latitude, longitude, accuracy, timestamp, cityCode);
         ((JobPobTask) jobPobTask).adjustedTimestampInSeconds = getAdjustedTimestampInSeconds(application, params, timestamp);
      }
      catch (Exception e)
      {
         Log.e(TAG, "Failed to create " + TAG + " from params", e);
         jobPobTask = null;
      }

      return jobPobTask;
   }

   @Override
   public void modifyCacheBeforeQueuing()
   {
      // When the cached current job is this job, its state is changed in memory. Otherwise the
      // stored copy is changed asynchronously. The driver is saved in both branches.
      Driver driver = app.getCache().getDriver();
      HailoJob job = driver.getCurrentJob();
      if ((job != null) && (job.getJobId().equals(jobId)))
      {
         updateJobState(job);
      }
      else
      {
         // Returns before the database update finishes, so the `driver.save` that follows does not
         // include it.
         updateJobFromDb();
      }
      driver.save(app);
   }

   private void updateJobState(HailoJob job)
   {
      if (job != null)
      {
         job.setState("driver-pob");
      }
   }

   private void updateJobFromDb()
   {
      // Runs on its own thread because `Future.get` blocks until the database read completes.
      new Thread(new Runnable()
      {
         @Override
         public void run()
         {
            JobsDBHelper jobsDBHelper = app.getJobsDbHelper();
            Future<HailoJob> result = jobsDBHelper.getJobByJobId(jobId);
            HailoJob oldJob = null;

            try
            {
               // If the read fails, the error is logged, `oldJob` stays null and nothing is
               // written.
               oldJob = result.get();
            }
            catch (Exception e)
            {
               Log.e(TAG, "Unable to read job", e);
            }

            if (oldJob != null)
            {
               updateJobState(oldJob);
               // Writes the modified job back using its database id.
               jobsDBHelper.updateByJobDbId(oldJob);
            }
         }
      }).start();
   }

   @Override
   public void updateDbAfterQueuing()
   {
      // Persists the job with this id once the task is queued, after `modifyCacheBeforeQueuing`
      // has set its state.
      updateJobInDbByJobId(jobId);
   }

   @Override
   public void persistStateAfterFailedExecution(int responseCode)
   {
      //Left empty on purpose
   }

   @Override
   public void persistStateAfterSuccessfulExecution(Parcelable processedResponse)
   {
      //Left empty on purpose
   }
}
