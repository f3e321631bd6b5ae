/*
 * Defines a high-priority queued task that sends a GET to /system/ping for one city code and
 * ignores the reply. The city code is its only state. getTaskParams stores it under CITY_CODE, and
 * the static create rebuilds the task from that same map, which is the pairing the reflective
 * factory relies on when it recreates tasks. Response parsing and the cache, database and
 * persistence hooks all do nothing.
 */
package com.renmelia.driver.services.nonblocking_tasks.factory;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.driver.services.nonblocking_tasks.NonBlockingTask;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SystemPingTask extends NonBlockingTask {

  private final static String TAG = SystemPingTask.class.getSimpleName();
  private final static String CITY_CODE = "city_code_key";
  private final String cityCode;

  public SystemPingTask(HailoDriverApplication app, String cityCode) {
    super(app, BroadcastActions.SYSTEM_PING, PRIORITY_HIGH);
    this.cityCode = cityCode;
    Log.i(TAG, toString());
  }

  @Override
  public String toString() {
    StringBuilder string = new StringBuilder("Task name " + TAG + " ");
    string.append(super.toString()).append(" ");
    string.append("City Code: ").append(cityCode);
    return string.toString();
  }

  @Override
  public HttpURLConnection createHttpRequest() throws IOException {
    return new HailoRequestBuilder(cityCode, getHttpTimeout()).buildGet(app, "/system/ping");
  }

  @Override
  public Parcelable parseResponse(JSONObject jsonObject) throws Exception {
    return null;
  }

  @Override
  public Map<String, String> getTaskParams() {
    Map<String, String> params = new HashMap<String, String>();
    // This must be the same key that create reads; otherwise a stored task would come back without
    // its city.
    params.put(CITY_CODE, cityCode);
    return params;
  }

  public static NonBlockingTask create(HailoDriverApplication app, Map<String, String> params) {
    SystemPingTask systemPingTask = null;
    try {
      // A missing key gives a null city code rather than a failure. A null params map throws here
      // instead, and that is caught, logged and returned as null, so the factory reports the task
      // as not created.
      final String cityCode = params.get(CITY_CODE);
      systemPingTask = new SystemPingTask(app, cityCode);
    } catch (Exception e) {
      Log.e(TAG, "Failed to create a task from params", e);
    }
    return systemPingTask;
  }

  @Override
  public void modifyCacheBeforeQueuing() {

  }

  @Override
  public void updateDbAfterQueuing() {

  }

  @Override
  public void persistStateAfterFailedExecution(int httpError) {

  }

  @Override
  public void persistStateAfterSuccessfulExecution(Parcelable parsedResponse) {

  }
}
