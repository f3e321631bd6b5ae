/*
 * Uploads a text payload, and optionally a local file, to a folder in an S3 bucket using temporary
 * session credentials, then reports the outcome as a local broadcast. doInBackground uploads the
 * text as DriverAppLogs.txt and waits for it to finish. It then uploads the file if the file
 * exists, and broadcasts success with the uploaded names or failure with error -2. The transfer
 * manager is shut down on both paths.
 */
package com.renmelia.driver.services.aux_tasks;

import android.content.Intent;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.tasks.asynctask.HailoAsyncTask;
import com.renmelia.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AmazonS3UploadTask extends HailoAsyncTask<Void, Void, Void> {
	private final static String TAG = AmazonS3UploadTask.class.getSimpleName();
	
	private String broadcast;
	private HailoDriverApplication app;
	private String accessKeyId;
	private String secretAccessKey;
	private String bucket;
	private String folder;
	private String textToUpload;
	private String sessionToken;
	private File fileToUpload;

	public AmazonS3UploadTask(HailoDriverApplication app, String broadcast, String accessKeyId, String secretAccessKey, String sessionToken,
			String bucket, String folder, String textToUpload, String filePathToUpload) {
		this.app = app;
		this.broadcast = broadcast;
		this.accessKeyId = accessKeyId;
		this.secretAccessKey = secretAccessKey;
		this.sessionToken = sessionToken;
		this.bucket = bucket;
		this.folder = folder;
		this.textToUpload = textToUpload;
		// A null path leaves fileToUpload null, so canUploadFile reports false and only the text
		// is uploaded.
		this.fileToUpload = filePathToUpload == null? null : new File(filePathToUpload);
	}
	
	@Override
	public String toString() {
		// Caps the text at its first 500 characters so large log payloads stay readable in the
		// output.
		return TAG +
				" textToUpload " + textToUpload.substring(0, Math.min(500, textToUpload.length())) +
				" fileToUpload" + (fileToUpload == null ? "null" : fileToUpload.getName());
	}
    @Override
    protected Void doInBackground(Void... params) {
		AWSSessionCredentials credentials = new AWSSessionCredentials() {
		    @Override public String getAWSAccessKeyId() { return accessKeyId; }
		    @Override public String getAWSSecretKey() { return secretAccessKey; }
		    @Override public String getSessionToken() { return sessionToken;}
		};

    	TransferManager transferManager = new TransferManager(credentials);
    	try {
    		InputStream is = new ByteArrayInputStream(textToUpload.getBytes("UTF-8"));
    		// For a ByteArrayInputStream, available() returns the full remaining byte count, i.e.
    		// the UTF-8 length; "héllo" gives 6. The metadata reports this as the content length,
    		// so the stream's size is known before the upload starts.
    		final long contentLength = is.available(); 
        	// Ensures one trailing slash: "logs" becomes "logs/", and "logs/" stays unchanged.
        	String folder1 = folder + (folder.endsWith("/")? "" : "/");
			Upload myUpload = transferManager.upload(bucket, folder1 + "DriverAppLogs.txt", is, 
					new ObjectMetadata() {
						@Override
						public long getContentLength() {
							return contentLength;
						}
					});
			
			// Blocks until the upload completes; upload failures surface as the exceptions caught
			// below.
			myUpload.waitForUploadResult();
			Log.i(TAG, "Finished uploading first file");
			
			// The second upload runs only if the file exists at this moment.
			if (canUploadFile()) {
				Upload myUpload2 = transferManager.upload(bucket, folder1 + fileToUpload.getName(), fileToUpload);
				myUpload2.waitForUploadResult(); 
				Log.i(TAG, "Finished uploading second file");
			}
			
			broadcastResult(true);
		} catch (AmazonClientException | InterruptedException | IOException e) {
			Log.e(TAG, "Error uploading to S3", e);
			broadcastResult(false);
			return null;
		} finally {
			// Runs after both the success broadcast and the failure broadcast, releasing the
			// manager's threads.
			transferManager.shutdownNow();
		}
		return null;
    }
	
	private void broadcastResult(boolean success) {
		Intent intent = new Intent(broadcast);
		// The error key is 0 on success and -2 on failure; the object key is added only on
		// success.
		intent.putExtra("broadcast_error_key", success? 0 : -2);
		if (success) {
			// Existence is checked again here rather than remembered from the upload, giving an
			// array of one or two names.
			String[] files = new String[1 + (canUploadFile()? 1 : 0)];
			files[0] = "DriverAppLogs.txt";
			if (canUploadFile()) {
				files[1] = fileToUpload.getName();
			}
			intent.putExtra("broadcast_object_key", files);
		}
		app.getLocalBroadcastManager().sendBroadcast(intent);
	}
	
	private boolean canUploadFile() {
		return (fileToUpload != null && fileToUpload.exists());
	}
}
