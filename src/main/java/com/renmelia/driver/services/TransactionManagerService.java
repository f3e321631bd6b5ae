/*
 * Queues NonBlockingTask objects in a database-backed task store and runs them as HTTP requests
 * from a background worker inside an Android service. The static scheduling methods push their
 * database work onto one static queue, which a lazily started thread drains in submission order
 * off the main thread; afterwards app.startServices is posted to the main looper. On start, a
 * LauncherTask repeatedly reads the next stored task, sends its request and reports success or a
 * numeric error code. Its handlers then delete, reschedule or downgrade the stored row and
 * broadcast the outcome. The worker's idle listener calls stop(), and onPostExecute clears the
 * worker and stops the service.
 */
package com.renmelia.driver.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Pair;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.driver.exceptions.RetriableException;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.network.NetworkManager;
import com.renmelia.driver.network.reponsehandlers.ApiResponse;
import com.renmelia.driver.persistence.TasksDBHelper;
import com.renmelia.driver.persistence.responses.JsonResponse;
import com.renmelia.driver.services.aux_tasks.WorkerTemplateTask;
import com.renmelia.driver.services.nonblocking_tasks.NonBlockingTask;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TransactionManagerService extends Service {

	private static final String TAG = TransactionManagerService.class
			.getSimpleName();

	/**
	 * Bound to the main looper so work done on the queue thread can hop back to the UI thread, for
	 * example to call startServices.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());

	private final IBinder binder = new LocalBinder();

	/**
	 * Non-null while a worker run is active; onStartCommand uses this to choose between creating a
	 * worker and signalling the existing one.
	 */
	private LauncherTask launcherTask;

	private HailoDriverApplication app;

	private TasksDBHelper tasksDbHelper;

	/**
	 * Static, so every service instance and the static scheduling methods share the same queue and
	 * thread; the thread is created and cleared only while holding the class lock.
	 */
	private static BlockingQueue<Runnable> runnablesQueue = new LinkedBlockingQueue<Runnable>();
	private static Thread runnablesThread = null;

	@Override
	public void onCreate() {
		super.onCreate();
		app = (HailoDriverApplication) getApplication();
		tasksDbHelper = app.getTaskDbHelper();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// A fresh worker is built only when none is running; otherwise trySignal prompts the
		// running one to look for newly stored tasks.
		if (this.launcherTask == null) {
			Log.i(TAG, "Starting service, launcherTask=" + launcherTask);
			launcherTask = new LauncherTask();
			launcherTask.execute();
		} else {
			// In case service is already running, we force check if there's anything to execute
			launcherTask.trySignal();
		}

		// START_STICKY asks Android to recreate the service after its process is killed, so
		// pending tasks are picked up again.
		return START_STICKY;
	}

	/**
	 * Defaults to keeping existing tasks of the same class and extending the power lock.
	 */
	public static void scheduleNonBlockingTask(final NonBlockingTask task, final HailoDriverApplication app) {
		scheduleNonBlockingTask(task, app, false, true);
	}

	public static void scheduleNonBlockingTask(final NonBlockingTask task, final HailoDriverApplication app,
			final boolean replaceExisting) {
		scheduleNonBlockingTask(task, app, replaceExisting, true);
	}

	public static void scheduleNonBlockingTask(final NonBlockingTask task, final HailoDriverApplication app,
			final boolean replaceExisting, final boolean extendPowerLock) {

		if (task == null || app == null) {
			Log.e(TAG, "Failed to schedule task " + task + " app=" + app);
			return;
		}

		Log.i(TAG, "Scheduling task:"
				+ (task == null ? null : task.getClass().getSimpleName()));

		// When replacing, the delete of stored tasks with this class name must complete before the
		// insert, so it runs on the queue thread first and the insert path is enqueued afterwards
		// from the main thread.
		if(replaceExisting) {
			scheduleRunnable(new Runnable() {
				@Override
				public void run() {
					app.getTaskDbHelper().deleteTask(task.getClass().getName());

					handler.post(new Runnable() {
						@Override
						public void run() {
							scheduleNonBlockingTaskAfterCleanup(task, app, replaceExisting, extendPowerLock);
						}
					});
				}
			});
		} else {
			scheduleNonBlockingTaskAfterCleanup(task, app, replaceExisting, extendPowerLock);
		}
	}

	/**
	 * modifyCacheBeforeQueuing runs on the calling thread (the main thread when reached through
	 * the replace path), while the database update and insert run later on the queue thread.
	 */
	private static void scheduleNonBlockingTaskAfterCleanup(final NonBlockingTask task, final HailoDriverApplication app,
			final boolean replaceExisting, final boolean extendPowerLock) {
		// persist state in the cache
		task.modifyCacheBeforeQueuing();

		scheduleRunnable(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "updating db for task " + task);
				task.updateDbAfterQueuing();

				// schedule
				Future<Integer> insertFuture = app.getTaskDbHelper().insert(task.getClass()
							.getName(), task.getPriority(), task.getTaskParams(), replaceExisting);

				// Stays -1 if the insert throws or is interrupted, in which case the task keeps
				// whatever id it had.
				int result = -1;
				try {
					result = insertFuture.get();
					Log.i(TAG, "task " + task + " id " + result);
				} catch (InterruptedException e) {
					Log.e(TAG, "Unable to insert task", e);
					// Keep the interrupt from stop() so the queue loop ends.
					Thread.currentThread().interrupt();
				} catch (Exception e) {
					Log.e(TAG, "Unable to insert task", e);
				}

				if (result != -1) {
					task.setId(result);
				}

				// Start appropriate services on UI thread
				handler.post(new Runnable() {
					@Override
					public void run() {
						app.startServices(extendPowerLock);
					}
				});
			}
		});
	}

	/**
	 * Synchronized on the class, the same monitor stop() uses, so a thread is never started while
	 * stop() is clearing the reference; null runnables are ignored.
	 */
	private static synchronized void scheduleRunnable(final Runnable runnable) {
		if(runnable != null) {
			Log.i(TAG, "Adding runnable to que, size " + runnablesQueue.size());
			runnablesQueue.offer(runnable);
			Log.i(TAG, "new que size " + runnablesQueue.size());
			if (runnablesThread == null) {
				runnablesThread = new Thread("RunnablesQueueThread_in_" + TransactionManagerService.class.getSimpleName()){
					@Override
					public void run() {
						try {
							// The loop ends either when take() is interrupted while waiting or
							// when the flag is seen between runnables; a runnable already running
							// finishes first, and anything still queued stays in the static queue
							// for the next thread.
							while (!isInterrupted()) {
								runnablesQueue.take().run();
							}
						} catch (InterruptedException e) {
							Log.d(TAG, "InterruptedException in runnablesThread e = " + e);
						}
					}

				};
				runnablesThread.start();
			}
		}
	}


	/**
	 * Handed to the worker so that, once it reports idle, the service winds down through stop().
	 */
	private WorkerTemplateTask.IdleListener idleListener = new WorkerTemplateTask.IdleListener() {
		@Override
		public void onTaskIdle() {
			stop();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private class LauncherTask extends
	        WorkerTemplateTask<NonBlockingTask> {

		public LauncherTask() {
			// Passes the poll interval and 120 seconds expressed in milliseconds, 120000, along
			// with the idle listener.
			super(TransactionManagerService.this.app, WorkerTemplateTask.TIMEOUT_BETWEEN_POLLS_MILLIS,
					(int) TimeUnit.SECONDS.toMillis(120), TransactionManagerService.this.idleListener);
		}

		@Override
		protected NonBlockingTask readNextObject() {
			NonBlockingTask task = null;
			try {
				task = (NonBlockingTask) tasksDbHelper.readNextTask(app)
						.get();
			} catch (Exception e) {
				Log.e(TAG + "@" + LauncherTask.class.getSimpleName(), "Unable to read next task", e);
			}

			return task;
		}

		@Override
		protected Pair<Integer, Parcelable> sendRequest(NonBlockingTask task) {
			Log.i(TAG + "@" + LauncherTask.class.getSimpleName(), "Executing task:"
					+ task.getClass().getSimpleName());

		    HttpURLConnection request = null;
		    try {
		        request = task.createHttpRequest();

		        request.connect();

		        ApiResponse apiResponse = task.getResponseHandler().handleResponse(request);

		        return handleResponse(task, apiResponse);
		    } catch (IOException ioe) {
				Log.e(TAG + "@" + LauncherTask.class.getSimpleName(), "Exception in task:"
						+ task.getClass().getSimpleName(), ioe);
                // See if we need to disable the Wifi network immediately
                NetworkManager.disableWifiNetworkIfNeeded(app, ioe);
		        return new Pair<Integer, Parcelable>(-1, null);
		    } catch (RetriableException re) {
                Log.e(TAG + "@" + LauncherTask.class.getSimpleName(), "RetriableException in task: "
                        + task.getClass().getSimpleName() + ". Retrying immediately.");
		        return new Pair<Integer, Parcelable>(-4, null);
		    } catch (RuntimeException rte) {
		        Log.e(TAG + "@" + LauncherTask.class.getSimpleName(), "RuntimeException in task:"
		                + task.getClass().getSimpleName(), rte);
                return new Pair<Integer, Parcelable>(-3, null);
            } catch (Exception e) {
		        Log.e(TAG + "@" + LauncherTask.class.getSimpleName(), "Exception in task:"
		                + task.getClass().getSimpleName(), e);
		        return new Pair<Integer, Parcelable>(-2, null);
		    } finally {
		        // Disconnect runs on every path, including the early returns above, and its own
		        // failures are swallowed.
		        if (request != null) {
		            try {
		                request.disconnect();
		            } catch (Exception e) {
		                // ignore
		            }
		        }
		    }

		}

		/**
		 * Three cases: a null or empty body returns only the code, a failed response wraps its raw
		 * JSON in a JsonResponse, and a success lets the task parse the JSON object.
		 */
		private Pair<Integer, Parcelable> handleResponse(NonBlockingTask task, ApiResponse apiResponse) throws Exception {
            if (apiResponse == null || apiResponse.isNull() || apiResponse.isEmpty()) {
                return new Pair<Integer, Parcelable>(apiResponse.getCode(), null);
            } else if (apiResponse.hasFailed()) {
                JsonResponse errorResponse = JsonResponse.create(apiResponse.getJsonString());
                return new Pair<Integer, Parcelable>(apiResponse.getCode(), errorResponse);
            } else { // Request succeeded
                Parcelable response = task.parseResponse(apiResponse
                        .getJsonObject());
                Log.d(TAG + "@" + LauncherTask.class.getSimpleName(), "Parsed response in " + task.getClass() + ": ["
                        + response + "]");
                return new Pair<Integer, Parcelable>(
                        apiResponse.getCode(), response);
            }
		}

		@Override
		protected void handleError(NonBlockingTask task, int errorCode,
				Parcelable errorMessage) {
			Log.i(TAG + "@" + LauncherTask.class.getSimpleName(),
					"taskExecutionFailed for task:"
							+ task.getClass().getSimpleName());

			// For -4 nothing is persisted, broadcast or slept; the stored row is untouched, so the
			// next read can pick the same task again.
			if (errorCode == -4) {
				// We got a RESULT_RETRY_IMMEDIATELY for this task. We just won't delete the task and
				// try to execute it in the next cycle of the Looper
                Log.i(TAG + "@" + LauncherTask.class.getSimpleName(),
                        task.toString() + " failed with RESULT_RETRY_IMMEDIATELY. Retrying....");
			} else {
				task.persistStateAfterFailedExecution(errorCode);

				// Tasks that opt out of retrying are removed immediately, whatever the error code.
				if (!task.shouldRetryAfterConnectivityFailure()) {
					Log.i(TAG + "@" + LauncherTask.class.getSimpleName(),
							"Task " + task.toString()
									+ " failed and won't be retried. Error details: "
									+ (errorMessage != null ? errorMessage.toString() : "none"));
					tasksDbHelper.deleteTask(task.getId());
				} else {
					// A retry-priority task survives while it has more than one retry left or its
					// first failure lies within MAXIMUM_RETRY_TIME; for example, 3 retries left
					// becomes 2 with the last-retry time set to now, while 1 retry left on an old
					// failure is deleted.
					if (task.getPriority() == NonBlockingTask.PRIORITY_RETRY) {
						// task is one-off:
						if (task.getRetriesLeft() > 1
								|| System.currentTimeMillis()
										- task.getFirstFailureTime() <= NonBlockingTask.MAXIMUM_RETRY_TIME) {
							// lower priority of task

                            long now = System.currentTimeMillis();
                            Future<Integer> tasksUpdatedFuture = tasksDbHelper.updateTask(
                                task.getId(), task.getRetriesLeft() - 1, now);
							boolean tasksUpdated = false;
                            try {
								tasksUpdated =  tasksUpdatedFuture.get() > 0;
							} catch (Exception e) {
								Log.e(TAG + "@" + LauncherTask.class.getSimpleName()
									, "Unable to update the task");
							}

							//don't update the local task if update in db failed
							if (tasksUpdated) {
								task.setRetriesLeft(task.getRetriesLeft() - 1);
								task.setLastRetryTime(now);
							}

						} else {
							Log.i(TAG + "@" + LauncherTask.class.getSimpleName(),
									"Task "
											+ task.getId()
											+ " failed too many times and is too old, send report and delete");

							// The report text carries the error message, or "none" when there is
							// none.
							sendTaskFailedReport(task,
								errorMessage != null ? errorMessage.toString() : "none");

							tasksDbHelper.deleteTask(task.getId());

						}

					} else if (ErrorCodes
							.temporaryConnectivityOrServerError(errorCode)
							|| task.getPriority() == NonBlockingTask.PRIORITY_POLL) {

						if (task.getPriority() == NonBlockingTask.PRIORITY_POLL) {
							// The task decides from the error payload whether polling ends
							// (delete) or continues (update with the current time).
							boolean stopPolling = task.stopPolling(errorMessage);
							if (stopPolling) {
								tasksDbHelper.deleteTask(task.getId());
							} else {
								tasksDbHelper.updateTask(task.getId(), 0,
										System.currentTimeMillis());
							}
						}

					} else { // deserves to be a low priority
						// Any other error moves the task to retry priority with the full
						// MAXIMUM_RETRY_COUNT, which then feeds the retry branch above on later
						// failures.
						tasksDbHelper.updateTask(task.getId(),
								NonBlockingTask.PRIORITY_RETRY, NonBlockingTask.MAXIMUM_RETRY_COUNT,
								System.currentTimeMillis());
					}
				}

				// Listeners receive the failing error code under "broadcast_error_key"; tasks
				// without an action broadcast nothing.
				String localErrorAction = task.getBroadcastAction();
				if (localErrorAction != null) {
					app.getLocalBroadcastManager()
							.sendBroadcast(
									new Intent(localErrorAction)
											.putExtra(
													"broadcast_error_key",
													errorCode));
				}

				// Maybe wait please
				if (ErrorCodes.temporaryConnectivityOrServerError(errorCode)) {
					// Sleeps the worker thread for one poll interval after temporary errors,
					// whichever branch handled the task.
					SystemClock.sleep(WorkerTemplateTask.TIMEOUT_BETWEEN_POLLS_MILLIS);
				}
			}

		}

		protected void sendTaskFailedReport(NonBlockingTask task, String errorMessage) {
				Driver driver = app.getCache().getDriver();
				// A missing cached driver is written as "unknown" in the report text.
				StringBuilder report = new StringBuilder(
						"Version: android "
								+ MiscUtils.getVersion(app)
								+ "\n"
								+ "Locale: "
								+ I18nManager.getCity().getCityName()
								+ "\n"
								+ "Device: "
								+ MiscUtils.getDeviceType()
								+ "\n"
								+ "OS: "
								+ Build.VERSION.SDK_INT
								+ "\n"
								+ "DeviceId: "
								+ app.getPreferences()
										.getDeviceId()
								+ "\n"
								+ "Driver: "
								+ (driver == null ? "unknown" : driver.getDriverId() + " " + driver.getName())
								+ "\n"
								+ "\n Response from server was " + errorMessage
								+ "\n\n\n");

				report.append(task.toString());
		}

		@Override
		protected void handleSuccess(NonBlockingTask task,
				Parcelable parsedResponse) {
			Log.i(TAG + "@" + LauncherTask.class.getSimpleName(),
					"taskExecutionSucceded for task:" + task);
			// Poll tasks stay stored until stopPolling says otherwise, receiving the same update
			// the error path gives a continuing poll; every other task is deleted on success.
			if (task.getPriority() == NonBlockingTask.PRIORITY_POLL) {
				// Check whether polling should be stopped
				boolean stopPolling = task.stopPolling(parsedResponse);
				if (stopPolling) {
					tasksDbHelper.deleteTask(task.getId());
				} else {
					tasksDbHelper.updateTask(task.getId(),
							0,
							System.currentTimeMillis());
				}
			} else {
				tasksDbHelper.deleteTask(task.getId());
			}

			// Runs on the worker thread after the row has been deleted or updated.
			task.persistStateAfterSuccessfulExecution(parsedResponse);

		}

		@Override
		protected void onPostExecute(Void result) {

			Log.d(TAG + "@" + LauncherTask.class.getSimpleName(), "onPostExecute");

			// Clearing the reference lets the next onStartCommand start a new worker instead of
			// signalling a finished one.
			launcherTask = null;
			stopSelf();
		}

		@Override
		protected void handleSuccessOnUiThread(
				Pair<NonBlockingTask, Parcelable> taskAndParsedResult) {
			// On success the broadcast carries code 0 under "broadcast_error_key" plus the parsed
			// object under "broadcast_object_key".
			taskAndParsedResult.first.modifyCacheAfterSuccessfulExecution(taskAndParsedResult.second);
			String localErrorAction = taskAndParsedResult.first
					.getBroadcastAction();

            if (localErrorAction != null) {
                app.getLocalBroadcastManager().sendBroadcast(
                        new Intent(localErrorAction).putExtra(
                                "broadcast_error_key",
                                0).putExtra(
                                "broadcast_object_key",
                                taskAndParsedResult.second));
            }
		}

		@Override
		protected boolean shouldStop() {
			// stop the service when the driver ends the session
			Driver driver = app.getCache().getDriver();
			// The worker stops when no driver is cached or the shift id is "0".
			return driver == null || "0".equals(driver.getShiftId());
		}
	}

	/**
	 * Lets clients in the same process reach the service instance directly.
	 */
	public class LocalBinder extends Binder {
		public TransactionManagerService getService() {
			return TransactionManagerService.this;
		}
	}

	/**
	 * Asks the worker to finish once its queue is empty, then interrupts and forgets the queue
	 * thread under the class lock, so the next scheduleRunnable starts a fresh one.
	 */
	public void stop() {
		Log.d(TAG, "stop(), launcherTask=" + launcherTask);
		if (launcherTask != null) {
			launcherTask.stopWhenEmptyQueue();
		}

		Log.d(TAG, "stop(), runnablesThread=" + runnablesThread);
		synchronized (TransactionManagerService.class) {
			if (runnablesThread != null) {
				runnablesThread.interrupt();
				runnablesThread = null;
			}
		}
	}

}
