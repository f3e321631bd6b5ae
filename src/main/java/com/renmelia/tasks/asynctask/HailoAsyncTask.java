package com.renmelia.tasks.asynctask;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The AsyncTask contract on a pool that grows as needed: onPreExecute runs on the thread that calls
 * execute, doInBackground on a pool thread, and onProgressUpdate and onPostExecute on the main
 * looper. Tasks do not wait for each other, so a long-running one (such as the messaging
 * reader) does not hold up the rest. Each task runs once.
 */
public abstract class HailoAsyncTask<Params, Progress, Result> {

    public enum Status {
        /** Not executed yet. */
        PENDING,
        /** execute was called and onPostExecute has not run yet. */
        RUNNING,
        /** onPostExecute has run. */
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
                return postResult(doInBackground(params));
            }
        });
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
                onPostExecute(result);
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

    public final boolean isCancelled() {
        return future != null && future.isCancelled();
    }

    public final Status getStatus() {
        return status;
    }
}
