/*
 * Asks the server for the current details of one job and applies the answer to the cached driver.
 * The constructor stores the driver, job and city ids, `createHttpRequest` builds a GET to
 * /job/info carrying the last known location, and `parseResponse` turns the JSON into a
 * `JobInfoResponse`. `stopPolling` keeps the task repeating while a cached current job is in an
 * active state. After a successful run, the cache hook corrects autotip and meter through
 * `updateJobData`, may open the scrub screen through `scrubJobIfNeeded`, and the persist hook
 * writes the job by id to the database. `getTaskParams` and `create` carry the three ids through a
 * string map.
 */
package com.renmelia.driver.services.nonblocking_tasks;

import android.content.Intent;
import android.location.Location;
import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.R;
import com.renmelia.driver.activities.home.JobScrubActivity;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.model.job.HailoJob;
import com.renmelia.driver.persistence.responses.JobInfoResponse;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.driver.services.TransactionManagerService;
import com.renmelia.driver.utils.SystemEventUtils;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Provides functionality for requesting job information.
 */
public class JobInfoTask extends NonBlockingTask
{
   private static final String TAG = JobInfoTask.class.getSimpleName();

   /**
    * Map keys shared by `getTaskParams` and `create`; both must use the same constants, or a
    * stored map will not rebuild the task.
    */
   private static final String DRIVER_ID_KEY = "driver_id_key";
   private static final String JOB_ID_KEY = "job_id_key";
   private static final String CITY_CODE = "city_code_key";

   private final String driverId;
   private final String jobId;
   private final String cityCode;

   public JobInfoTask(HailoDriverApplication app, String driverIdIn, String jobIdIn, String cityCodeIn)
   {
      // Registers the task under the JOB_INFO broadcast action with high priority.
      super(app, BroadcastActions.JOB_INFO, PRIORITY_HIGH);
      driverId = driverIdIn;
      jobId = jobIdIn;
      cityCode = cityCodeIn;

      Log.i(TAG, toString());
   }

   public String toString()
   {
      StringBuilder string = new StringBuilder("Task name " + JobInfoTask.class.getSimpleName() + " ");
      string.append(super.toString()).append(" ");
      string.append("Driver id: ").append(driverId).append(" ");
      string.append("Job id: ").append(jobId).append(" ");
      string.append("City Code: ").append(cityCode);
      return string.toString();
   }

   @Override
   public HttpURLConnection createHttpRequest() throws IOException
   {
      Location currentLocation = app.getHailoLocationClient().getLastLocation();

      // The "0" defaults are sent when there is no last location, so the request carries location
      // values in both cases.
      String latitude = "0", longitude = "0", accuracy = "0";

      if (currentLocation != null)
      {
         latitude = String.valueOf(currentLocation.getLatitude());
         longitude = String.valueOf(currentLocation.getLongitude());

         accuracy = String.valueOf(currentLocation.getAccuracy());
      }

      // Sends the job id, the literal points=false and the location, with the city code and the
      // task's HTTP timeout passed to the builder.
      HailoRequestBuilder requestBuilder = new HailoRequestBuilder(cityCode, getHttpTimeout()).addParam("job",
         jobId).addParam("points", "false").addLocation(latitude, longitude, accuracy);

      return requestBuilder.buildGet(app, "/job/info");
   }

   @Override
   public Parcelable parseResponse(JSONObject resp) throws Exception
   {
      return JobInfoResponse.create(resp);
   }

   @Override
   public boolean stopPolling(Parcelable response)
   {
      // Starts at true, so polling stops when no driver is cached or the driver has no current
      // job. With a current job, a null or non-JobInfoResponse response keeps polling. A
      // "driver-arrived" state gives false (keep polling), and a "customer-scrub" state gives true
      // (stop).
      boolean stopPollingForMeterUpdates = true;

      if ((this.app.getCache().getDriver() != null) && (this.app.getCache().getDriver().getCurrentJob() != null))
      {
         if ((response != null) && (response instanceof JobInfoResponse))
         {
            // Keep polling only while the job is still in progress
            String lastState = ((JobInfoResponse)response).getLastState();
            // Only these three states keep polling; any other state, including null, leaves the
            // result at true.
            if ("driver-accept".equals(lastState) || "driver-arrived".equals(lastState) || "driver-pob".equals(lastState))
            {
               stopPollingForMeterUpdates = false;
            }
         }
         else
         {
            stopPollingForMeterUpdates = false;
         }
      }

      return stopPollingForMeterUpdates;
   }

   @Override
   public Map<String, String> getTaskParams()
   {
      Map<String, String> params = new HashMap<String, String>();

      params.put(DRIVER_ID_KEY, driverId);
      params.put(JOB_ID_KEY, jobId);
      params.put(CITY_CODE, cityCode);

      return params;
   }

   /**
    * Rebuilds the task from a map written by `getTaskParams`. Missing keys give null fields rather
    * than an exception; any exception thrown in the constructor is logged and null is returned.
    */
   public static NonBlockingTask create(HailoDriverApplication application, Map<String, String> params)
   {
      NonBlockingTask jobInfoTask = null;

      try
      {
         String driverId = params.get(DRIVER_ID_KEY);
         String jobId = params.get(JOB_ID_KEY);
         String cityCode = params.get(CITY_CODE);

         jobInfoTask = new JobInfoTask(application, driverId, jobId, cityCode);
      }
      catch (Exception e)
      {
         Log.e(TAG, "Failed to create " + TAG + " from params", e);
      }

      return jobInfoTask;
   }

   @Override
   public void modifyCacheBeforeQueuing()
   {
      //Left empty on purpose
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
      // Writes the job with this id to the database through the base class helper.
      updateJobInDbByJobId(jobId);
   }

   @Override
   public void modifyCacheAfterSuccessfulExecution(Parcelable processedResponse)
   {
      // `updateJobData` needs a cached driver, but `scrubJobIfNeeded` runs either way and checks
      // for the driver itself.
      final Driver driver = this.app.getCache().getDriver();
      if (driver != null)
      {
         updateJobData(this.app, driver, processedResponse, this.cityCode, this.jobId);
      }
      // The cast relies on `parseResponse` in this class returning a `JobInfoResponse`.
      scrubJobIfNeeded(this.app, (JobInfoResponse) processedResponse, jobId);
   }

   /**
    * Opens the scrub screen when the server reports the job as ended. With a cached driver, it
    * returns silently in three cases: the job is on board and the customer scrubbed it, the job is
    * not in the driver's list, or the shift id is "0". Without a cached driver none of these
    * checks apply, so only the state decides.
    */
   public static void scrubJobIfNeeded(HailoDriverApplication app, JobInfoResponse response, String jobId)
   {
      String jobTerminatedType = response.getLastState();

      Driver driver = app.getCache().getDriver();

      if (driver != null)
      {
         // Driver is already on board for this job and the customer scrubbed it: don't notify
         HailoJob job = driver.getJob(jobId);
         if (job != null && "driver-pob".equals(job.getState())
            && "customer-scrub".equals(jobTerminatedType))
         {
            return;
         }
         // If job did not exist in the active job list we should not let the
         // activity be started
         if (job == null)
         {
            return;
         }
         // Ignore the scrub when the driver has no shift
         if ("0".equals(driver.getShiftId()))
            return;
      }

      // Get scrub message or -1 if not scrubbed
      int scrubMessageId = getScrubMessageId(jobTerminatedType);
      // Only "customer-scrub" and "system-cancel" give a non-negative message id; every other
      // state skips the screen and the debug events.
      if (scrubMessageId >= 0)
      {
         // The job is looked up again here because the driver may be null, in which case the job
         // stays null and the on-board and shift checks were skipped.
         HailoJob job = null;
         if (driver != null)
         {
            job = driver.getJob(jobId);
         }

         // `FLAG_ACTIVITY_NEW_TASK` is required by Android when an activity is started from the
         // application context rather than from an activity.
         Intent intent = new Intent(app, JobScrubActivity.class).putExtra("extra_scrub_message",
            scrubMessageId).putExtra("extra_job_id", jobId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         app.startActivity(intent);
         // The debug event text depends on the job. A customer scrub of a known pay-with-Hailo job
         // is logged as checkinScrubReceivedPWH, and any other customer scrub as
         // jobCustomerScrubReceived.
         if ("customer-scrub".equals(jobTerminatedType))
         {
            StringBuilder scrubCauseDebug = new StringBuilder();
            if (job != null && job.isPayWithHailo())
            {
               scrubCauseDebug.append("checkinScrubReceivedPWH");
            }
            else
            {
               scrubCauseDebug.append("jobCustomerScrubReceived ");
            }
            SystemEventUtils.sendDebugJobEvent(app, jobId, scrubCauseDebug.toString());
         }
         else if ("system-cancel".equals(jobTerminatedType))
         {
            SystemEventUtils.sendDebugJobEvent(app, jobId, "jobSystemScrubReceived ");
         }
      }
   }

   /**
    * Maps the terminal state to a string resource id, or -1 when the state is not a scrub;
    * resource ids are non-negative, so callers test for >= 0.
    */
   private static int getScrubMessageId(String jobTerminatedType)
   {
      // Display an error dialogue to the user explaining what's happened
      int scrubMessageId = -1;

      if ("customer-scrub".equals(jobTerminatedType))
      {
         scrubMessageId = R.string.early_scrub_body;
      }
      else if ("system-cancel".equals(jobTerminatedType))
      {
         scrubMessageId = R.string.system_scrub_body;
      }

      return scrubMessageId;
   }

   /**
    * Applies a job info response to the matching cached job. Nothing changes when the response is
    * null, the job is not in the driver's list, or the response job id differs from the job's id,
    * which guards against a reply for a different job. When the server autotip differs from the
    * local value, a `TipUpdateAckTask` is scheduled. Autotip, meter and meter type are then
    * updated and the driver is saved.
    */
   public static void updateJobData(HailoDriverApplication app, Driver driver, Parcelable processedResponse, String cityCode, String jobId)
   {
      JobInfoResponse response = (JobInfoResponse) processedResponse;

      HailoJob job = driver.getJob(jobId);
      // Check JobId is the same, in order to avoid race conditions and
      // prevent use of invalid response
      if (response != null && job != null && response.getResponseJobId() != null
         && response.getResponseJobId().equals(job.getJobId()))
      {
         // Server says autotip is different so correct ourselves
         if (response.getAutotip() != job.getAutoTip())
         {
            // The location defaults to "0" values, the same way as in `createHttpRequest`.
            Location location = app.getHailoLocationClient().getLastLocation();

            String latitude = "0", longitude = "0", accuracy = "0";

            if (location != null)
            {
               latitude = String.valueOf(location.getLatitude());
               longitude = String.valueOf(location.getLongitude());
               accuracy = String.valueOf(location.getAccuracy());
            }

            // TipUpdateAckTask requires sensedTs to be in seconds
            long sensedTimestamp = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

            // The ack carries the server's autotip value, the current city's super unit multiplier
            // and the seconds timestamp.
            TransactionManagerService.scheduleNonBlockingTask(new TipUpdateAckTask(app, jobId,
               sensedTimestamp, latitude, longitude, accuracy, response.getAutotip(), I18nManager.getCity()
                  .getSuperUnitMultiplier(), cityCode), app);
         }

         // Update job with autotip provided by server
         job.setAutoTip(response.getAutotip());
         // If useLastFare, always update meter. Otherwise only update meter
         // if meter sent by server is higher than the previous value
         if (!Double.isNaN(response.getMeter()) && (job.isUseLastFare() || response.getMeter() > job.getServerMeter()))
         {
            // Example: the server sends 12.5 and the cached meter is 13.0. With useLastFare false,
            // 13.0 is kept; with useLastFare true, 12.5 is stored. A NaN meter is never applied.
            job.setServerMeter(response.getMeter());
         }
         job.setMeterType(response.getMeterType());

         // Saves the driver so that the autotip, meter and meter type changes made above are
         // persisted together.
         driver.save(app);
      }
   }
}
