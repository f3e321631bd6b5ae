/*
 * Rebuilds queued tasks by reflection from a stored class name and string parameters, then
 * restores their id, retry count, retry and failure timestamps, and possibly their priority. Each
 * task class supplies its own static create(app, Map) method, which receives the params. Any
 * failure along the way is logged and returns null.
 */
package com.renmelia.driver.services.nonblocking_tasks.factory;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.services.nonblocking_tasks.NonBlockingTask;
import com.renmelia.utils.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class NonBlockingTasksFactory {
  private static final String TAG = NonBlockingTasksFactory.class.getSimpleName();

  public static NonBlockingTask createTask(HailoDriverApplication app, int id, String taskType,
      Map<String, String> params) {
    // This builds a fresh task with no retry history. A priority of -1 fails the priority > 0
    // check below, so the task keeps whatever priority its create method gave it.
    return createTask(app, id, taskType, -1, 0, 0L, 0L, params);
  }

  public static NonBlockingTask createTask(HailoDriverApplication app, int id, String taskType,
      int priority, int retriesLeft, long lastRetryTime, long firstFailureTime,
      Map<String, String> params) {
    NonBlockingTask nonBlockingTask = null;
    try {
      if (taskType != null) {
        // taskType must be a fully qualified class name. getDeclaredMethod finds only a create
        // method declared on that class itself, not one it inherits, and the null receiver in
        // invoke means the method is called as a static.
        Class<?> clazz = Class.forName(taskType);
        final Method mtd = clazz.getDeclaredMethod("create", HailoDriverApplication.class,
            java.util.Map.class);
        nonBlockingTask = (NonBlockingTask) mtd.invoke(null, app, params);
      }
    } catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException
        | IllegalArgumentException | NoSuchMethodException | SecurityException e) {
      // Exceptions thrown inside create arrive wrapped in InvocationTargetException, and each
      // caught case leaves nonBlockingTask null.
      Log.e(TAG, "createTask", e);
    }

    if (nonBlockingTask != null) {
      nonBlockingTask.setId(id);
      nonBlockingTask.setRetriesLeft(retriesLeft);
      nonBlockingTask.setLastRetryTime(lastRetryTime);
      nonBlockingTask.setFirstFailureTime(firstFailureTime);
      if (priority > 0) {
        nonBlockingTask.setPriority(priority);
      }
    } else {
      Log.e(TAG, "Could not create task of type:" + taskType + "params:" + params);
    }
    return nonBlockingTask;
  }

}
