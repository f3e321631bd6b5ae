package com.renmelia.driver.services.aux_tasks;

import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.tasks.asynctask.HailoAsyncTask;
import com.renmelia.utils.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <p>
 * This class is an abstract worker task that serves as a template for an async worker task that runs continuously until stopped or other condition is
 * met (ex: true returned in {@link #shouldStop()}).
 * </p>
 * <p>
 * Overriding the {@link #shouldStop()} might be optional if the only stop reason is force stop or stopping when empty queue. Otherwise, users should
 * implement their own stop reason and also call it beside default stop decisions.
 * </p>
 * <p>
 * The class runs in a thread, the {@link #doInBackground(Void...)}. Will poll permanently (or until stop/term conditions are met) the queue for
 * new tasks and execute them (a default behavior of the template and can be reversed by the children classes in
 * {@link #sendRequest(Object)}) sending the request to the server and returning the error code from the server back to the
 * {@link #doInBackground(Void...)} thread. After that, on the same thread {@link #doInBackground(Void...)}, {@link #handleSuccess(Object, Parcelable)}
 * or {@link #handleError(Object, int, Parcelable)} is called, reporting the error and allowing the children to handle it in background. On the UI
 * thread (similar to {@link android.os.AsyncTask#onPostExecute(Object)}) {@link #onProgressUpdate(Pair...)} is called and then
 * {@link #handleSuccessOnUiThread(Pair)} with the initial task and the result object returned from the {@link #sendRequest(Object)}.
 * </p>
 * <p>
 * If an object is found to be not retrievable from the queue (returned object is null), the task will await waken-up. It can be waken up by calling
 * the {@link #stopWhenEmptyQueue()}, {@link #trySignal()} or {@link #forceStop()}. 2 types of notifications usually would happen from users of this
 * class: 1= the queue is not empty and 2= the object reader doesn't expect to ever comeback not null.
 * </p>
 */
public abstract class WorkerTemplateTask<T> extends HailoAsyncTask<Void, Pair<T, Parcelable>, Void> {
    /**
     * 30 seconds
     */
    public static final int TIMEOUT_BETWEEN_POLLS_MILLIS = (int) TimeUnit.SECONDS.toMillis(30);

    public final String TAG = getClass().getSimpleName();
    private final HailoDriverApplication app;
    private final Condition notEmptyQueue;
    private final Lock executionLock;
    private int timeoutBetweenPollsInMillis;
    /**
     * If this flag is true, the queue will be polled and when a loop fetches null will just stop the task.
     * Use trySignal() to cause the queue listener to be notified of a new object being enqueued.
     */
    private volatile boolean stopWhenEmptyQueue = false;
    /**
     * If this flag is set, no matter what happens, stop doInBackground().
     */
    private volatile boolean forceStop = false;
    private IdleTimeoutChecker idleTimeoutChecker;

    /**
     * Specify how the async task polls for new objects from the queue. The timeout specifies how long we want to
     * wait for a signal to arrive when the queue is empty.
     */
    public WorkerTemplateTask(HailoDriverApplication app, int timeoutBetweenPollsInMillis) {
        // -1 turns the idle timeout off; it is the only non-positive value the checker accepts.
        this(app, timeoutBetweenPollsInMillis, -1, null);
    }

    /**
     * In same cases the idle time is not enough, if we just want to wait for a specific amount of
     * time without having a new progress, use this Constructor.
     */
    public WorkerTemplateTask(HailoDriverApplication app, int timeoutBetweenPollsInMillis,
                              int maxIdleTimeoutInMillis, IdleListener idleListener) {
        this.app = app;
        executionLock = new ReentrantLock();
        idleTimeoutChecker = new IdleTimeoutChecker(maxIdleTimeoutInMillis, idleListener);
        // The condition belongs to executionLock, so awaiting or signalling it requires holding
        // that lock.
        notEmptyQueue = executionLock.newCondition();
        this.timeoutBetweenPollsInMillis = timeoutBetweenPollsInMillis;
    }

    /**
     * Implement this to do whatever the extend feature needs to achieve. It can fetch some other data (read from queues, place other results in queue
     * or fire up broadcasts etc.) so it's not really request per se.
     */
    protected abstract Pair<Integer, Parcelable> sendRequest(T object);

    /**
     * Called after the sendRequest. Implement this method to handle the success case.
     *
     * @param parcelable Result of the {@link #sendRequest(Object)}.
     */
    protected abstract void handleSuccess(T initialObject, Parcelable parcelable);

    /**
     * Called after the sendRequest. Implement this method to handle the success case, on the UI thread.
     *
     * @param progressInfo The initial object and the result of the {@link #sendRequest(Object)}.
     */
    protected abstract void handleSuccessOnUiThread(Pair<T, Parcelable> progressInfo);

    /**
     * Called after the sendRequest. Implement this method to handle the failure case.
     */
    protected abstract void handleError(T initialObject, int errorCode, Parcelable parcelable);

    /**
     * Populate this with your queue read implementation. You can and should provide polling mechanism here.
     */
    protected abstract T readNextObject();

    /**
     * Call this method and do not call {@link #trySignal()} if you want this task to be fully stopped
     * once the queue is found to be empty.
     */
    public void stopWhenEmptyQueue() {
        // The flag is set before signalling so a woken loop sees it on its next check.
        stopWhenEmptyQueue = true;
        trySignal();
    }

    /**
     * Call this method to force async task stop.
     */
    public void forceStop() {
        forceStop = true;
        trySignal();
    }

    /**
     * Try to wake a thread waiting on the task. The thread wakes only if there is not other thread executing
     * {@link #doInBackground(Void...)} IN MUTEX.
     */
    public void trySignal() {
        // While the worker is in await() the lock is free and tryLock succeeds. While it is
        // processing an item, the signal is skipped, and the worker reads the queue again before
        // it next waits.
        if (executionLock.tryLock()) {
            notEmptyQueue.signalAll();
            executionLock.unlock();
        }
    }

    /**
     * Override if you want to stop the task for a different reason other than explained above in the doc class (like stopping it when a specific
     * timeout is reached). Always call it from where you mean to make a decision based on it.
     */
    protected boolean shouldStop() {
        return false;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Thread.currentThread().setName("HailoAsyncTask in:" + String.valueOf(getClass()));
        // Idle time is measured from the start of the run, not from construction.
        idleTimeoutChecker.reset();
        while (!forceStop) {
            executionLock.lock();
            try {
                T initialObject;
                do {
                    initialObject = readNextObject();
                    // If no object found, await until someone adds more data on the queue.
                    if (initialObject == null && !stopWhenEmptyQueue && !forceStop) {
                        Log.d(TAG, "nothing to read in " + String.valueOf(getClass())
                                + ", awaiting on:" + notEmptyQueue);
                        if (shouldStop()) {
                            Log.d(TAG, "finishing doInBackground");
                            return null;
                        }
                        // The idle check runs only on an empty queue, once per poll. With a 60 s
                        // idle limit and 30 s polls, the listener fires roughly 60 to 90 s after
                        // the last item.
                        idleTimeoutChecker.notifyIfTimeoutExpired();
                        // Whether woken by a signal or by the timeout, the loop calls
                        // readNextObject again.
                        notEmptyQueue.await(timeoutBetweenPollsInMillis, TimeUnit.MILLISECONDS);
                    } else {
                        break;
                    }
                } while (true);
                // An empty API token ends the task; the object just read is not sent.
                if (forceStop || TextUtils.isEmpty(app.getPreferences().getApiToken())) {
                    Log.d(TAG, "finishing doInBackground");
                    return null;
                }
                // Reaching here with null means stopWhenEmptyQueue was set and the queue is empty.
                if (initialObject == null) {
                    // The queue is empty and we were asked to stop when it is
                    Log.d(TAG, "finishing doInBackground");
                    return null;
                }

                idleTimeoutChecker.updateArrived();

                Pair<Integer, Parcelable> resultStatus = sendRequest(initialObject);

                // Code 0 means success; any other code goes through error(). A null result throws
                // and is handled by the catch below.
                if (resultStatus.first.intValue() == 0) {
                    handleSuccess(initialObject, resultStatus.second);
                    publishProgress(new Pair<T, Parcelable>(initialObject, resultStatus.second));
                } else {
                    error(initialObject, resultStatus.first, resultStatus.second);
                }
            } catch (Exception e) {
                Log.e(TAG, "Something went wrong", e);
                // An exception ends the task unless it was told to stop when the queue is empty;
                // in that case it keeps going.
                if (!stopWhenEmptyQueue) {
                    Log.d(TAG, "finishing doInBackground");
                    return null;
                }
            } finally {
                // The lock is released after every item so trySignal can acquire it between items.
                executionLock.unlock();
            }
        }
        Log.d(TAG, "finishing doInBackground");
        return null;
    }

    @Override
    protected void onProgressUpdate(Pair<T, Parcelable>... infos) {
        // Only the first pair is handled; doInBackground publishes one pair per call.
        handleSuccessOnUiThread(infos[0]);
    }

    private void error(T initialObject, int errorCode, Parcelable data) {
        Log.e(TAG, new StringBuilder()
                .append("taskExecutionFailed for task:")
                .append(initialObject.getClass().getSimpleName())
                .append(" error: ")
                .append(errorCode)
                .append(" details: ")
                .append(data != null ? data.toString() : "none")
                .toString());

        // Session-ending codes stop the loop and invalidate the session; handleError is not called
        // for them.
        if (ErrorCodes.shouldLogUserOutServer(errorCode)) {
            forceStop = true;
            app.invalidateSession();
        } else {
            handleError(initialObject, errorCode, data);
        }
    }

    /**
     * The idle timeout checker.
     */
    private class IdleTimeoutChecker {

        /**
         * Time-stamp of last time seen an active task.
         */
        private long lastActiveTimestamp;

        private int maxIdleTimeout = -1;
        private IdleListener idleListener;


        public IdleTimeoutChecker(int maxIdleTimeoutInMillis, IdleListener idleListener) {
            // Allowed values are -1, meaning disabled, or any positive number of milliseconds.
            if (maxIdleTimeoutInMillis <= 0 && maxIdleTimeoutInMillis != -1) {
                throw new IllegalArgumentException(
                        "maxIdleTimeoutInMillis should be positive");
            }
            this.idleListener = idleListener;
            maxIdleTimeout = maxIdleTimeoutInMillis;
            reset();
        }

        /**
         * Reset counters, basically tells that there is a active task at this moment.
         */
        public void reset() {
            lastActiveTimestamp = SystemClock.elapsedRealtime();
        }

        /**
         * Tell that an update arrived, now we have a new active task to monitor.
         */
        public void updateArrived() {
            lastActiveTimestamp = SystemClock.elapsedRealtime();
        }

        public boolean isIdleTimeoutReached() {
            // With a limit of 60000 and last activity at 10000, at 70001 the gap is 60001 > 60000,
            // so the limit is reached.
            return maxIdleTimeout != -1 &&
                    (SystemClock.elapsedRealtime() - lastActiveTimestamp > maxIdleTimeout);
        }

        public void notifyIfTimeoutExpired() {
            if (isIdleTimeoutReached()) {
                // The timestamp is reset before the callback, so the listener fires at most once
                // per full idle period.
                reset();
                if (idleListener != null) {
                    idleListener.onTaskIdle();
                }
            }
        }

    }

    public interface IdleListener {
        void onTaskIdle();
    }

}
