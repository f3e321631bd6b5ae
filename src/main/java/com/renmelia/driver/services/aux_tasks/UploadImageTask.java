/*
 * Reads an image from a content Uri, re-encodes it as JPEG, posts it as a one-part
 * multipart/form-data request to the current city's image upload URL, and reports the result as a
 * local broadcast on broadcastAction tagged with taskId. doInBackground drives the flow. getImage
 * chooses between a file-path route, which applies EXIF rotation and downsampling through
 * getBitmapStream, and a content-resolver route. A success broadcast carries the server's response
 * text as the image id. When cachedImageWidth is positive, the uploaded image is also written into
 * the app's files directory.
 */
package com.renmelia.driver.services.aux_tasks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.network.NetworkManager;
import com.renmelia.driver.utils.BitmapUtils;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.tasks.asynctask.HailoAsyncTask;
import com.renmelia.utils.HttpUtils;
import com.renmelia.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class UploadImageTask extends HailoAsyncTask<Void, Void, Void> {

    private static final String TAG = UploadImageTask.class.getSimpleName();

    private HailoDriverApplication app;
    private Uri imageUri;
    /**
     * Only a value above zero turns on local caching, and the value is also part of the cache file
     * name.
     */
    private int cachedImageWidth;
    private String broadcastAction;
    /**
     * Sent back in each broadcast under upload_image_task_id, so a receiver can match a result to
     * the task that produced it.
     */
    private long taskId;

    public UploadImageTask(HailoDriverApplication application, String broadcastAction,
            Uri imageUri, int cachedImageWidth, long taskId) {
        this.app = application;
        this.broadcastAction = broadcastAction;
        this.imageUri = imageUri;
        this.cachedImageWidth = cachedImageWidth;
        this.taskId = taskId;
        Log.i(TAG, "Created " + toString());
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Task name " + TAG + " ");
        builder.append(super.toString()).append(" ");
        builder.append("ImageUri: ").append(imageUri);
        builder.append(" cachedImageWidth: ").append(cachedImageWidth);
        return builder.toString();
    }

    @Override
    protected Void doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            byte[] imageBytes = getImage();
            // Null or empty bytes skip the network entirely and broadcast error -3.
            if (imageBytes != null && imageBytes.length != 0) {
                // The same serverPath is used again to build the cache file name after a
                // successful upload.
                String serverPath = I18nManager.getCity().getImageUrl(app.getPreferences().getReleaseType()) + "upload/";

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Connection", "Keep-Alive");
                // The boundary "*****" must stay identical to the delimiters written below, or the
                // server cannot split the body.
                headers.put("Content-Type", "multipart/form-data;boundary=*****");

                connection = HttpUtils.post(serverPath, 90000, null /* params */, headers);
                DataOutputStream request = new DataOutputStream(connection.getOutputStream());

                // The body is the opening delimiter, a part header for the form field
                // "uploadedfile", a blank line, the raw JPEG bytes, then CRLF and the closing
                // delimiter with its trailing "--".
                String boundary = "--*****\r\n";
                String end = "--*****--\r\n";
                String fileName = "android_image.jpg";

                request.writeBytes(boundary);
                request.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\""
                        + fileName + "\"\r\n");
                request.writeBytes("\r\n");

                request.write(imageBytes, 0, imageBytes.length);

                request.writeBytes("\r\n");
                request.writeBytes(end);
                // Reading the response code completes the request, so the whole body must already
                // be written at this point; the response body is then read as the image id.
                int responseCode = connection.getResponseCode();
                String imageId = NetworkManager.readString(connection);
                request.flush();
                request.close();
                Log.i(TAG, "Code:" + responseCode + " imageId " + imageId);
                // Integer division groups codes by hundreds: 201 / 100 = 2 is accepted, while 304
                // / 100 = 3 is treated as a failure.
                if (responseCode / 100 == 2 /* If response is 2xy consider it ok */) {
                    Log.i(TAG, "Uploaded image id " + imageId);

                    if (cachedImageWidth > 0) {
                        // The cached bitmap is decoded from the re-encoded JPEG bytes that were
                        // uploaded, not from the original file.
                        File file = new File(app.getFilesDir(),
                                BitmapUtils.getCachedPhotoFilename(serverPath + "/" + imageId, cachedImageWidth));
                        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                        BitmapUtils.saveBitmapToDiskOnCurrentThread(file, bitmap);
                    }

                    // On success the error key is 0 and the server-returned id goes under
                    // broadcast_object_key.
                    app.getLocalBroadcastManager().sendBroadcast(
                            new Intent(broadcastAction)
                            .putExtra("broadcast_error_key", 0)
                            .putExtra("upload_image_task_id", taskId)
                            .putExtra("broadcast_object_key", imageId));
                } else {
                    // A non-2xx reply sends -1 and no id.
                    app.getLocalBroadcastManager().sendBroadcast(
                            new Intent(broadcastAction)
                            .putExtra("upload_image_task_id", taskId)
                            .putExtra("broadcast_error_key", -1));
                }
            } else {
                Log.e(TAG, "image could not be retreived");
                // This case goes out on broadcastAction, like every other outcome.
                app.getLocalBroadcastManager().sendBroadcast(
                        new Intent(broadcastAction)
                        .putExtra("broadcast_error_key", -3)
                        .putExtra("upload_image_task_id", taskId));
            }

        } catch (Exception e) {
            // Exceptions from the request or from caching also send -1; an OutOfMemoryError is an
            // Error, not an Exception, so it is not caught here.
            Log.e(TAG, "error: ", e);
            app.getLocalBroadcastManager().sendBroadcast(
                    new Intent(broadcastAction)
                    .putExtra("upload_image_task_id", taskId)
                    .putExtra("broadcast_error_key", -1));
        } finally {
            // The connection stays null when no image bytes were read, so this check covers the -3
            // path.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * A null path from MiscUtils.getImagePath means the Uri is read through the content resolver,
     * with no EXIF rotation or downsampling. Any exception, or an OutOfMemoryError in that branch,
     * yields null, which the caller reports as -3.
     */
    private byte[] getImage() {
        String imagePath = MiscUtils.getImagePath(app, imageUri);
        byte[] imageBytes;
        if (imagePath == null) {
            try {
                ParcelFileDescriptor parcelFileDescriptor = app.getContentResolver().openFileDescriptor(imageUri, "r");
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                // The descriptor is closed once decoding is done, before the bitmap is encoded.
                parcelFileDescriptor.close();
                imageBytes = BitmapUtils.bitmapToByteArray(bitmap);
                bitmap.recycle();
            } catch (Exception e) {
                Log.e(TAG, "Error reading bitmap", e);
                imageBytes = null;
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "Error reading bitmap", e);
                imageBytes = null;
            }
        } else {
            try {
                ExifInterface exif = new ExifInterface(imagePath);
                // Images without an orientation tag need no rotation
                String orientationValue = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                // A missing tag counts as normal orientation; a non-numeric tag value throws
                // NumberFormatException, which the catch below turns into null.
                int orientation = orientationValue != null
                        ? Integer.parseInt(orientationValue) : ExifInterface.ORIENTATION_NORMAL;
                float rotation = 0;
                // Only the three pure rotations map to an angle, for example ROTATE_90 gives 90f.
                // Mirrored or transposed orientations fall to default and get no rotation.
                switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90.0f;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180.0f;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270.0f;
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                case ExifInterface.ORIENTATION_UNDEFINED:
                    break; // No rotation needed
                default:
                    break;
                }

                // getBitmapStream returns null when the bitmap cannot be decoded.
                ByteArrayOutputStream stream = getBitmapStream(imagePath, rotation);
                imageBytes = stream != null ? stream.toByteArray() : null;
            } catch (Exception e) {
                Log.e(TAG, "Error reading file", e);
                imageBytes = null;
            }
        }
        return imageBytes;
    }

    /**
     * Decodes only the bounds first so the sample size can be chosen without allocating pixels,
     * then decodes, rotates and compresses in a retry loop.
     */
    private ByteArrayOutputStream getBitmapStream(String imagePath, float rotation) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        final BitmapFactory.Options options = new BitmapFactory.Options();

        // Getting bitmap size without actually loading it
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        final int maxWidth = 1600;
        final int maxHeight = 1200;

        // In case the bitmap decoding goes into an OutOfMemoryError, we are going to double
        // the downsampling level on each iteration.
        int downsampleLevel = BitmapUtils.calculateInSampleSize(options, maxWidth, maxHeight);
        boolean complete = false;
        while (!complete) {
            try {
                if (downsampleLevel > 1) {
                    Log.i(TAG, "Bitmap is too large. Downsampling with inSampleSize: " + downsampleLevel);
                }

                // Loading bitmap with downsampling
                Bitmap bitmap = BitmapUtils.getRotatedBitmap(imagePath, rotation, downsampleLevel);

                // A null bitmap is not a memory failure, so retrying with a larger sample size
                // would not help.
                if (bitmap == null) {
                    // If bitmap is null, we can't retry the next iteration, so we return null
                    return null;
                }

                Log.d(TAG, "Bitmap resolution (" + bitmap.getHeight() + ", " + bitmap.getWidth()
                        + ")");

                // JPEG at quality 80 is the encoding that is uploaded and later cached.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                bitmap.recycle();
                complete = true;
            } catch (OutOfMemoryError e) {
                // reset the output stream before retrying
                stream = new ByteArrayOutputStream();

                downsampleLevel *= 2;

                // Giving up on downsizing after 32x
                if (downsampleLevel > 32) {
                    // Neither getImage's file-path branch nor doInBackground catches this Error,
                    // so it leaves the task without any broadcast.
                    throw e;
                }
            }
        }
        // Holds the JPEG produced by the last, successful attempt.
        return stream;
    }
}
