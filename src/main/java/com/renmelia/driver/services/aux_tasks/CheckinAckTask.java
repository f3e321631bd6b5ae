/*
 * Acknowledges a checkin by POSTing its id as the "job" parameter to /pwh/accept, adding the
 * driver id and last known location when available. A non-2xx response triggers one retry with a
 * freshly built request. The outcome is only logged; nothing is returned or broadcast.
 */
package com.renmelia.driver.services.aux_tasks;

import android.location.Location;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.tasks.asynctask.HailoAsyncTask;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

public class CheckinAckTask extends HailoAsyncTask<Void, Void, Void> {

    private final static String TAG = CheckinAckTask.class.getSimpleName();
    private final HailoDriverApplication app;
    private final String checkinId;

    public CheckinAckTask(final HailoDriverApplication app, final String checkinId) {
        this.app = app;
        this.checkinId = checkinId;
        Log.i(TAG, toString());
    }

    private HttpURLConnection createHttpRequest() throws IOException {
        // The builder is scoped to the current city's short name.
        HailoRequestBuilder reqBuilder = new HailoRequestBuilder(I18nManager.getCity().getCityNameShort(),
                15000);
        // The driver and location parameters are optional and are simply omitted when no cached
        // driver or last location exists.
        if (app.getCache().getDriver() != null) {
            reqBuilder.addDriver(String.valueOf(app.getCache().getDriver().getDriverId()));
        }
        final Location lastLocation = app.getHailoLocationClient().getLastLocation();
        if (lastLocation != null) {
            // The same last location is sent both as the location and as the sensed location.
            reqBuilder.addLocation(String.valueOf(lastLocation.getLatitude()),
                    String.valueOf(lastLocation.getLongitude()),
                    String.valueOf(lastLocation.getAccuracy()))
                    .addSensedLocation(String.valueOf(lastLocation.getLatitude()),
                            String.valueOf(lastLocation.getLongitude()),
                            String.valueOf(lastLocation.getAccuracy()));
        }
        reqBuilder.addParam("job", checkinId);
        return reqBuilder.buildPost(app, "/pwh/accept");
    }

    @Override
    protected Void doInBackground(Void... params) {
        Thread.currentThread().setName("HailoAsyncTask: AckCheckin");
        HttpURLConnection conn = null;
        try {
            // up to two attempts; a 2xx response ends the loop with conn still open
            for (int attempt = 0; attempt < 2; attempt++) {
                // Each attempt builds a new request, so the second attempt picks up any newer
                // location.
                conn = createHttpRequest();
                conn.connect();
                int responseCode = conn.getResponseCode();
                Log.i(TAG, "Got ack checkin http code:" + responseCode + " for checkin:" + checkinId);
                // Integer division classifies the status: 204/100 is 2 and passes, while 302/100
                // is 3 and retries. After two failures conn is left null.
                if (responseCode / 100 != 2) {
                    conn.disconnect();
                    conn = null;
                    continue;
                }
                break;
            }
            // conn is null only when both attempts returned non-2xx; exceptions take the catch
            // path instead.
            if (conn == null) {
                Log.i(TAG, "Failed to ack checkin:" + checkinId);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to send the message", e);
        } finally {
            // Closes the connection that ended the loop with a 2xx response.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder string = new StringBuilder("Task name " + CheckinAckTask.class.getSimpleName());
        string.append(" checkinId=").append(checkinId);
        return string.toString();

    }
}
