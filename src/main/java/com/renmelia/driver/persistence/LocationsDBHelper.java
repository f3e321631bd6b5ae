/*
 * Stores recent locations per driver in the recent_locations table and reads them back. Each
 * public method submits its work to the executor taken from the DBOpenHelper and returns a Future
 * right away, so callers must call get() on the Future to wait for the result. Each task opens its
 * own database handle and closes it in a finally block, so no connection is held between calls.
 * Rows are written by insert, read newest-first by get, and re-dated by updateTimestamp through
 * the location's internal id.
 */
package com.renmelia.driver.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.renmelia.driver.model.HailoLocation;
import com.renmelia.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class LocationsDBHelper {

    private static final String TAG = LocationsDBHelper.class.getSimpleName();
    private final DBOpenHelper dbHelper;
    /**
     * Comes from the shared DBOpenHelper, so these tasks run on the same executor as any other
     * helper built on that DBOpenHelper.
     */
    private ExecutorService executor;

    public LocationsDBHelper(DBOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
        this.executor = dbHelper.getExecutorService();
    }

    /**
     * Resolves to the new row id, to 0 when location is null, and to -1 when an SQLException is
     * caught.
     */
    public Future<Long> insert(final String driverId,
                               final HailoLocation location) {
        return executor.submit(new Callable<Long>(){
            @Override
            public Long call() throws Exception {
                Log.i(TAG, "Inserting location " + location);

                // The log line above runs first, so a null location is still logged before the
                // early return of 0.
                if (location == null) {
                    return 0l;
                }

                SQLiteDatabase db = null;
                Long id = 0l;
                try {
                    db = dbHelper.getWritableDatabase();
                    ContentValues initialValues = new ContentValues();
                    initialValues.put("driver_id", driverId);
                    initialValues.put("name", location.getName());
                    initialValues.put("lat", location.getLat());
                    initialValues.put("lon", location.getLon());
                    initialValues.put("internal_id", location.getId());
                    initialValues.put("timestamp", location.getTimestamp());
                    // SQLiteDatabase.insert returns -1 on failure instead of throwing, so -1 can
                    // reach the caller by this path as well as through the catch below.
                    id = db.insert("recent_locations", null, initialValues);
                    return id;
                } catch (SQLException e) {
                    Log.e(TAG, "Insert into table failed ", e);
                    return -1l;
                } finally {
                    if (db != null)
                        db.close();
                }
            }
        });
    }
    
    /**
     * Resolves to at most count locations for the driver, newest timestamp first. The list is
     * empty when nothing matches or when a read fails.
     */
    public Future<List<HailoLocation>> get(final String driverId, final int count) {
        return executor.submit(new Callable <List<HailoLocation>>() {
            @Override
            public List<HailoLocation> call() throws Exception {
                
                List<HailoLocation> data = new ArrayList<HailoLocation>();

                SQLiteDatabase db = null;
                Cursor c = null;
                try {

                    db = dbHelper.getReadableDatabase();
                    String[] columns = new String[] {
                            "internal_id", "lat",
                            "lon", "name",
                            "timestamp"
                    };
                    String where = "driver_id" + "=?";
                    String[] whereArgs = new String[] {
                        driverId
                    };

                    // The last argument is the SQL LIMIT. For example, count 5 passes "5", and the
                    // rows come sorted by timestamp descending before the limit applies, so the
                    // list holds the five newest.
                    c = db.query("recent_locations",
                            columns, where, whereArgs, null, null, "timestamp"
                                    + " DESC", String.valueOf(count));

                    // moveToFirst returns false on an empty result. That skips the column lookups
                    // and leaves the list empty.
                    if (c.moveToFirst()) {
                        // Get column indexes
                        int IdIndex = c.getColumnIndex("internal_id");
                        int latIndex = c.getColumnIndex("lat");
                        int lonIndex = c.getColumnIndex("lon");
                        int nameIndex = c.getColumnIndex("name");
                        int timestampIndex = c.getColumnIndex("timestamp");

                        // Assign values in each row
                        do {
                            data.add(new HailoLocation(c.getString(nameIndex), c
                                    .getString(IdIndex), c.getDouble(latIndex), c
                                    .getDouble(lonIndex), c.getLong(timestampIndex)));
                        } while (c.moveToNext());
                    }

                } catch (SQLException e) {
                    Log.e(TAG, "Failed to read from database", e);
                } finally {
                    // The cursor is closed before the database it was read from.
                    if (c != null)
                        c.close();

                    if (db != null)
                        db.close();
                }

                return data;
            }
            
        });
    }

    /**
     * Resolves to the number of rows whose internal_id equals placeId. This is not limited to one
     * driver, so every driver's copy of that place is re-dated.
     */
    public Future<Integer> updateTimestamp(final String placeId, final long timestamp) {
        return executor.submit(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                SQLiteDatabase db = null;

                // There is no catch here. An SQLException reaches the caller as an
                // ExecutionException from Future.get.
                try {
                    db = dbHelper.getWritableDatabase();
                    ContentValues args = new ContentValues();
                    args.put("timestamp", timestamp);
                    String whereClause = "internal_id" + "=?";
                    String[] whereArgs = new String[] {
                        placeId
                    };
                    int updateCount = db.update("recent_locations",
                            args, whereClause, whereArgs);
                    return updateCount;
                } finally {
                    if (db != null)
                        db.close();
                }
            }
        });
    }
}
