/*
 * Fetches a photo bitmap at a requested width and shows it in a weakly held ImageView, optionally
 * masked into a circle, optionally broadcasting whether it succeeded. doInBackground first looks
 * for a cached file in the app files directory and returns it on a hit. Otherwise it downloads and
 * decodes the image, then writes it to the cache. onPostExecute updates the view with a non-null
 * result and sends the broadcast.
 */
package com.renmelia.driver.services.aux_tasks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.R;
import com.renmelia.driver.utils.BitmapUtils;
import com.renmelia.tasks.asynctask.HailoAsyncTask;
import com.renmelia.ui.CircleMaskedDrawable;
import com.renmelia.utils.HttpUtils;
import com.renmelia.utils.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

public class GetImageTask extends HailoAsyncTask<Void, Void, Bitmap> {
	private static final String TAG = GetImageTask.class.getSimpleName();

	private final HailoDriverApplication app;
	private final String broadcastAction;
	private String photoUrl;
	/**
	 * Held weakly so the task does not keep the view alive; if the view has been collected, the
	 * update is skipped.
	 */
	private final WeakReference<ImageView> imageView;
	private final int imageWidth;
	private boolean circledImage;
	private int strokeColor;

	public GetImageTask(HailoDriverApplication app, String broadcastAction, String photoUrl,
			WeakReference<ImageView> imageView, int inSampleSize,
			boolean circledImage, int strokeColor) {
		this.app = app;
		this.photoUrl = photoUrl;
		this.broadcastAction = broadcastAction;
		this.imageView = imageView;
		// The inSampleSize argument is stored as a width, used both in the request URL and in the
		// cache file name.
		this.imageWidth = inSampleSize;
		this.circledImage = circledImage;
		this.strokeColor = strokeColor;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
        Bitmap bitmap = null;
        // A null or empty URL returns null without touching the network, so a configured broadcast
        // reports -1.
        if (photoUrl == null || photoUrl.length() == 0) {
        	Log.e(TAG, "Invalid photo url");
        	return bitmap;
        }
        String url = null;
        byte[] photo = null;
        try {
            // The cache name is derived from the URL and width; a null name disables both the
            // lookup and the save.
            String cachedFilename = BitmapUtils.getCachedPhotoFilename(photoUrl, imageWidth);
            if (cachedFilename != null) {
            	File cachedFile = new File(app.getFilesDir(), cachedFilename);
            	if (cachedFile.exists()) {
            		// A cache hit returns immediately, with no download and no re-save.
            		return BitmapUtils.getBitmapFromDiskOnCurrentThread(cachedFile);
            	}
            }
            // Appends the width as a query, e.g. width 120 gives photoUrl followed by
            // "?width=120".
            url = photoUrl + "?width=" + imageWidth;
            HttpURLConnection conn = HttpUtils.get(url, 30000, null, null);
            try {
                InputStream in = conn.getInputStream();
                try {
                    // decodeStream returns null when the data cannot be decoded.
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            } finally {
                conn.disconnect();
            }
            // The cache receives a bitmap decoded again from these bytes, while the task returns
            // the originally decoded bitmap.
            photo = BitmapUtils.bitmapToByteArray(bitmap);
            if (cachedFilename != null) {
            	File f = new File(app.getFilesDir(), cachedFilename);
            	BitmapUtils.saveBitmapToDiskOnCurrentThread(f, BitmapFactory.decodeByteArray(photo, 0, photo.length));
            }
        } catch (MalformedURLException e) {
            Log.i(TAG, "Got no driver picture, MalformedURLException.", e);
            bitmap = null;
        } catch (IOException e) {
            Log.i(TAG, "Got no driver picture, IOException.", e);
            bitmap = null;
        } catch (OutOfMemoryError e) {
            Log.i(TAG, "Got no driver picture, OutOfMemoryError.", e);
            bitmap = null;
        } catch (Exception e) {
            Log.i(TAG, "Got no driver picture, unexpected Exception.", e);
            bitmap = null;
        }

		return bitmap;
	}

	@Override
	protected void onPostExecute(final Bitmap result) {
		if (result != null) {
			updatePhoto(result);
		}
		// Sent whether or not a view was updated: 0 when a bitmap was obtained, -1 otherwise.
		if (broadcastAction != null) {
			app.getLocalBroadcastManager().sendBroadcast(
					new Intent(broadcastAction).putExtra(
							"broadcast_error_key",
							result == null ? -1 : 0));
		}
	}

	private void updatePhoto(final Bitmap result) {
		ImageView iv = imageView == null ? null : imageView.get();
		if (iv != null) {
			iv.setVisibility(View.VISIBLE);
			if (circledImage) {
				// The circular drawable takes its size from the map-marker driver-photo dimension
				// resource and uses the given stroke color.
				Drawable thumb = new CircleMaskedDrawable(result, strokeColor, 
						(int) app.getResources().getDimension(R.dimen.size_map_marker_driver_photo));
				iv.setImageDrawable(thumb);
			} else {
				iv.setImageBitmap(result);
			}
		}
	}
}
