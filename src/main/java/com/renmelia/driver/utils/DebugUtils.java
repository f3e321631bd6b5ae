/*
 * Builds fake priority-driver configuration for debugging from a formatted JSON string. The
 * counters are static fields, so their values persist across calls. Each call may advance
 * jobsCompleted, formats a JSON object whose level and active flags depend on the counters and on
 * random draws, converts it with PriorityDriversConfig.create and logs the result.
 */
package com.renmelia.driver.utils;

import com.renmelia.driver.persistence.responses.PriorityDriversConfig;
import com.renmelia.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DebugUtils {

    public static class Priority {

        public static int jobsCompleted = 2;
        public static int jobsRequired = 4;

        public static PriorityDriversConfig getPriorityDriversConfig(boolean goToCity) {
            if (goToCity) {
                // Only goToCity advances the counter. Starting from 2 with 4 required, the third
                // such call brings it to 5.
                jobsCompleted++;
            }

            PriorityDriversConfig priorityDriversConfig = null;
            try {
                // completed is reported unchanged up to 5 (jobsRequired + 1) and as jobsCompleted
                // mod 5 from 6 on, so 6 shows as 1. The level is 1 from 4 completed jobs, but
                // above 5 only when a draw is at most 0.5. A separate draw of at most 0.5 above 5
                // makes isActive false.
                JSONObject jsonPriorityDriversConfig = new JSONObject(
                        String.format("{"
                                + "\"jobsCompleted\": \"%d\", "
                                + "\"jobsRequired\": \"%d\", "
                                + "\"morningPeakText\": \"8am - 10am\", "
                                + "\"eveningPeakText\": \"6pm - 8pm\", "
                                + "\"priorityLevel\": %d, "
                                + "\"isActive\": %s"
                                + " }",
                                // completed
                                jobsCompleted < (jobsRequired + 2) ? jobsCompleted
                                        : jobsCompleted % (jobsRequired + 1),
                                // required
                                jobsRequired,
                                // level
                                jobsCompleted >= jobsRequired
                                        && !(jobsCompleted > (jobsRequired + 1)
                                                && Math.random() > 0.5) ? 1 : 0,
                                // active
                                jobsCompleted > (jobsRequired + 1) && !(Math.random() > 0.5)
                                        ? "false"
                                        : "true"));

                priorityDriversConfig = PriorityDriversConfig.create(
                        jsonPriorityDriversConfig, 0L);

            } catch (JSONException e) {
            }

            Log.i("Fake Priority Data", priorityDriversConfig.toString());
            return priorityDriversConfig;
        }
    }
}
