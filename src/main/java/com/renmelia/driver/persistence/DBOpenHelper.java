/*
 * Creates, opens and upgrades the app's SQLite database of driver points, jobs, queued tasks with
 * their key/value parameters, pre-booked jobs and recent locations. onCreate builds the current
 * schema in one go, while onUpgrade applies only the steps a device's older version lacks, so both
 * paths must end with the same tables. The version-103 step copies rows from the old tasks and
 * taskparams tables into the new tasksv2 and taskparamsv2 tables: it groups the joined rows per
 * task, then writes each task in its own transaction. One single-thread executor is created here
 * and handed out to other helpers, so work they submit to it runs one task at a time.
 */
package com.renmelia.driver.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renmelia.driver.HailoDriverApplication;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This database is used for storing app content.
 *
 */
public class DBOpenHelper extends SQLiteOpenHelper {

    /** Logging tag for this class */
    private static final String TAG = DBOpenHelper.class.getSimpleName();

    /**
     * A single worker thread means database jobs submitted here run in submission order and never
     * overlap.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);

    private boolean isTestRun = false;

    public DBOpenHelper(Context context) {
        // The version number drives onUpgrade; raising it above 103 needs a matching step there.
        // The file name must match getDatabaseFileName.
        super(context, "hailodriver_h2", null, 103);
    }

    public ExecutorService getExecutorService() {
        return executor;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE points (point_id INTEGER PRIMARY KEY, point_shift TEXT, point_job_db_id_v1 TEXT, "
                + "point_job_id TEXT, point_lat REAL, point_lon REAL, "
                + "point_accuracy REAL, point_timestamp INTEGER, point_confidence REAL, point_availability INTEGER);");
        db.execSQL("CREATE INDEX point_id_dsc_idx ON points (point_id DESC );");
        db.execSQL("CREATE TABLE jobs (_id INTEGER PRIMARY KEY AUTOINCREMENT, internal_id TEXT, job_id TEXT, " +
                "start INTEGER, type INTEGER, payment_type INTEGER, state TEXT, driver_id TEXT, payment_status TEXT, " +
                "params TEXT);");
        db.execSQL("CREATE INDEX jobs_start_dsc_idx ON jobs (start DESC );");
        db.execSQL("CREATE INDEX jobs_id_idx ON jobs (job_id );");
        db.execSQL("CREATE INDEX jobs_db_id_dsc_idx ON jobs (internal_id DESC );");
        // These task table statements are the same as those in upgradeTasksToAutoIncrement, so an
        // upgraded database and a fresh one get the same task schema.
        db.execSQL("CREATE TABLE tasksv2 (taskid INTEGER PRIMARY KEY AUTOINCREMENT, tasktype TEXT, " +
                "taskpriority INTEGER, retriesleft INTEGER, lastretry INTEGER, firstfail INTEGER);");
        // This foreign key is not enforced, because onOpen switches foreign key checks off on
        // every writable connection.
        db.execSQL("CREATE TABLE taskparamsv2 (taskid INTEGER, key TEXT, value TEXT, " +
                "FOREIGN KEY (taskid) REFERENCES tasksv2 (taskid));");
        db.execSQL("CREATE INDEX tasks_priority_id_idx_v2 ON tasksv2 (taskpriority,taskid);");
        db.execSQL("CREATE TABLE pre_booked_jobs (_id INTEGER PRIMARY KEY AUTOINCREMENT, job_id TEXT, status TEXT, " +
                "pickup_time INTEGER, params TEXT);");
        db.execSQL("CREATE TABLE recent_locations (_id INTEGER PRIMARY KEY, internal_id TEXT," +
                "driver_id TEXT,name TEXT,lat REAL,lon REAL, timestamp INTEGER);");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if(!db.isReadOnly()) {
            // Disable foreign key enforcement
            db.execSQL("PRAGMA foreign_keys=OFF;");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are cumulative, not exclusive: a database at version 100 runs all three in
        // order, while one at version 102 runs only the task migration.
        if (oldVersion < 101) {
            db.execSQL("CREATE TABLE pre_booked_jobs (_id INTEGER PRIMARY KEY AUTOINCREMENT, job_id TEXT, status TEXT, " +
                    "pickup_time INTEGER, params TEXT);");
        }
        if(oldVersion < 102) {
            db.execSQL("CREATE TABLE recent_locations (_id INTEGER PRIMARY KEY, internal_id TEXT," +
                    "driver_id TEXT,name TEXT,lat REAL,lon REAL, timestamp INTEGER);");
        }
        if (oldVersion < 103) {
            upgradeTasksToAutoIncrement(db);
        }
    }

    /**
     * Where the system keeps the database of the constructor's file name, so the name must stay in
     * step with the constructor.
     */
    public static String getDatabaseFileName(HailoDriverApplication app) {
        return app.getDatabasePath("hailodriver_h2").getPath();
    }

    private void upgradeTasksToAutoIncrement(SQLiteDatabase sqliteDB) {
        sqliteDB.execSQL("CREATE TABLE tasksv2 (taskid INTEGER PRIMARY KEY AUTOINCREMENT, tasktype TEXT, " +
                "taskpriority INTEGER, retriesleft INTEGER, lastretry INTEGER, firstfail INTEGER);");
        sqliteDB.execSQL("CREATE TABLE taskparamsv2 (taskid INTEGER, key TEXT, value TEXT, " +
                "FOREIGN KEY (taskid) REFERENCES tasksv2 (taskid));");
        sqliteDB.execSQL("CREATE INDEX tasks_priority_id_idx_v2 ON tasksv2 (taskpriority,taskid);");
        Cursor crsrTasks = null;
        try {
            // The left outer join yields one row per parameter, and one row with null key and
            // value for a task without parameters. Ordering by priority and then id fixes the
            // order in which tasks are copied, and so the order of their new ids.
            crsrTasks = sqliteDB.query("tasks LEFT OUTER JOIN taskparams ON (tasks.taskid = taskparams.taskid)",
                    new String[] {"tasks.taskid", "tasks.taskpriority", "tasks.retriesleft", "tasks.lastretry",
                        "tasks.firstfail","tasktype","key", "value"},
                    null, null, null, null, "tasks.taskpriority, tasks.taskid", null);

            // With no old tasks there is nothing to copy, and the new tables stay empty.
            if (!crsrTasks.moveToFirst()) {
                return;
            }

            int taskIdCol = crsrTasks.getColumnIndex("taskid");
            int taskTypeCol = crsrTasks.getColumnIndex("tasktype");
            int taskPriorityCol = crsrTasks.getColumnIndex("taskpriority");
            int paramKeyCol = crsrTasks.getColumnIndex("key");
            int paramValueCol = crsrTasks.getColumnIndex("value");
            int taskRetriesCol = crsrTasks.getColumnIndex("retriesleft");
            int taskRetryTimeCol = crsrTasks.getColumnIndex("lastretry");
            int taskFirstFailCol = crsrTasks.getColumnIndex("firstfail");


            // A LinkedHashMap keeps the query's priority/id order while merging the several joined
            // rows of one task into a single entry.
            Map<Integer, JobParams> allJObs = new LinkedHashMap<Integer, JobParams>();

            do {
                int taskId = crsrTasks.getInt(taskIdCol);

                long retryTime = crsrTasks.getLong(taskRetryTimeCol);
                int taskPriority = crsrTasks.getInt(taskPriorityCol);
                long firstFailTime = crsrTasks.getLong(taskFirstFailCol);
                String taskType = crsrTasks.getString(taskTypeCol);
                int retries = crsrTasks.getInt(taskRetriesCol);
                String paramKey = crsrTasks.getString(paramKeyCol);
                String paramValue = crsrTasks.getString(paramValueCol);

                JobParams job = allJObs.get(taskId);
                if (job == null) {
                    job = new JobParams(taskId, taskPriority, retries, retryTime, firstFailTime, taskType);
                    allJObs.put(taskId, job);
                }
                // For a task with no parameters this stores a null key with a null value, which
                // insertTask then writes as one parameter row.
                job.addParam(paramKey, paramValue);
            } while (crsrTasks.moveToNext());

            // Iterating the keys in insertion order inserts the tasks into tasksv2 in their old
            // priority/id order.
            for (Integer id : allJObs.keySet()) {
                insertTask(sqliteDB, allJObs.get(id));
            }

        } finally {
            if (crsrTasks != null) {
                crsrTasks.close();
            }
        }
    }

    /**
     * Copies one task into tasksv2 and its parameters into taskparamsv2 inside one transaction.
     * The parameters are linked by the new row id, not the old task id. If the task insert returns
     * -1, the method returns before marking success, so endTransaction rolls back and no
     * parameters are written.
     */
    private void insertTask(SQLiteDatabase sqLiteDatabase, JobParams jobParams) {
        try {
            sqLiteDatabase.beginTransaction();
            ContentValues initialValues = new ContentValues();
            initialValues.put("tasktype", jobParams.taskType);
            initialValues.put("taskpriority", jobParams.taskPriority);
            initialValues.put("retriesleft", jobParams.retries);
            initialValues.put("lastretry", jobParams.retryTime);
            initialValues.put("firstfail", jobParams.firstFailTime);

            long rowId = sqLiteDatabase.insert("tasksv2", null, initialValues);
            if (rowId == -1) {
                return;
            }

            DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(sqLiteDatabase,
                    "taskparamsv2");
            final int taskIdColIndex = ih.getColumnIndex("taskid");
            final int taskParamKeyColIndex = ih.getColumnIndex("key");
            final int taskParamValueIndex = ih.getColumnIndex("value");

            for (String param : jobParams.params.keySet()) {
                // prepareForReplace makes each execute an INSERT OR REPLACE. Since taskparamsv2
                // has no unique or primary key, nothing conflicts and every parameter becomes a
                // new row.
                ih.prepareForReplace();
                ih.bind(taskIdColIndex, rowId);
                ih.bind(taskParamKeyColIndex, param);
                ih.bind(taskParamValueIndex, jobParams.params.get(param));
                ih.execute();
            }
            ih.close();
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Holds one old task's columns plus its gathered parameters between reading the join and
     * writing the new tables. The taskId field is not used by insertTask.
     */
    private class JobParams {
        int taskId;
        int taskPriority;
        int retries;
        long retryTime;
        long firstFailTime;
        String taskType;
        /**
         * A HashMap keeps one value per key, so a repeated key keeps the last value read, and
         * parameters are written in no fixed order.
         */
        Map<String, String> params = new HashMap<>();

        public JobParams(int taskId, int taskPriority, int retries, long retryTime,
                         long firstFailTime, String taskType) {
            this.taskId = taskId;
            this.taskPriority = taskPriority;
            this.retries = retries;
            this.retryTime = retryTime;
            this.firstFailTime = firstFailTime;
            this.taskType = taskType;
        }

        public void addParam(String key, String value) {
            params.put(key, value);
        }
    }
}
