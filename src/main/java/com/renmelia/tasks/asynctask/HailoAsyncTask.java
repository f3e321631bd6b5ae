package com.renmelia.tasks.asynctask;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The AsyncTask contract on a pool that grows as needed: onPreExecute runs on the thread that calls
 * execute, doInBackground on a pool thread, and onProgressUpdate, onPostExecute and onCancelled on
 * the main looper. Tasks do not wait for each other, so a long-running one (such as the messaging
 * reader) does not hold up the rest. Each task runs once.
 */
public abstract class HailoAsyncTask<Params, Progress, Result> {

    public enum Status {
        /** Not executed yet. */
        PENDING,
        /** execute was called and onPostExecute or onCancelled has not run yet. */
        RUNNING,
        /** onPostExecute or onCancelled has run. */
        FINISHED
    }

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "HailoAsyncTask #" + count.getAndIncrement());
            // Pool threads never keep the process alive on their own.
            thread.setDaemon(true);
            return thread;
        }
    };

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(THREAD_FACTORY);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicBoolean taskInvoked = new AtomicBoolean();
    private volatile Status status = Status.PENDING;
    private FutureTask<Result> future;

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    /**
     * Runs on the main looper instead of onPostExecute once the task was cancelled. The result is
     * null when doInBackground never ran.
     */
    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    /**
     * Starts the task and returns it, so that get() can be chained.
     *
     * @throws IllegalStateException if the task was already executed
     */
    @SafeVarargs
    public final HailoAsyncTask<Params, Progress, Result> execute(final Params... params) {
        if (status != Status.PENDING) {
            throw new IllegalStateException("Cannot execute task: the task is " + status);
        }
        status = Status.RUNNING;

        onPreExecute();

        future = new FutureTask<Result>(new Callable<Result>() {
            @Override
            public Result call() throws Exception {
                taskInvoked.set(true);
                return postResult(doInBackground(params));
            }
        }) {
            @Override
            protected void done() {
                // A task cancelled before it started still ends with onCancelled on the main
                // looper.
                if (!taskInvoked.get()) {
                    postResult(null);
                }
            }
        };
        EXECUTOR.execute(future);
        return this;
    }

    /**
     * Called from doInBackground to hand values to onProgressUpdate on the main looper. Nothing is
     * delivered once the task is cancelled.
     */
    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        if (!isCancelled()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onProgressUpdate(values);
                }
            });
        }
    }

    private Result postResult(final Result result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isCancelled()) {
                    onCancelled(result);
                } else {
                    onPostExecute(result);
                }
                status = Status.FINISHED;
            }
        });
        return result;
    }

    /**
     * Waits for doInBackground to finish and returns its result.
     */
    public final Result get() throws InterruptedException, ExecutionException {
        if (future == null) {
            throw new IllegalStateException("The task was not executed");
        }
        return future.get();
    }

    public final Result get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
            TimeoutException {
        if (future == null) {
            throw new IllegalStateException("The task was not executed");
        }
        return future.get(timeout, unit);
    }

    /**
     * Marks the task cancelled, so that onCancelled runs instead of onPostExecute. A task that has
     * not started yet never runs doInBackground; a running one is interrupted only when
     * mayInterruptIfRunning is set.
     *
     * @return false if the task could not be cancelled, typically because it already finished
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled.set(true);
        return future != null && future.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    public final Status getStatus() {
        return status;
    }
}
