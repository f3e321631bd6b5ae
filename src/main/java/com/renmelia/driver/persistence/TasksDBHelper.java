/*
 * Queues persisted background tasks in SQLite and reads them back: one row per task in tasksv2,
 * plus key/value parameter rows in taskparamsv2 linked by taskid. Every public method hands its
 * work to the executor supplied by DBOpenHelper and returns a Future, so callers block only when
 * they call get(). Each callable opens its own database handle and closes it in a finally block.
 * readNextTask picks the next eligible task and turns it into a NonBlockingTask, and the delete
 * and update methods change that task's rows as it runs, retries or finishes.
 */
package com.renmelia.driver.persistence;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.services.nonblocking_tasks.NonBlockingTask;
import com.renmelia.driver.services.nonblocking_tasks.factory.NonBlockingTasksFactory;
import com.renmelia.utils.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class TasksDBHelper {
	
	private static final String TAG = TasksDBHelper.class.getSimpleName();

	/**
	 * Supplies both the database handles and the executor. Each call gets a fresh handle from it
	 * rather than keeping one open.
	 */
	private final DBOpenHelper dbHelper;
	
	/**
	 * The executor that runs every query and write. Its threading decides whether these operations
	 * can overlap.
	 */
	private ExecutorService	executor;
	
	public TasksDBHelper(final DBOpenHelper dbOpenHelper) {
		dbHelper = dbOpenHelper;
		executor = dbHelper.getExecutorService();
	}	
	
	/**
	 * Insert a task into the table
	 * 
	 * @return The row ID of the newly inserted row, 0 if a task of that type is already
	 *         scheduled and onlyIfNotScheduled is set, or -1 if an error occurred
	 */
	public Future<Integer> insert( final String taskType, final int priority, final Map<String, String> taskParams, final boolean onlyIfNotScheduled) {
		// The task row and its parameter rows are written in one transaction, so a failure part
		// way leaves neither behind.
		return executor.submit(new Callable<Integer>(){

			@Override
			public Integer call() throws Exception {
				
				Log.d(TAG,"Inserting task type:" + taskType + 
						" priority:" + priority +
						" retries left:" + 0 +  
						" last retry time:" + 0 +  
						" first failure time:" + 0);
				
				SQLiteDatabase sqlite = null;
				try {	
					sqlite = dbHelper.getWritableDatabase();
					
					sqlite.beginTransaction();
					
					// Duplicate check by type only: if any row of this type exists, the insert is
					// skipped and the caller gets 0. Returning here without
					// setTransactionSuccessful lets endTransaction roll back, which is harmless
					// because nothing was written yet.
					if (onlyIfNotScheduled) {
						Cursor crsrTasks = sqlite.query("tasksv2", new String[] {
								"taskid"
							}, 
							"tasktype=?", 
							new String[] {taskType}, 
							null, 
							null, 
							null);
						
						try {
							if (crsrTasks.moveToFirst()) {
								Log.i(TAG, "Empty tasks DB, read returned no values. Not adding the new task.");
								return 0;
							
							}		
						} finally {
							crsrTasks.close();
						}
					}
					
					// Create a new map of values, where column names are the keys
					ContentValues initialValues = new ContentValues();
					initialValues.put("tasktype", taskType);
					initialValues.put("taskpriority", priority);
					// A new task starts with zero retries left, no last retry time and no first
					// failure time; the updateTask overloads set these later.
					initialValues.put("retriesleft", 0);
					initialValues.put("lastretry", 0);
					initialValues.put("firstfail", 0);
					// Insert the row into the task table
					long rowId = sqlite.insert("tasksv2", null, initialValues);
					// When SQLiteDatabase.insert returns -1, the method returns at once without
					// marking the transaction successful.
					if (rowId == -1) {
						Log.e(TAG, "Insert into table failed, task row not written");
						return -1;
					}
					// Each parameter row stores the new task's rowId as its taskid, which is how
					// readNextTask joins them back.
					DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(sqlite, "taskparamsv2");
					try {
					final int taskIdColIndex = ih.getColumnIndex("taskid");
					final int taskParamKeyColIndex = ih.getColumnIndex("key");
					final int taskParamValueIndex = ih.getColumnIndex("value");
					// Insert the task params into the task params table
					for (String param: taskParams.keySet()) {
						// prepareForReplace makes each execute an INSERT OR REPLACE, so a row that
						// clashes with an existing one on a unique key replaces it rather than
						// failing.
						ih.prepareForReplace();
						ih.bind(taskIdColIndex, rowId);
						ih.bind(taskParamKeyColIndex, param);
						ih.bind(taskParamValueIndex, taskParams.get(param));		
						ih.execute();
					}
					} finally {
						ih.close();
					}
									
					Log.d(TAG,"Insert succeeded, rowId=" + rowId);
					sqlite.setTransactionSuccessful();
					// The long row id is cast to int for the Future's type.
					return (int)rowId;
				} catch(SQLException e) {
					Log.e(TAG, "Insert into table failed ", e);
					
					return -1;	
				} finally {
					if (sqlite != null){
						// endTransaction commits only if setTransactionSuccessful ran, so the
						// SQLException path and the early returns all roll back.
						sqlite.endTransaction();
						sqlite.close();
					}
				}				
			}
		});
	}
	
	/**
	 * Sets a task's priority, retries left and first failure time. The Future yields the number of
	 * rows changed, normally 1, or 0 if the id is unknown or an SQLException was caught.
	 */
	public Future<Integer> updateTask(final int taskId, final int newPriority, final int newRetriesLeft, final long newFirstFailTime) {
		
		return executor.submit(new Callable<Integer>(){

			@Override
			public Integer call() throws Exception {
				
				SQLiteDatabase sqliteDB = null;
				Log.i(TAG,"Updating task with id " + taskId + 
						" new priority: " + newPriority +
						" retries left: " + newRetriesLeft +
						" first failure: " + newFirstFailTime);
				int rowsAffected = 0; 
				try {	
					sqliteDB = dbHelper.getWritableDatabase();

					ContentValues values = new ContentValues();					
					values.put("taskpriority", newPriority);
					values.put("retriesleft", newRetriesLeft);									
					values.put("firstfail", newFirstFailTime);
					
					rowsAffected = sqliteDB.update(
							"tasksv2",
							values,
							"taskid=?",
							new String[] {String.valueOf(taskId)});
					
				} catch (SQLException e) {
					Log.e(TAG, "Update task failed ", e);
				} finally {
					if(sqliteDB != null) {
						sqliteDB.close();
					}
				}
				
				return rowsAffected;
				
			}
		});
	}
	
	/**
	 * Records a retry attempt: sets retries left and last retry time and leaves priority and first
	 * failure time unchanged. Gives 0 rows on a missing id or an error.
	 */
	public Future<Integer> updateTask(final int taskId, final int newRetriesLeft, final long newLastRetryTime) {
		
		return executor.submit(new Callable<Integer>(){
			@Override
			public Integer call() throws Exception {
				
				SQLiteDatabase sqliteDB = null;
				Log.i(TAG,"Updating task with id " + taskId + 
						" retries left " + newRetriesLeft +
						" last retry " + newLastRetryTime);
				int rowsAffected = 0; 
				try {	
					sqliteDB = dbHelper.getWritableDatabase();

					ContentValues values = new ContentValues();					
					values.put("retriesleft", newRetriesLeft);									
					values.put("lastretry", newLastRetryTime);
					
					rowsAffected = sqliteDB.update(
							"tasksv2",
							values,
							"taskid=?",
							new String[] {String.valueOf(taskId)});
					
				} catch (SQLException e) {
					Log.e(TAG, "Update task failed ", e);
				} finally {
					if(sqliteDB != null) {
						sqliteDB.close();
					}
				}
				
				return rowsAffected;
			}
		});
		
	}	
		
	/**
	 * Builds the next runnable task, or yields null when no task qualifies or the query fails.
	 */
	public Future<NonBlockingTask> readNextTask(final HailoDriverApplication app) {
		
		return executor.submit(new Callable<NonBlockingTask>(){
			@Override
			public NonBlockingTask call() throws Exception {
				
				SQLiteDatabase sqliteDB = null;
				Cursor crsrTasks = null;
				
				try {	
					sqliteDB = dbHelper.getReadableDatabase();

					// The LEFT OUTER JOIN gives one row per parameter of each task, and one row
					// with null key and value for a task with no parameters. Sorting by priority
					// and then id groups a task's rows together, lowest priority value first.
					crsrTasks = sqliteDB.query(
							"tasksv2 LEFT OUTER JOIN taskparamsv2 ON (tasksv2.taskid = taskparamsv2.taskid)", 
							new String[] {
								"tasksv2.taskid", 
								"tasksv2.taskpriority",
								"tasksv2.retriesleft",
								"tasksv2.lastretry",
								"tasksv2.firstfail",
								"tasktype", 
								"key", 
								"value"
							},
							null, 
							null, 
							null, 
							null, 
							"tasksv2.taskpriority, tasksv2.taskid",
							null);
					
					if (crsrTasks.moveToFirst()) {
						HashMap <String, String> params = new HashMap<String, String>();
						String taskType = null;
						int taskId = -1;
						int taskPriority = -1;
						int retries = 0;
						long retryTime = 0;
						long firstFailTime = 0;
						
						final int taskIdCol = crsrTasks.getColumnIndex("taskid");
						final int taskTypeCol = crsrTasks.getColumnIndex("tasktype");
						final int taskPriorityCol = crsrTasks.getColumnIndex("taskpriority");
						final int paramKeyCol = crsrTasks.getColumnIndex("key");
						final int paramValueCol = crsrTasks.getColumnIndex("value");
						final int taskRetriesCol = crsrTasks.getColumnIndex("retriesleft");
						final int taskRetryTimeCol = crsrTasks.getColumnIndex("lastretry");
						final int taskFirstFailCol = crsrTasks.getColumnIndex("firstfail");
						
						do {
							int newTaskId = crsrTasks.getInt(taskIdCol);
							// A change of id after parameters were collected means the chosen
							// task's rows are done. For example, with task 3 holding params a and
							// b followed by task 5, the loop reads two rows for 3 and stops at 5's
							// first row. A parameterless task still counts because put(null, null)
							// raises the map size to 1.
							if ((newTaskId != taskId) && (params.size() > 0)) {
								// That's a different task, so stop 
								break;
							}
							
							retryTime = crsrTasks.getLong(taskRetryTimeCol);
							taskPriority = crsrTasks.getInt(taskPriorityCol);
							
							// Is it a starvation prevention task that ran within the minimum loop interval?
							if (taskPriority == NonBlockingTask.PRIORITY_POLL && retryTime != 0 
									&& System.currentTimeMillis() - retryTime < NonBlockingTask.MINIMUM_LOOP_INTERVAL) {
								// Just ignore it and don't add to the taskparams  
								retryTime = 0;
								continue;
							} 
							
							firstFailTime = crsrTasks.getLong(taskFirstFailCol);
							// Was this task retried, or did it first fail, within the minimum retry interval?
							if (taskPriority == NonBlockingTask.PRIORITY_RETRY
									&& (retryTime != 0 && System.currentTimeMillis() - retryTime < NonBlockingTask.MINIMUM_RETRY_INTERVAL
											|| System.currentTimeMillis() - firstFailTime < NonBlockingTask.MINIMUM_RETRY_INTERVAL)) {
								// Just ignore it and don't add to the taskparams  
								firstFailTime = 0;
								retryTime = 0;
								continue;
							} 
							
							// Only rows that pass both checks set taskId, so the first eligible
							// task in sort order is the one returned.
							taskId = newTaskId;
							taskType = crsrTasks.getString(taskTypeCol);
							retries = crsrTasks.getInt(taskRetriesCol);
							params.put(crsrTasks.getString(paramKeyCol), 
									crsrTasks.getString(paramValueCol));
						} while (crsrTasks.moveToNext());																		
						
						// taskId stays -1 when every row was skipped, so eligible tasks may be
						// absent even though the table has rows.
						if (taskId < 0) {
							Log.d(TAG, "Empty tasks DB, read returned no values");
							return null;
						}
						
						Log.d(TAG, "Read from DB succeded, read task:" + taskId + " type:" 
								+ taskType + " priority " + taskPriority + 
								"retries left:" + retries + 
								" last retry time:" + retryTime +
								" first failure time: " + firstFailTime);
						NonBlockingTask task = NonBlockingTasksFactory.createTask(
								app,
								taskId, 
								taskType, 
								taskPriority,
								retries,
								retryTime,
								firstFailTime,
								params);
						
						// A task the factory cannot build is deleted so it does not come back on
						// every read. The delete is queued on the executor and not awaited.
						if (task == null) {
							Log.e(TAG, "Expected to get a task, but got null");
							deleteTask(taskId);									
						}
						
						return task;
					} else {
						Log.d(TAG, "Empty tasks DB, read returned no values");
						return null;
					}	
				} catch(SQLException e) {
					Log.e(TAG, "Read from table failed ", e);
					return null;	
				} finally {
					if (crsrTasks != null)
						crsrTasks.close();
					if (sqliteDB != null)
						sqliteDB.close();
				}
			}
		});
		
	}
	
	/**
	 * Removes one task and its parameters in one transaction. The Future yields the number of task
	 * rows deleted, or 0 after an SQLException.
	 */
	public Future<Integer> deleteTask(final int taskId) {
		Log.i(TAG, "Deleting task id " + taskId);
		
		return executor.submit(new Callable<Integer>(){

			@Override
			public Integer call() throws Exception {
				Log.d(TAG,"deleting task from db, taskId: "+ taskId);
				
				SQLiteDatabase sqlite  = null;
				try {	
					sqlite = dbHelper.getWritableDatabase();
					
					sqlite.beginTransaction();
					// taskId is an int, so building the where clause by concatenation yields a
					// plain numeric comparison.
					int res = sqlite.delete("tasksv2", "taskid="+taskId, null);
					sqlite.delete("taskparamsv2", "taskid="+taskId, null);
					sqlite.setTransactionSuccessful();
					Log.d(TAG,"deleted rows by id: "+ res);
					return res;
				} catch(SQLException e) {
					Log.e(TAG, "Delete task failed ", e);
				} finally {
					if (sqlite != null){
						sqlite.endTransaction();
						sqlite.close();
					}
				}
				
				return 0;
			}
		});
	}
	
	/**
	 * Removes every task of the given type. It first collects their ids to delete the parameter
	 * rows, because taskparamsv2 has no type column. It yields the count of task rows removed, or
	 * 0 when none match or an error occurs.
	 */
	public Future<Integer> deleteTask(final String taskType) {
		return executor.submit(new Callable<Integer>() {

			@Override
			public Integer call() throws Exception {
				Log.d(TAG,"deleting all tasks of type: "+ taskType +" from db");
				
				SQLiteDatabase sqlite  = null;
				Cursor cursor = null;
				try {	
					sqlite = dbHelper.getWritableDatabase();

					cursor = sqlite.query(
							"tasksv2", 
							new String[] {
								"taskid"
							}, 
							"tasktype=?", 
							new String[] {taskType}, 
							null, 
							null, 
							null);

					// With no matching tasks there is nothing to delete in either table.
					if (!cursor.moveToFirst()) {
						return 0;
					}
					
					int taskIdCol = cursor.getColumnIndex("taskid");
					
					do {
						final int taskId = cursor.getInt(taskIdCol);
						sqlite.delete("taskparamsv2", "taskid=?", new String[] {String.valueOf(taskId)});			
					} while(cursor.moveToNext());
					
					// The task rows go after their parameters. The deletes run without a
					// surrounding transaction, each committing as it runs.
					final int res = sqlite.delete("tasksv2", "tasktype=?", new String[] {taskType});			
					Log.d(TAG,"deleted tasks by type: "+ res);
					return res;
				} catch(SQLException e) {
					Log.e(TAG, "Delete tasks by type failed ", e);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
					
					if (sqlite != null){
						sqlite.close();
					}
				}
				
				return 0;	
			}
		});
	}

}
