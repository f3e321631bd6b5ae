/*
 * Collects timestamped log lines in an in-memory queue, optionally echoes them to the Android
 * console, and has a background HandlerThread flush the queue every 10 seconds into numbered files
 * under the app's files directory. The newest file index is kept in preferences; a new file starts
 * once the current one passes about 50 KB, and the file 40 indices back is deleted. getLogs
 * flushes and closes the current file, then reads the newest files back up to a size limit;
 * exportLogsToFile writes that text to a separate file that readLogsFromFile reads. setContext and
 * setPreferences must both be called before anything reaches disk, because each flush discards the
 * queue while preferences are null.
 */
package com.renmelia.utils;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.renmelia.persistance.RenmeLiaPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Log
{
    private static Context context;
    private static RenmeLiaPreferences preferences;
    /**
     * While false, d() neither prints nor buffers anything; no code in this class changes it.
     */
    private static boolean DEBUG_MESSAGES_ON = false;
    /**
     * Characters written to the current file since it was opened, counted by String length without
     * the newline, so multi-byte text makes it smaller than the real file size.
     */
    private static int currentLogsSize;
    /**
     * Shared by every logging thread and the save thread, so it has to be a concurrent queue.
     */
    private static ConcurrentLinkedQueue<String> logBuffer = new ConcurrentLinkedQueue<String>();
    /**
     * Writer for the current log file; null before the first save and after a closing save, and
     * either case makes the next save open a new file.
     */
    private static PrintWriter writer;
    /**
     * SimpleDateFormat is not thread-safe, so addToLogBuffer formats inside a block synchronized
     * on this instance.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US);
    /**
     * Created on the save thread once its looper is ready and null until then; lines logged
     * earlier stay queued but schedule no flush.
     */
    private static WriteLogsHandler writeLogsHandler = null;
    private static boolean showLogsInSystemConsole = false;

    private static HandlerThread saveLogsThread = new HandlerThread("SaveLogsThread")
    {
        protected void onLooperPrepared()
        {
            // onLooperPrepared runs on the save thread, so every message to this handler, and
            // every timed save, runs there too.
            writeLogsHandler = new WriteLogsHandler(this.getLooper());
            super.onLooperPrepared();
        };
    };


    /** File size in bytes */
    private static final int MAX_LOG_FILE_SIZE = 50 * 1024;

    /**
     * createNewFile deletes the file with index new minus 40, so at most the 40 newest indices
     * remain; creating index 45 deletes index 5.
     */
    private static final int MAX_LOG_FILES = 40;

    private static final String LOG_TAG = "HailoLog";

    private static final long SAVE_LOGS_DELAY = 10 * 1000; // 10 seconds

    private static class WriteLogsHandler extends Handler
    {

        public WriteLogsHandler(Looper looper)
        {
            super(looper);

        };

        /**
         * Re-arms message 1, so after the first flush a save runs every 10 seconds even when the
         * queue is empty.
         */
        private void refreshTimer()
        {
            this.sendEmptyMessageDelayed(1, SAVE_LOGS_DELAY);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Timed saves never close the writer; they append to the current file or rotate it by
            // size.
            saveMemoryLogs(false);
            refreshTimer();
        }
    }

    static
    {
        // Starts the save thread when the class loads, so the handler exists soon after the first
        // use of Log.
        saveLogsThread.start();
    }

    public static void setContext(Context context)
    {
        Log.context = context;
    }

    public static void setPreferences(RenmeLiaPreferences preferences)
    {
        Log.preferences = preferences;
    }


    /**
     * Prefixes the line with the current time and queues it, then schedules a flush only if
     * message 1 is not already pending, which keeps one timer chain instead of one per line.
     */
    private static void addToLogBuffer(String text)
    {
        String toWrite;
        synchronized (DATE_FORMAT) {
            toWrite = DATE_FORMAT.format(new Date()) + " " + text;
        }

        logBuffer.add(toWrite);

        if (writeLogsHandler != null && !writeLogsHandler.hasMessages(1))
        {
            writeLogsHandler.sendEmptyMessageDelayed(1, SAVE_LOGS_DELAY);
        }
    }

    private static String getLogFilename(long fileIndex) {
    	// Returns null without a context, which createNewFile treats as failure; files are named
    	// HailoLog followed by the index.
    	return context == null ? null : context.getFilesDir().getAbsolutePath() + File.separatorChar + "HailoLog" + fileIndex + ".txt";
    }

    /**
     * If true, everything is also logged to the system console, as well as being saved in a file.
     */
    public static void setShowLogsInSystemConsole(boolean showLogsInSystemConsole) {
        Log.showLogsInSystemConsole = showLogsInSystemConsole;
    }

    private static boolean isOnMainThread() {
        // Threads without a looper get null from myLooper and count as background threads.
        return Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Get last logs stored in file. Only call when not on the main thread.
     */
    public synchronized static String getLogs(final int maxLogSize) {
        return getLogs(maxLogSize, "");
    }

    /**
     * Get last logs stored in file. Only call when not on the main thread.
     */
    public synchronized static String getLogs(final int maxLogSize, final String extraText) {
        if (isOnMainThread()) {
            e(LOG_TAG, "getFullLogs was called on main thread");
            return "Getting logs should not be called on main thread";
        }
        // A closing flush puts every queued line on disk before the read; it also closes the
        // writer, so the next timed save starts a new file index.
        saveMemoryLogs(true);
        // Find the first file needed
        long index = preferences.getLastLogFileIndex();
        long firstIndexNeeded = index;
        int logsSizeCount = 0;
        while (index >= 0 && logsSizeCount < maxLogSize) {
            String logFileName = getLogFilename(index);
            File tempLogFile = new File(logFileName);
            if (tempLogFile.exists()) {
                logsSizeCount += tempLogFile.length();
            } else {
                break;
            }
            firstIndexNeeded = index;
            index--;
        }
        int bytesToSkip = 0;
        // The excess is cut from the oldest file; in the example above 30 KB is skipped.
        if (logsSizeCount > maxLogSize) {
            bytesToSkip = logsSizeCount - maxLogSize;
        }

        // Create a StringBuffer with a size which is about maxLogSize
        int extraLength = (extraText != null) ? extraText.length() : 0;
        // Capacity is 3% above the expected text plus the extra text, to absorb the added newlines
        // without regrowing.
        StringBuffer strBuffer = new StringBuffer((int) (1.03 * Math.min(maxLogSize, logsSizeCount)) + extraLength);
        if (extraText != null) {
            strBuffer.append(extraText);
        }
        // Reads from oldest to newest so the result is in time order, with extraText placed before
        // all log lines.
        for (long i = firstIndexNeeded, lastIndexNeeded = preferences.getLastLogFileIndex(); i <= lastIndexNeeded; i++) {
            String logFileName = getLogFilename(i);
            File logFile = new File(logFileName);
            BufferedReader reader = null;
            try {
                if (logFile.exists()) {
                    reader = new BufferedReader(new FileReader(logFile), 8192);
                    String curLog;
                    while ((curLog = reader.readLine()) != null) {
                        // Skipping is by whole lines and by character count without the newline,
                        // so a little more than the excess is dropped, including the line that
                        // takes the count to zero or below.
                        if (bytesToSkip > 0) {
                            bytesToSkip -= curLog.length();
                        } else {
                            strBuffer.append(curLog);
                            strBuffer.append("\n");
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // A read error is logged into the queue and only that file is skipped; the loop
                // goes on with the next index.
                e(LOG_TAG, "File not found " + logFile.getAbsolutePath());
            } catch (Exception e) {
                e(LOG_TAG, "Exception when reading from file " + logFile.getAbsolutePath());
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return strBuffer.toString();
    }

    /**
     * Exports = writes the given logs size to HailoExportedLogs.txt. File is overwritten if it exists.
     */
    public synchronized static boolean exportLogsToFile(final int maxLogSize, final String extraText) {
        if (isOnMainThread()) {
            e(LOG_TAG, "exportLogsToFile should be called on a background thread");
            return false;
        }
        if (context == null) {
            e(LOG_TAG, "Unable to export logs without context");
            return false;
        }

        // The nested call takes the same class lock, which the current thread already holds.
        String logs = getLogs(maxLogSize, extraText);
        PrintWriter writer = null;
        try {
            File exportedLogs = new File(getExportedLogsFileName());
            if (exportedLogs.exists()) {
                exportedLogs.delete();
            }
            writer = new PrintWriter(exportedLogs);
            writer.write(logs);
            // PrintWriter swallows IOExceptions, so checkError, which also flushes, is the only
            // way to learn a write failed.
            return writer.checkError() == false;
        } catch (IOException e) {
            e(LOG_TAG, "Failed to export logs", e);
            return false;
        } finally {
            if (writer != null) {
                writer.close();
            }
        }

    }

    private static String getExportedLogsFileName() {
        return context.getFilesDir().getAbsolutePath() + File.separatorChar + "HailoExportedLogs.txt";
    }

    /**
     * Reads the logs from the file HailoExportedLogs.txt
     *
     * @return the content of the file or <code>null</code> if an error occurs
     */
    public static String readLogsFromFile() {
        if (isOnMainThread()) {
            e(LOG_TAG, "readLogsFromFile should be called on a background thread");
            return null;
        }
        if (context == null) {
            e(LOG_TAG, "Unable to read logs without context");
            return null;
        }
        File logFile = new File(getExportedLogsFileName());
        if (!logFile.exists()) {
            return null;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(logFile), 8192);
            // The array is sized from the file's byte length; multi-byte characters make the text
            // shorter, so only the characters read are kept.
            char[] logs = new char[(int) logFile.length()];
            int read = reader.read(logs, 0, logs.length);
            // read returns -1 for an empty file, which Math.max turns into an empty string.
            return new String(logs, 0, Math.max(read, 0));
        } catch (FileNotFoundException e) {
            e(LOG_TAG, "Logs file doesn't exist");
        } catch (IOException e) {
            e(LOG_TAG, "Unable to read the exported logs file");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    w(LOG_TAG, "Unable to close the reader");
                }
            }
        }
        return null;
    }

    public static void d(String tag, String msg)
    {
    	if (DEBUG_MESSAGES_ON) {
	        if (showLogsInSystemConsole) {
	            android.util.Log.d(tag, msg);
	        }
	
	        // Same "X/tag: msg" format as the other levels, so getLogs output matches logcat's
	        // level letters.
	        addToLogBuffer("D/" + tag + ": " + msg);
    	}
    }

    public static void i(String tag, String msg)
    {
        if (showLogsInSystemConsole)
        {
            android.util.Log.i(tag, msg);
        }

        addToLogBuffer("I/" + tag + ": " + msg);
    }

    public static void e(String tag, String msg)
    {
        if (showLogsInSystemConsole)
        {
            android.util.Log.e(tag, msg);
        }

        addToLogBuffer("E/" + tag + ": " + msg);
    }

    public static void w(String tag, String msg)
    {
        if (showLogsInSystemConsole)
        {
            android.util.Log.w(tag, msg);
        }

        addToLogBuffer("W/" + tag + ": " + msg);
    }

    public static void i(String tag, String msg, Throwable tr)
    {
        // A null throwable adds an empty trace, leaving the message with a trailing newline.
        i(tag, msg + "\n" + getStackTraceString(tr));
    }

    public static void e(String tag, String msg, Throwable tr)
    {
        e(tag, msg + "\n" + getStackTraceString(tr));
    }

    public static void w(String tag, String msg, Throwable tr)
    {
        w(tag, msg + "\n" + getStackTraceString(tr));
    }

    public static void logStack(String tag, String msg)
    {
        // Nothing is buffered or written to file unless console output is enabled; the new
        // Throwable captures the caller's stack.
        if (showLogsInSystemConsole) {
            i(tag, msg + "\n" + getStackTraceString(new Throwable()));
        }
    }

    public static String getStackTraceString(Throwable tr)
    {
        if (tr == null)
        {
            return "";
        }

        final String reducedStackTrace;
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        reducedStackTrace = reduceStackTrace(sw.toString(), tr);
        return reducedStackTrace;
    }

    /**
     * If the exception is an IOException, the stack trace is reduced to the first 2 rows, plus the first row that
     * contains "renmelia" and the row that follows it.
     */
    private static String reduceStackTrace(String stackTrace, Throwable exception)
    {
        if (exception instanceof IOException)
        {
            // Example: an IOException trace of "java.io.IOException: x", "at a", "at b", "at
            // com.renmelia.C", "at d" becomes its first two lines plus "at com.renmelia.C" and "at
            // d"; if no later line contains "renmelia", only the first two lines remain.
            String[] splitLog = stackTrace.split("\n");
            StringBuilder reducedStackBuilder = new StringBuilder();
            // Add the first 2 rows
            for (int i = 0; i < Math.min(2, splitLog.length); i++)
            {
                reducedStackBuilder.append(splitLog[i] + "\n");
            }
            // Add the first row that contains "renmelia" and the row that follows it
            int startIndex = Math.min(2, splitLog.length);
            // The search starts after the rows already kept, so a match in the first two rows is
            // not added twice.
            for (int i = startIndex; i < splitLog.length; i++)
            {
                if (splitLog[i].indexOf("renmelia") >= 0)
                {
                    for (int j = i; j < Math.min(i + 2, splitLog.length); j++)
                    {
                        reducedStackBuilder.append(splitLog[j] + "\n");
                    }
                    break;
                }
            }
            return reducedStackBuilder.toString();
        }
        return stackTrace;
    }

    public static void log(String message)
    {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        // trace[1] is the frame that called log, so the tag names the caller's file, line and
        // method.
        String tag = trace[1].getFileName() + ":" + trace[1].getLineNumber() + " " + trace[1].getMethodName() + "()";

        int length = tag.length();
        int maxLogStatement = 3900 - length;
        // Splits the message into chunks of 3900 minus the tag length, each logged at error level;
        // the i == 0 condition still logs an empty message once. A 100-char tag gives 3800-char
        // chunks, so an 8000-char message goes out as 0–3800, 3800–7600 and 7600–8000.
        for (int i = 0; i == 0 || i * maxLogStatement < message.length(); i++)
        {
            int start = i * maxLogStatement;
            int end = (i + 1) * maxLogStatement;
            end = end > message.length() ? message.length() : end;
            e(tag, message.substring(start, end));
        }
    }

    /**
     * Replaces the values of four JSON keys with "xxxxx"; a value is matched only in the exact
     * "key":"value" form with no spaces, up to the next quote.
     */
    private static String obfuscateApiToken(String message)
    {
        message = message.replaceAll("\"api_token\":\".*?\"", "\"api_token\":\"xxxxx\"");
        message = message.replaceAll("\"AccessKeyId\":\".*?\"", "\"AccessKeyId\":\"xxxxx\"");
        message = message.replaceAll("\"SecretAccessKey\":\".*?\"", "\"SecretAccessKey\":\"xxxxx\"");
        message = message.replaceAll("\"SessionToken\":\".*?\"", "\"SessionToken\":\"xxxxx\"");

        return message;
    }

    public static void logServerResponse(String logTag, String taskClassName, String response, String tracingId)
    {
        // Limit the maximum size of the logged response
        final int MAX_LOG_SIZE = 9000;
        // Truncation comes before masking, so only the first 9000 characters kept are scanned.
        int maxLogSize = Math.min(MAX_LOG_SIZE, response.length());

        // This local buffer hides the static queue of the same name; the extra 150 characters are
        // room for the fixed text, tracing id and class name.
        StringBuffer logBuffer = new StringBuffer(maxLogSize + 150 /* 150 is for "Read response for..." values */);

        logBuffer.append("Read response ");

        if (tracingId != null)
        {
            logBuffer.append(tracingId + " ");
        }

        logBuffer.append("for ");
        logBuffer.append(taskClassName);
        logBuffer.append(": [");
        String truncatedResponse = response.substring(0, maxLogSize);
        truncatedResponse = obfuscateApiToken(truncatedResponse);
        logBuffer.append(truncatedResponse);
        logBuffer.append("] ");

        // Logged at info level, so the response joins the shared queue like any other line.
        Log.i(logTag, logBuffer.toString());

    }

    /**
     * Creates a new log file with an incremented index. Returns true if operation was successful.
     */
    private static boolean createNewFile() throws FileNotFoundException {
        // Closing the old writer first makes sure its buffered text reaches the file before the
        // switch.
        if (writer != null) {
            writer.flush();
            writer.close();
            writer = null;
        }
        long newIndex = preferences.getLastLogFileIndex();
        newIndex++;
        String logFileName = getLogFilename(newIndex);
        // Without a context the stored index is left unchanged, so a later attempt reuses the same
        // next index.
        if (logFileName == null) {
            return false;
        }
        preferences.setLastLogFileIndex(newIndex);
        // When called from saveMemoryLogs this line is queued before the queue size is read, so it
        // is written as the first entry of the new file.
        i(LOG_TAG, "Creating file " + logFileName);
        writer = new PrintWriter(logFileName);
        String logFileToDelete = getLogFilename(newIndex - MAX_LOG_FILES);
        if (logFileToDelete != null) {
            File fileToDelete = new File(logFileToDelete);
            if (fileToDelete.exists()) {
                fileToDelete.delete();
            }
        }
        return true;
    }

    /**
     * Synchronized on the class like getLogs and exportLogsToFile, so a timed save never overlaps
     * a read or an export.
     */
    private synchronized static void saveMemoryLogs(boolean close) {
        // Only write to file if preferences were set
        if (preferences == null) {
            // Lines logged before setPreferences are thrown away at the first flush.
            logBuffer.clear();
            return;
        }
        try {
            // Parsed as (over size and not closing) or no writer: a closing save never rotates by
            // size, but any save with no open writer starts a new file. At 52000 characters, over
            // the 51200 limit, a timed save rotates.
            if (currentLogsSize > MAX_LOG_FILE_SIZE && !close || writer == null) {
                if (createNewFile() == false) {
                    return;
                }
                currentLogsSize = 0;
            }
            // The size is taken once, so lines added while writing wait for the next pass; the
            // null check guards against a queue shorter than the snapshot.
            int bufferSize = logBuffer.size();
            for (int i = 0; i < bufferSize; i++) {
                String toWrite = logBuffer.poll();
                if (toWrite == null) {
                    break;
                }
                writer.write(toWrite + "\n");
                currentLogsSize += toWrite.length();
            }
            writer.flush();
            if (close) {
                writer.close();
                writer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
