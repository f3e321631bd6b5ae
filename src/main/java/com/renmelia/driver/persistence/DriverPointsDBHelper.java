package com.renmelia.driver.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.renmelia.driver.model.DriverPoint;
import com.renmelia.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Helper class to interact with Points in the DB.
 *
 */
public class DriverPointsDBHelper {

    /** Logging tag for this class */
    private static final String TAG = DriverPointsDBHelper.class.getSimpleName();

    private final DBOpenHelper dbHelper;

    /**
     * This is the executor shared with DBOpenHelper, so these calls queue behind all other
     * database work on its single thread.
     */
    private ExecutorService executor;

    /**
     * Create a new instance of a helper for the given database.
     * @param dbOpenHelper the database to access
     */
    public DriverPointsDBHelper(DBOpenHelper dbOpenHelper) {
        dbHelper = dbOpenHelper;
        executor = dbOpenHelper.getExecutorService();

    }

    /**
     * Saves the specified driver point with the given information in the database.
     * @param jobDbId The database id of the job that the driver point is related to.
     * @param jobId The id of the job that the driver point is related to. Can be null.
     * @param shiftId The shiftId of the driver point.
     * @param lat The latitude of the driver.
     * @param lon The longitude of the driver.
     * @param accuracy The accuracy from the GPS receiver.
     * @param timestampSec The number of sec. since epoch 1970 for when the event took place.
     * @param confidence The driver confidence. 
     * @param availability The availability of the driver
     * @return The internal id of the inserted driver point, or 0 if the insert failed.
     */
    public Future<Long> insert(final String jobDbId, final String jobId, final String shiftId,
                               final double lat, final double lon,
                               final float accuracy, final long timestampSec,
                               final double confidence, final int availability) {

        // Runs on the shared executor and returns at once. The Future holds 0 if a SQLException is
        // thrown; SQLiteDatabase.insert itself returns -1 on failure.
        return executor.submit(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                SQLiteDatabase sqlite = null;
                try {
                    sqlite = dbHelper.getWritableDatabase();
                    ContentValues initialValues = new ContentValues();
                    initialValues.put("point_job_db_id_v1", jobDbId);
                    initialValues.put("point_job_id", jobId);
                    initialValues.put("point_shift", shiftId);
                    initialValues.put("point_lat", lat);
                    initialValues.put("point_lon", lon);
                    initialValues.put("point_accuracy", accuracy);
                    initialValues.put("point_timestamp", timestampSec);
                    initialValues.put("point_confidence", confidence);
                    initialValues.put("point_availability", availability);
                    return sqlite.insert("points", null, initialValues);
                } catch (SQLException e) {
                    Log.e(TAG, "Insert into table failed", e);
                    return Long.valueOf(0L);
                } finally {
                    if (sqlite != null) {
                        // The database is closed after every call, and the next call opens it
                        // again.
                        sqlite.close();
                    }
                }
            }
        });
    }

    /**
     * Get the next <code>limit</code> Driver Points from the database.
     * @param limit The number of driver points to return.
     * @return A list of Points, or null if there are none.
     */
    public Future<List<DriverPoint>> getNextDriverPoints(final int limit) {
        // Newest points first, at most limit of them. Gives null when the table is empty, and the
        // rows read so far (possibly none) if a SQLException is thrown.
        return executor.submit(new Callable<List<DriverPoint>>() {
            @Override
            public List<DriverPoint> call() throws Exception {
                SQLiteDatabase sqliteDB = null;
                Cursor crsr = null;
                List<DriverPoint> result = new ArrayList<DriverPoint>();
                try {
                    sqliteDB = dbHelper.getReadableDatabase();
                    crsr = getDriversCursor(sqliteDB, limit);

                    if (!crsr.moveToFirst()) {
                        return null;
                    }
                    do {
                        result.add(createDriverPoint(crsr));
                    } while (crsr.moveToNext());
                } catch (SQLException e) {
                    Log.e(TAG, "Read from table failed", e);
                } finally {
                    if (crsr != null) {
                        crsr.close();
                    }
                    if (sqliteDB != null) {
                        sqliteDB.close();
                    }
                }
                return result;
            }
        });
    }

    /**
     * Returns the number of rows in the driver point table.
     * @return The number of driver point records.
     */
    public Future<Long> getDriverPointsCount() {
        // 0 on failure, which cannot be told apart from an empty table.
        return executor.submit(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                SQLiteDatabase sqliteDB = null;
                try {
                    sqliteDB = dbHelper.getReadableDatabase();
                    return DatabaseUtils.queryNumEntries(sqliteDB, "points");
                } catch (SQLException e) {
                    Log.e(TAG, "Read from table failed", e);
                } finally {
                    if (sqliteDB != null) {
                        sqliteDB.close();
                    }
                }
                return 0L;
            }
        });
    }

    /**
     * Removes all driver points from the database where the id is >= <code>firstId</code> and <=
     * <code>lastId</code>.
     * @param firstId The first driver point id to remove.
     * @param lastId The last driver point id to remove.
     * @return The number of rows that was removed.
     */
    public Future<Integer> deleteDriverPoints(final long firstId, final long lastId) {
        // Both bounds are inclusive; if firstId is greater than lastId nothing matches. The ids
        // are longs, so putting them straight into the clause yields only digits and a minus sign.
        // Returns 0 on failure.
        return executor.submit(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                SQLiteDatabase sqlite = null;
                try {
                    sqlite = dbHelper.getWritableDatabase();
                    return sqlite.delete("points",
                            "point_id >= " + firstId + " AND " +
                                    "point_id <= " + lastId, null);
                } catch (SQLException e) {
                    Log.e(TAG, "Delete from table failed", e);
                } finally {
                    if (sqlite != null) {
                        sqlite.close();
                    }
                }
                return 0;
            }
        });
    }

    /**
     * The projection order is the order that createDriverPoint reads by position. A limit of, say,
     * 50 becomes "50" in the LIMIT clause.
     */
    private Cursor getDriversCursor(SQLiteDatabase db, int limit) {
        return db.query("points",
                new String[] {"point_id", "point_shift", "point_job_db_id_v1",
                        "point_job_id", "point_lat", "point_lon", "point_accuracy",
                        "point_timestamp", "point_confidence", "point_availability"},
                        null, null, null, null, "point_id DESC", String.valueOf(limit));
    }

    /**
     * Reads columns 0 to 9 in the projection order of getDriversCursor. Reordering either one
     * shifts every argument.
     */
    private DriverPoint createDriverPoint(Cursor crsr) {
        int i = 0;
        return new DriverPoint(crsr.getInt(i++), crsr.getString(i++), crsr.getInt(i++),
                crsr.getString(i++), crsr.getDouble(i++), crsr.getDouble(i++), crsr.getDouble(i++),
                crsr.getLong(i++), crsr.getDouble(i++), crsr.getInt(i++));
    }

}
