/*
 * Base for queued HTTP tasks. Each subclass builds its request in createHttpRequest, turns the
 * JSON reply into a Parcelable, and writes its inputs to a string map with getTaskParams so that a
 * matching static create can rebuild it. The base holds the queue bookkeeping: id, priority,
 * broadcast action and retry state (first failure time, last retry time, retries left), plus retry
 * limits common to every task. Protected helpers let subclasses write the cached driver or a job
 * back to the jobs database, preferring the in-memory current job when ids match. Another helper
 * computes a server-adjusted timestamp that survives serialization.
 */
package com.renmelia.driver.services.nonblocking_tasks;

import android.os.Parcelable;
import android.text.format.DateFormat;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.model.job.HailoJob;
import com.renmelia.driver.network.reponsehandlers.ApiResponseHandler;
import com.renmelia.driver.network.reponsehandlers.HailoApiResponseHandler;
import com.renmelia.driver.services.aux_tasks.RunnableTask;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.utils.Log;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public abstract class NonBlockingTask implements RunnableTask {

    /**
     * Key of the server adjusted task timestamp, in seconds.
     */
    protected static final String ADJUSTED_TIMESTAMP_SECONDS_KEY = "adjusted_timestamp_seconds_key";

    /**
     * Not static: getClass() gives the concrete subclass's name, so logs and the response handler
     * are tagged per task type.
     */
    private final String TAG = getClass().getSimpleName();
    protected HailoDriverApplication app;
    private final String broadcastAction;

    /**
     * How long we are going to keep retrying this task before discarding it.
     */
    public static final int MAXIMUM_RETRY_TIME = (int) TimeUnit.HOURS.toMillis(8);

    /**
     * The interval between this failed task being retried.
     */
    public static final int MINIMUM_RETRY_INTERVAL = (int) TimeUnit.MINUTES.toMillis(5);

    /**
     * The minimum thread loop interval.
     */
    public static final int MINIMUM_LOOP_INTERVAL = (int) TimeUnit.SECONDS.toMillis(30);

    /**
     * 960 equals MAXIMUM_RETRY_TIME divided by MINIMUM_LOOP_INTERVAL: 28,800,000 ms / 30,000 ms.
     */
    public static final int MAXIMUM_RETRY_COUNT = 960;

    /**
     * Stays Integer.MIN_VALUE until setId is called, so toString prints that value for a task not
     * yet given an id.
     */
    private int id = Integer.MIN_VALUE;
    private int priority;
    /**
     * Zero means no failure has been recorded; toString uses this to choose between the short and
     * the full retry report.
     */
    private long firstFailureTime;
    private long lastRetryTime;
    private int retriesLeft;

    /**
     * Priority levels run from 0 to 10 in the order declared; the no-argument constructor uses
     * PRIORITY_LOW.
     */
    public static final int PRIORITY_SUPER_HIGH = 0;

    public static final int PRIORITY_HIGH = 1;

    public static final int PRIORITY_MEDIUM = 2;

    public static final int PRIORITY_LOW = 3;

    public static final int PRIORITY_POLL = 7;

    public static final int PRIORITY_RETRY = 10;

    /**
     * Leaves app null, so the helpers that read app.getCache() or app.getJobsDbHelper() need a
     * task built with the three-argument constructor.
     */
    public NonBlockingTask() {
        this.broadcastAction = null;
        this.priority = PRIORITY_LOW;
    }

    protected NonBlockingTask(HailoDriverApplication app, String broadcastAction, int priority) {
        this.app = app;
        this.broadcastAction = broadcastAction;
        this.priority = priority;
    }

    /**
     * Builds a new handler on every call, tagged with the subclass name and given the app.
     */
    public ApiResponseHandler getResponseHandler() {
        return new HailoApiResponseHandler(app, TAG);
    }

    public long getFirstFailureTime() {
        return firstFailureTime;
    }

    public void setFirstFailureTime(long firstFailureTime) {
        this.firstFailureTime = firstFailureTime;
    }

    public int getRetriesLeft() {
        return retriesLeft;
    }

    public void setRetriesLeft(int retriesLeft) {
        this.retriesLeft = retriesLeft;
    }

    public long getLastRetryTime() {
        return lastRetryTime;
    }

    public void setLastRetryTime(long lastRetryTime) {
        this.lastRetryTime = lastRetryTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getBroadcastAction() {
        return broadcastAction;
    }

    /**
     * Whether polling should stop after the given response.
     */
    public boolean stopPolling(Parcelable response) {
        // The base answer is true for any response, including null.
        return true;
    }

    public void modifyCacheAfterSuccessfulExecution(Parcelable parsedResponse) {
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    protected void updateJobInDbByJobId(final String jobId) {

        // The cached driver is read first so that its current job can be compared with the stored
        // one.
        Driver driver = app.getCache().getDriver();
        HailoJob currentJob = driver.getCurrentJob();

        HailoJob jobFromDb;
        Future<HailoJob> jobFuture = app.getJobsDbHelper().getJobByJobId(jobId);
        try {
            // Blocks the calling thread until the database read finishes; a failed read is logged
            // and nothing is written.
            jobFromDb = jobFuture.get();
        } catch (Exception ex) {
            Log.e(TAG, "Unable to read job", ex);
            return;
        }

        if (jobFromDb == null) {
            Log.e(getClass().getSimpleName(),
                    "Failed to read the job, result is null");
            return;
        } else if (currentJob != null && currentJob.getJobId().equals(jobFromDb.getJobId())) {
            updateJobInDb(currentJob);
        } else {
            updateJobInDb(jobFromDb);
        }
    }

    /**
     * Same rule as updateJobInDbByJobId, but the job is looked up by database id, and when no row
     * is found the method returns without logging.
     */
    protected void updateJobInDbByJobDbId(final String jobDbId) {
        Future<HailoJob> jobFuture = app.getJobsDbHelper().getJobByDbId(jobDbId);
        HailoJob jobFromDb;
        try {
            jobFromDb = jobFuture.get();
            if (jobFromDb == null)
                return;
        } catch (Exception ex) {
            Log.e(TAG, "Unable to read the job", ex);
            return;
        }

        Driver driver = app.getCache().getDriver();
        HailoJob currentJob = driver.getCurrentJob();
        if (currentJob != null && currentJob.getJobId().equals(jobFromDb.getJobId())) {
            updateJobInDb(currentJob);
        } else {
            updateJobInDb(jobFromDb);
        }
    }

    private void updateJobInDb(HailoJob job) {
        if (job == null) {
            Log.e(getClass().getSimpleName(), "Unexpectedly, the job is null!");
        } else {
            Driver driver = app.getCache().getDriver();
            // The job is written together with the driver currently in the cache.
            app.getJobsDbHelper().update(driver, job);
        }
    }

    protected void updateDriverInDb() {
        Driver driver = app.getCache().getDriver();
        driver.save(app);
    }

    /**
     * 15 seconds, i.e. 15,000 ms; SendCrashReportTask and SendFeedbackTask override it with 60,000
     * ms.
     */
    protected int getHttpTimeout() {
        return (int) TimeUnit.SECONDS.toMillis(15);
    }

    /**
     * Whether the task should be retried after a connectivity failure.
     */
    public boolean shouldRetryAfterConnectivityFailure() {
        return true;
    }

    @Override
    public String toString() {
        StringBuilder string = new StringBuilder();
        string.append("Task id: ").append(id).append(" ");
        string.append("Priority: ").append(priority).append(" ");
        if (firstFailureTime == 0) {
            string.append("The task was never retried.");
        } else {
            string.append("Current time: ").append(getFormattedDateTime(System.currentTimeMillis())).append(" ");
            string.append("First failure at: ").append(getFormattedDateTime(firstFailureTime)).append(" ");
            string.append("Time since the first failure occured: ")
                    .append(getFormattedTime(System.currentTimeMillis() - firstFailureTime)).append(" ");
            // Attempts made are counted down from MAXIMUM_RETRY_COUNT: with 950 retries left this
            // prints 10.
            string.append("Retries attended: ").append(MAXIMUM_RETRY_COUNT - retriesLeft).append(" ");
            string.append("Number of retries left: ").append(retriesLeft).append(" ");
            string.append("Last retry time: ").append(getFormattedDateTime(lastRetryTime)).append(" ");
        }

        return string.toString();
    }

    protected String getFormattedDateTime(long timeMilliseconds) {
        // kk is the 1–24 hour field, so a time just after midnight prints as 24 rather than 00.
        return DateFormat.format("kk:mm:ss dd.MM.yyyy", timeMilliseconds).toString();
    }

    protected String getFormattedTime(long timeMilliseconds) {
        // Example: 3,725,000 ms is 3,725 s, giving 1 hour, 62 % 60 = 2 minutes and 5 seconds,
        // printed "1:2:5" with no zero padding; hours are not wrapped at 24.
        long seconds = TimeUnit.MILLISECONDS.toSeconds(timeMilliseconds);
        int hours = (int) (seconds / 3600);
        int minutes = (int) ((seconds / 60) % 60);
        seconds = seconds % 60;

        return String.format(Locale.getDefault(), "%d:%d:%d", hours, minutes, seconds);

    };

    /**
     * Milliseconds in, seconds out: for a new task, 1,500,000 ms becomes 1,500 s before the
     * local-to-server conversion.
     */
    protected static long getAdjustedTimestampInSeconds(HailoDriverApplication app, Map<String, String> taskParams,
            long timestampInMillisNotAdjusted) {

        // A value saved in the params under this key wins, so a task rebuilt from storage keeps
        // the timestamp it was first given instead of being adjusted again; Long.valueOf throws
        // NumberFormatException for non-numeric text.
        String adjustedTimestampSeconds = taskParams.get(ADJUSTED_TIMESTAMP_SECONDS_KEY);
        if (adjustedTimestampSeconds != null) {
            return Long.valueOf(adjustedTimestampSeconds);
        }
        // There is no serialized value, so we are queueing up new task - adjust the current
        // value
        return MiscUtils.convertLocalToServerTime(app,
                TimeUnit.MILLISECONDS.toSeconds(timestampInMillisNotAdjusted));
    }

    /**
     * Must hold every value the subclass's static create reads back; only strings fit, so other
     * types are converted by the subclass, as SendCrashReportTask does with its boolean flag.
     */
    public abstract Map<String, String> getTaskParams();

    /**
     * Hooks around queuing and execution; subclasses leave empty the ones they do not need, while
     * LogoutTask fills modifyCacheBeforeQueuing and persistStateAfterSuccessfulExecution.
     */
    public abstract void modifyCacheBeforeQueuing();

    public abstract void updateDbAfterQueuing();

    public abstract void persistStateAfterFailedExecution(int error);

    public abstract void persistStateAfterSuccessfulExecution(Parcelable parsedResponse);
}
