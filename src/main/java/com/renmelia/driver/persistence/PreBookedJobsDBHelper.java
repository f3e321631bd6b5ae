/*
 * Keeps a local copy of pre-booked jobs in the pre_booked_jobs table, with inserts, a full
 * replace, removal, update and reads. Each public method submits a task to the executor taken from
 * the DBOpenHelper and returns a Future. The task opens a database handle, calls the private
 * helpers that share that handle, and closes it in finally. Each job is written as its JSON form
 * in the params column, next to job_id, pickup_time and status. Reads rebuild a job from params
 * alone, so the other columns serve only for matching and ordering.
 */
package com.renmelia.driver.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.renmelia.driver.model.job.PreBookedJob;
import com.renmelia.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.JSONException;

public class PreBookedJobsDBHelper {

    private static final String TAG = PreBookedJobsDBHelper.class.getName();
    private DBOpenHelper dbHelper;
    private final ExecutorService executor;

    public PreBookedJobsDBHelper(DBOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
        this.executor = dbHelper.getExecutorService();
    }

    /*
     * WRITE METHODS
     */

    public Future<Void> insert(final PreBookedJob job) {
        return this.executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // getWritableDatabase runs outside the try. If it fails, the error reaches the
                // caller through the Future instead of being logged.
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                try {
                    insertJob(job, db);
                    return null;
                } catch (SQLException e) {
                    Log.e(TAG, "insert pre booked job failed", e);
                    return null;
                } finally {
                    if (db != null)
                        db.close();
                }
            }
        });
    }
    /**
     * Populates the database - removes all entries and inserts those.
     * @param preBookedJobs A list of jobs to add to the db
     */
    public Future<Void> populate(final List<PreBookedJob> preBookedJobs) {
        return this.executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Log.d(TAG, "reinserting list of jobs");
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                try {
                    db.beginTransaction();
                    db.delete("pre_booked_jobs", null, null);
                    for (PreBookedJob preBookedJob : preBookedJobs) {
                        insertJob(preBookedJob, db);
                    }
                    db.setTransactionSuccessful();
                    return null;
                } catch (SQLException e) {
                    Log.e(TAG, "reinserting list of jobs failed", e);
                    return null;
                } finally {
                    if (db != null) {
                        // endTransaction must come before close. It commits only if
                        // setTransactionSuccessful was reached.
                        db.endTransaction();
                        db.close();
                    }
                }
            }
        });
    }
    public Future<Void> remove(final String jobId) {
        return this.executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                try {
                    // Deletes every row with this job id. No match is not an error.
                    db.delete("pre_booked_jobs", "job_id" + " =?", new String[] {jobId});
                    return null;
                } catch (SQLException e) {
                    Log.e(TAG, String.format("removing job[%s] failed", jobId), e);
                    return null;
                } finally {
                    if (db != null)
                        db.close();
                }
            }
        });
    }

    public Future<Void> updateJob(final PreBookedJob job) {
        return executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Log.d(TAG, "Updating job " + job);
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                try {
                    // Overwrites all four columns, job_id included, from the job's current values
                    // for rows matching its id.
                    db.update("pre_booked_jobs", getContentValues(job), "job_id" + "=?", new String[] {job.getJobId()});
                    return null;
                } catch (SQLException e) {
                    Log.e(TAG, "Failed to update job", e);
                    return null;
                } finally {
                    if (db != null) {
                        db.close();
                    }
                }
            }
        });
    }

    /*
     * READ METHODS
     */

    public Future<PreBookedJob> getById(final String jobId) {
        return executor.submit(new Callable<PreBookedJob>() {
            @Override
            public PreBookedJob call() throws Exception {
                Log.d(TAG, String.format("retrieving job by id[%s]", jobId));
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                try {
                    // Delegates to the private overload below, which reuses this open handle.
                    return getById(db, jobId);
                } catch (SQLException e) {
                    Log.e(TAG, "getting next job failed", e);
                    return null;
                } finally {
                    if (db != null) {
                        db.close();
                    }
                }
            }
        });
    }

    private PreBookedJob getById(SQLiteDatabase db, String jobId) {
        // Passing null columns selects every column, which getJob needs because it reads params by
        // name.
        Cursor c = db.query("pre_booked_jobs", null, "job_id" + " =?", new String[] {jobId}, null, null, null);
        try {
            return getOneOrNull(c);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Resolves to all jobs ordered by pickup_time ascending, or to an empty list if the read
     * fails.
     */
    public Future<List<PreBookedJob>> getAll() {
        return executor.submit(new Callable<List<PreBookedJob>>() {
            @Override
            public List<PreBookedJob> call() throws Exception {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                try {
                    return getAll(db);
                } catch (SQLException e) {
                    Log.e(TAG, "getting next job failed", e);
                    return Collections.emptyList();
                } finally {
                    if (db != null) {
                        db.close();
                    }
                }
            }
        });
    }

    private List<PreBookedJob> getAll(SQLiteDatabase db) {
        Cursor c = db.query("pre_booked_jobs", null, null, null, null, null, "pickup_time");
        try {
            return getJobs(c);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Resolves to the row with the smallest pickup_time, that is the earliest pickup, or null when
     * the table is empty. SQL errors are not caught here and surface through the Future.
     */
    public Future<PreBookedJob> getNext() {
        return executor.submit(new Callable<PreBookedJob>() {
            @Override
            public PreBookedJob call() throws Exception {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                Cursor c = null;
                try {
                    c = db.query("pre_booked_jobs", null, null, null, null, null, "pickup_time");
                    return getOneOrNull(c);
                } finally {
                    if (c != null) {
                        c.close();
                    }
                    if (db != null) {
                        db.close();
                    }
                }
            }
        });
    }

    /**
     * Only the first cursor row is used. Null means the query matched nothing.
     */
    private PreBookedJob getOneOrNull(Cursor c) {
        if (c.moveToFirst()) {
            PreBookedJob preBookedJob = getJob(c);
            Log.d(TAG, String.format("found job[%s]", preBookedJob.getJobId()));
            return preBookedJob;
        }
        return null;
    }

    /**
     * The row id from insert is returned, but both callers ignore it.
     */
    private Long insertJob(PreBookedJob job, SQLiteDatabase db) {
        Log.d(TAG, "inserting a job: " + job);
    	ContentValues newValues = getContentValues(job);
        return db.insert("pre_booked_jobs", null, newValues);
    }

    private ContentValues getContentValues(PreBookedJob job) {
        ContentValues newValues = new ContentValues();
        newValues.put("job_id", job.getJobId());
        // pickup_time holds the numeric value from getTime(). Ascending sorts in getAll and
        // getNext depend on that column.
        newValues.put("pickup_time", job.getPickup().getTime());
        newValues.put("status", job.getStatus().name());
        try {
            newValues.put("params", job.toJson());
        } catch (JSONException e) {
            // A JSON failure becomes unchecked. It is not caught by the SQLException handlers and
            // fails the task.
            throw new RuntimeException(e);
        }
        return newValues;
    }

    private List<PreBookedJob> getJobs(Cursor c) {
        List<PreBookedJob> preBookedJobs = new ArrayList<PreBookedJob>();
        // On an empty cursor, moveToFirst leaves the position after the last row. isAfterLast is
        // then true at once, and an empty list is returned.
        c.moveToFirst();
        while (!c.isAfterLast()) {
        	PreBookedJob preBookedJob = getJob(c);
            preBookedJobs.add(preBookedJob);
            c.moveToNext();
        }
        return preBookedJobs;
    }

    private PreBookedJob getJob(Cursor c) {
        String params = getParams(c);
        try {
            return PreBookedJob.fromJson(params);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private String getParams(Cursor c) {
        // getColumnIndex returns -1 when the cursor lacks params, so the query must include that
        // column.
        return c.getString(c.getColumnIndex("params"));
    }
}
