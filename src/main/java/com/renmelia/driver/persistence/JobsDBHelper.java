package com.renmelia.driver.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.model.job.HailoJob;
import com.renmelia.driver.model.job.JobFactory;
import com.renmelia.utils.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Jobs table access. Public methods run on the executor from DBOpenHelper and return Futures. The
 * private nonExecutor methods run on the calling thread and accept an already open database, so
 * one connection can serve a read followed by a write.
 */
public class JobsDBHelper {

    private static final String TAG = JobsDBHelper.class.getSimpleName();

    /** The underlying database */
    private final DBOpenHelper dbHelper;

    private final HailoDriverApplication app;

    private ExecutorService executor;

    public JobsDBHelper(HailoDriverApplication app, DBOpenHelper openHelper) {
        this.dbHelper = openHelper;
        this.app = app;
        executor = openHelper.getExecutorService();
    }

    /**
     * Inserts a job into the database, <b>without</b> running in executor so that compound
     * transactions are supported.
     *
     * @param job job
     * @param db optional database. If not null, then it does not close the db!
     */
    private Long nonExecutorInsert(HailoJob job, SQLiteDatabase db) {
        // Returns 0 when an SQLException is caught. SQLiteDatabase.insert itself returns -1 on
        // error, so callers can see either 0 or -1 for a failed insert.
        long newId = 0;
        boolean openedLocally = false;
        try {
            if (db == null) {
                db = dbHelper.getWritableDatabase();
                openedLocally = true;
            }
            newId = db.insert("jobs", null, job.getContentValuesForUpdate());
        } catch (SQLException e) {
            Log.e(TAG, "Insert into table failed", e);
            newId = 0;
        } finally {
            // Close only a database opened here; a caller-supplied one stays open for the caller.
            if (db != null && openedLocally) {
                db.close();
            }
        }
        return newId;
    }

    public Future<Long> insert(final HailoJob job) {
        return executor.submit(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return nonExecutorInsert(job, null);
            }
        });
    }

    /**
     * Updates the job by its internal db id and, if that succeeds, saves the driver
     */
    public Future<Integer> update(final Driver driver, final HailoJob job) {
        return executor.submit(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                int rows = 0;
                // A null driver or job is logged with its stack and yields 0, without touching the
                // database.
                if (driver != null && job != null) {
                    try {
                        rows = nonExecutorUpdateByJobDbId(job, null);
                        if (rows > 0) {
                            driver.save(app);
                        }
                    } catch (SQLException e) {
                        Log.e(TAG, "Update driver failed", e);
                        rows = 0;
                    }
                } else {
                    Log.logStack(TAG, "driver or job null " + driver + " " + job);
                }

                return rows;
            }
        });
    }

    /**
     * Updates a job using the internal db id, running in the executor.
     *
     * @param job job
     */
    public Future<Integer> updateByJobDbId(final HailoJob job) {
        return executor.submit(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // job must not be null. getJobDbId() runs before the null check in
                // nonExecutorUpdate, so a null job surfaces as an ExecutionException from the
                // Future.
                return nonExecutorUpdate(job, null, "internal_id=?", job.getJobDbId());
            }
        });
    }

    /**
     * Updates a job using the internal db id, <b>without</b> running in executor so that compound
     * transactions are supported.
     *
     * @param job job
     * @param db optional database. If not null, then it does not close the db!
     */
    private Integer nonExecutorUpdateByJobDbId(HailoJob job, SQLiteDatabase db) {
        return nonExecutorUpdate(job, db, "internal_id=?", job.getJobDbId());
    }

    /**
     * Updates a job using the Hailo id, <b>without</b> running in executor so that compound
     * transactions are supported.
     *
     * @param job job
     * @param db optional database. If not null, then it does not close the db!
     */
    private Integer nonExecutorUpdateByJobId(HailoJob job, SQLiteDatabase db) {
        return nonExecutorUpdate(job, db, "job_id=?", job.getJobId());
    }

    /**
     * Updates a job, <b>without</b> running in executor so that compound transactions are
     * supported.
     *
     * @param job job
     * @param db optional database. If not null, then it does not close the db!
     */
    private Integer nonExecutorUpdate(HailoJob job, SQLiteDatabase db, String selection, String... params ) {
        // Returns the number of matched rows; it is 0 for a null job, no match, or a caught
        // SQLException.
        int updated = 0;
        if (job == null) {
            Log.logStack(TAG, "job is null " + job);
        } else {
            boolean openedLocally = false;
            try {
                if (db == null) {
                    db = dbHelper.getWritableDatabase();
                    openedLocally = true;
                }
                ContentValues values = new ContentValues();
                values.putAll(job.getContentValuesForUpdate());
                // The whole row from the job's content values is written where the selection
                // matches, by internal_id or job_id.
                updated = db.update("jobs", values, selection, params);
            } catch (SQLException e) {
                Log.e(TAG, "Update job failed", e);
                updated = 0;
            } finally {
                if (db != null && openedLocally) {
                    db.close();
                }
            }
        }
        return updated;
    }

    /**
     * Get job by id from table
     * @param jobId the job id of the job we are looking for
     * @return the job or null
     */
    public Future<HailoJob> getJobByJobId(final String jobId) {
        return executor.submit(new Callable<HailoJob>() {
            @Override
            public HailoJob call() throws Exception {
                return nonExecutorGetJobByJobId(null, jobId);
            }
        });
    }

    /**
     * Get job by internal id from table
     * @param jobDbId the internal id of the job we are looking for
     * @return the job or null
     */
    public Future<HailoJob> getJobByDbId(final String jobDbId) {
        return executor.submit(new Callable<HailoJob>() {
            @Override
            public HailoJob call() throws Exception {
                return nonExecutorGetJob(null, "internal_id=?", new String[] {jobDbId});
            }
        });
    }

    private HailoJob nonExecutorGetJobByJobId(SQLiteDatabase db, String jobId) {
        return nonExecutorGetJob(db, "job_id=?", new String[] {jobId});
    }

    /**
     * Only the first matching row is built. The result is null when nothing matches or the query
     * fails.
     */
    private HailoJob nonExecutorGetJob(SQLiteDatabase db, String selection, String[] selectionArgs) {
        HailoJob result = null;
        Cursor crsr = null;
        boolean openedLocally = false;
        try {
            if (db == null) {
                db = dbHelper.getReadableDatabase();
                openedLocally = true;
            }
            crsr = db.query("jobs", null, selection, selectionArgs,
                    null, null, null, null);

            if (crsr.moveToFirst()) {
                result = JobFactory.createHailoJob(crsr);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Read from table failed", e);
        } finally {
            // The cursor is closed before a locally opened database is closed.
            if (crsr != null) {
                crsr.close();
            }
            if (db != null && openedLocally) {
                db.close();
            }
        }
        return result;
    }

    /**
     * Cleans the given job of customer info
     * @param jobId
     * @return int with number of records changed
     */
    public Future<Integer> removeCustomerInfo(final String jobId) {
        return executor.submit(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                SQLiteDatabase db = null;
                try {
                    // One connection serves both the lookup and the update. It is closed in
                    // finally, which also runs after the return inside the try.
                    db = dbHelper.getWritableDatabase();
                    HailoJob job = nonExecutorGetJobByJobId(db, jobId);
                    if (job != null) {
                        // Customer name and phone become "" and the auto tip 0.0; the full row is
                        // then rewritten by job_id.
                        job.setCustomerName("");
                        job.setCustomerPhone("");
                        job.setAutoTip(0.0);
                        return nonExecutorUpdateByJobId(job, db);
                    }
                } catch (SQLException e) {
                    Log.e(TAG, "Remove customer info failed", e);
                } finally {
                    if (db != null) {
                        db.close();
                    }
                }
                // Reached when the job is not found or an SQLException was caught.
                return 0;
            }
        });
    }

    public Future<Integer> updatePaymentInfo(final String jobId,
            final String paymentId, final String paymentStatus) {
        return executor.submit(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                SQLiteDatabase db = null;
                try {
                    db = dbHelper.getWritableDatabase();
                    HailoJob job = nonExecutorGetJobByJobId(db, jobId);
                    if (job != null) {
                        job.setPaymentId(paymentId);
                        job.setPaymentStatus(paymentStatus);
                    }

                    if (job != null) {
                        // Writes the payment fields back by job_id on the same connection used for
                        // the lookup.
                        return nonExecutorUpdateByJobId(job, db);
                    }
                } catch (SQLException e) {
                    Log.e(TAG, "Update payment info failed", e);
                } finally {
                    if (db != null) {
                        db.close();
                    }
                }

                return 0;
            }
        });
    }
}
