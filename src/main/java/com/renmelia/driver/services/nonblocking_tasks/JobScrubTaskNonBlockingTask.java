/*
 * Tells the server that the driver scrubbed a job, sending a reason code and feedback text.
 * `createHttpRequest` POSTs to /job/scrubbed with the sensed location, and `parseResponse` builds
 * a `JobScrubResponse` stamped with this task's job id. Before queuing, the cached current job is
 * scrubbed when there is no current job or it is this job, and `JobUtils.onHailoJobsOn` then runs.
 * `getTaskParams` and `create` carry every field through a string map using the key constants.
 */
package com.renmelia.driver.services.nonblocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.model.job.HailoJob;
import com.renmelia.driver.persistence.responses.JobScrubResponse;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.driver.utils.JobUtils;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JobScrubTaskNonBlockingTask extends NonBlockingTask
{
   private static final String TAG = JobScrubTaskNonBlockingTask.class.getSimpleName();

   /**
    * Keys shared by `getTaskParams` and `create`; the stored maps rely on these exact strings, so
    * changing one stops existing maps from rebuilding.
    */
   private static final String DRIVER_ID_KEY = "driver_id_key";
   private static final String JOB_ID_KEY = "job_id_key";
   private static final String SCRUB_CODE_KEY  = "scrub_code_key";
   private static final String SCRUB_FEEDBACK_KEY  = "scrub_reason_key";
   private static final String SENSED_LAT_KEY = "sensed_lat";
   private static final String SENSED_LON_KEY = "sensed_lot";
   private static final String SENSED_ACCURACY_KEY = "sensed_acc";
   private static final String CITY_CODE = "city_code_key";

   private final String driverId;
   private final String jobId;
   private final int scrubCode;
   private final String feedback;
   private final String sensedLat;
   private final String sensedLon;
   private final String sensedAccuracy;
   private final String cityCode;

   public JobScrubTaskNonBlockingTask(HailoDriverApplication app, String driverIdIn, String jobIdIn,
            int scrubCodeIn, String feedbackIn, String sensedLatIn, String sensedLonIn, String sensedAccuracyIn,
            String cityCodeIn)
   {
      // Registers the task under the JOB_SCRUB broadcast action with high priority.
      super(app, BroadcastActions.JOB_SCRUB, PRIORITY_HIGH);
      driverId = driverIdIn;
      jobId          = jobIdIn;
      scrubCode      = scrubCodeIn;
      feedback       = feedbackIn;
      sensedLat      = sensedLatIn;
      sensedLon      = sensedLonIn;
      sensedAccuracy = sensedAccuracyIn;
      cityCode       = cityCodeIn;

      Log.i(TAG, toString());
   }

   public String toString()
   {
      StringBuilder string = new StringBuilder("Task name " + JobScrubTaskNonBlockingTask.class.getSimpleName() + " ");
      string.append(super.toString()).append(" ");
      string.append("Job id: ").append(jobId).append(" ");
      string.append("Driver id: ").append(driverId).append(" ");
      string.append("Scrub code: ").append(scrubCode).append(" ");
      string.append("SensedLat: ").append(sensedLat).append(" ");
      string.append("SensedLon: ").append(sensedLon).append(" ");
      string.append("SensedAccuracy: ").append(sensedAccuracy).append(" ");
      string.append("Reason: ").append(feedback).append(" ");
      string.append("City Code: ").append(cityCode).append(" ");
      return string.toString();
   }

   @Override
   public HttpURLConnection createHttpRequest() throws IOException
   {
      // The scrub code is sent as the reason parameter and the free text as feedback; only the
      // sensed location is attached, not a separate current location.
      final HailoRequestBuilder requestBuilder = new HailoRequestBuilder(cityCode, getHttpTimeout())
               .addDriver(driverId)
               .addSensedLocation(sensedLat, sensedLon, sensedAccuracy)
               .addParam("job",      String.valueOf(jobId))
               .addParam("reason",   String.valueOf(scrubCode))
               .addParam("feedback", feedback);

      return requestBuilder.buildPost(app, "/job/scrubbed");
   }

   @Override
   public Parcelable parseResponse(JSONObject json) throws Exception
   {
      // Builds the response with the application context.
      JobScrubResponse resp = JobScrubResponse.create(app, json);

      // Attaches the task's job id to the parsed response, so the response carries the job it
      // belongs to.
      resp.setJobId(jobId);
      return resp;
   }

   @Override
   public Map<String, String> getTaskParams()
   {
      Map<String, String> params = new HashMap<String, String>();

      // `String.valueOf` turns a null driver id into the text "null", so a rebuilt task gets that
      // string, while the other fields are stored as they are.
      params.put(DRIVER_ID_KEY, String.valueOf(driverId));
      params.put(JOB_ID_KEY, jobId);
      params.put(SCRUB_CODE_KEY, String.valueOf(scrubCode));
      params.put(SCRUB_FEEDBACK_KEY, feedback);
      params.put(SENSED_LAT_KEY, sensedLat);
      params.put(SENSED_LON_KEY, sensedLon);
      params.put(SENSED_ACCURACY_KEY, sensedAccuracy);
      params.put(CITY_CODE, cityCode);

      return params;
   }

   public static NonBlockingTask create(HailoDriverApplication application, Map<String, String> params)
   {
      NonBlockingTask jobScrubTask = null;

      try
      {
         String driverId = params.get(DRIVER_ID_KEY);
         String jobId = params.get(JOB_ID_KEY);
         // A missing or non-numeric scrub code makes `parseInt` throw; the exception is caught and
         // null is returned.
         int scrubCode = Integer.parseInt(params.get(SCRUB_CODE_KEY));
         String feedback = params.get(SCRUB_FEEDBACK_KEY);
         String sensedLat = params.get(SENSED_LAT_KEY);
         String sensedLng = params.get(SENSED_LON_KEY);
         String sensedAcc = params.get(SENSED_ACCURACY_KEY);
         String cityCode = params.get(CITY_CODE);

         jobScrubTask = new JobScrubTaskNonBlockingTask(application, driverId, jobId, scrubCode, feedback,
                  sensedLat, sensedLng, sensedAcc, cityCode);
      }
      catch (Exception e)
      {
         Log.e(TAG, "Failed to create JobScrubTask from params", e);
         jobScrubTask = null;
      }

      return jobScrubTask;
   }

   @Override
   public void modifyCacheBeforeQueuing()
   {
      // Changes the cache before the request is sent, so the local job is scrubbed even if the
      // request later fails.
      scrubCurrentJob(app);
   }

   private void scrubCurrentJob(final HailoDriverApplication app)
   {
      Driver driver = app.getCache().getDriver();

      // With no cached driver, only an error is logged, and `JobUtils.onHailoJobsOn` is not
      // called.
      if (driver == null)
      {
         Log.e(TAG, "Unable to scrub the job as driver is null");
      }
      else
      {
         HailoJob job = driver.getCurrentJob();

         //We are scrubbing current job if:
         //1. We don't have a pending job, or
         //2. The pending job is the same job that we are trying to reject
         if (job == null || (job != null && job.getJobId().equals(jobId)))
         {
            // The boolean passed is true only when `scrubCode` equals 4000.
            driver.scrubCurrentJob(app, scrubCode == 4000);
         }

         // Called whenever a driver is cached, including when the current job is a different job
         // and was left unscrubbed.
         JobUtils.onHailoJobsOn(app);
      }
   }

   @Override
   public void updateDbAfterQueuing()
   {
      //Left empty on purpose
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
