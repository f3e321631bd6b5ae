/*
 * Shows how many driver points are stored and lists the next 50 of them. Each onStart runs a new
 * JobsLoaderTask, which waits on the points DB helper's futures off the main thread. onPostExecute
 * then hides the progress bar and fills the count label and the list adapter.
 */
package com.renmelia.driver.activities.debug;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.adapters.DebugPointsAdapter;
import com.renmelia.driver.model.DriverPoint;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.tasks.asynctask.HailoAsyncTask;
import com.renmelia.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class DebugPointsActivity extends BaseActivitySecure {

    private ListView pointsList;
    private TextView pointsCountTextView;
    private View progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_points_activity);
        setToolbarTitle("Debug points");

        pointsCountTextView = (TextView) findViewById(R.id.pointsCountTextView);
        progressBar = findViewById(R.id.pointsProgressBar);
        pointsList = (ListView) findViewById(R.id.pointsList);

        MiscUtils.fixRepeatingBackgroundDrawable(findViewById(R.id.pointsContentLayout).getBackground());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Started in onStart, so the list is reloaded every time the screen becomes visible again.
        new JobsLoaderTask().execute();
    }

    private class JobsLoaderTask extends HailoAsyncTask<Void, Void, Void> {

        private List<DriverPoint> points;
        /**
         * Stays 0 if reading the count fails, and the label then shows 0.
         */
        private long pointsCount;

        @Override
        protected Void doInBackground(Void... params) {
            Future<List<DriverPoint>> pointsFuture = app.getDriverPointsDBHelper().getNextDriverPoints(50);
            try {
                // Waits for the query; any failure ends the task here, leaving points unset and
                // the count unread.
                points = pointsFuture.get();
            } catch (Exception e) {
                Log.e(TAG, "Unable to read the points", e);
                return null;
            }

            if (points == null) {
                // A null result becomes an empty list, so the adapter shows no rows.
                points = new ArrayList<DriverPoint>();
            }

            try {
                pointsCount = app.getDriverPointsDBHelper().getDriverPointsCount().get();
            } catch (Exception e) {
                Log.e(TAG, "Unable to read the points count", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread, so the views can be touched here.
            progressBar.setVisibility(View.GONE);
            pointsCountTextView.setText(String.valueOf(pointsCount));
            pointsList.setAdapter(new DebugPointsAdapter(app, points));
        }
    }
}
