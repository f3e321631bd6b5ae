/*
 * Decodes images into bitmaps sized near a requested area and rotated to match their EXIF
 * orientation, and also saves, loads and compresses bitmaps. getBitmapFromUri is the main entry
 * point: when MiscUtils yields a file path, it reads the bounds, computes a sample size and
 * decodes through the EXIF-aware getRotatedBitmap; otherwise it decodes in two passes through a
 * content-resolver file descriptor. The other helpers write a bitmap as PNG, read one back from a
 * file, compress one to JPEG bytes, derive a cache filename from a URL and measure a resource's
 * decoded size.
 */
package com.renmelia.driver.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    private static final String TAG = BitmapUtils.class.getSimpleName();

    /**
     * Maps the EXIF orientation tag to 90, 180 or 270 degrees and uses 0 for every other value,
     * flips included. Any failure, such as a non-numeric tag or running out of memory, is caught
     * as a Throwable and logged, and null is returned.
     */
    public static Bitmap getRotatedBitmap(String filePath, int inSampleSize) {

        // Get rotation from EXIF. If there is no rotation, avoid rotating.
        Bitmap result = null;
        try {
            ExifInterface exif = new ExifInterface(filePath);
            String rotationAmount = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            float rotationInDegrees = 0;

            // A missing orientation tag means no rotation.
            switch (rotationAmount == null ? ExifInterface.ORIENTATION_UNDEFINED
                    : Integer.parseInt(rotationAmount)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationInDegrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationInDegrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationInDegrees = 270;
                    break;
            }

            result = getRotatedBitmap(filePath, rotationInDegrees, inSampleSize);
        } catch (Throwable e) {
            Log.e(TAG, "getRotatedBitmap", e);
        }

        return result;
    }

    /**
     * Decode the image referenced by filename, rotating by rotation, into a bitmap.
     * 
     * @param rotation in degrees
     * @throws OutOfMemoryError
     */
    public static Bitmap getRotatedBitmap(String filename, float rotation, int inSampleSize) {
        // inSampleSize keeps every Nth pixel along each side, so a value of 2 decodes a quarter of
        // the pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;

        Bitmap bm = null;
        try {
            bm = BitmapFactory.decodeFile(filename, options);
            // Only positive angles rotate; the rotated copy replaces bm and the unrotated source
            // is recycled at once to release its pixels.
            if (rotation > 0) {
                // do the rotation
                Bitmap oldbm = bm;
                bm = rotateBitmap(bm, rotation);
                oldbm.recycle();
            }
            return bm;
        } catch (OutOfMemoryError err) {
            // The partly built bitmap is recycled before the error is rethrown, so its memory is
            // freed before the caller handles the failure.
            if (bm != null) {
                bm.recycle();
            }
            throw err;
        }
    }

    /**
     * Creates a new bitmap rotated by the matrix with filtering on; for 90 or 270 degrees the
     * result's width and height are swapped relative to the source.
     */
    private static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix,
                true);
    }

    /**
     * Return the factor necessary to downsample the photo to roughly the requested area, never
     * less than 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
            int reqHeight) {

        // Precondition: options must already hold outWidth and outHeight from a bounds-only
        // decode, because both areas are in pixels.
        long requiredSize = reqWidth * reqHeight;
        long actualSize = options.outHeight * options.outWidth;

        // The side factor is the square root of the ratio of the areas, rounded up.
        int inSampleSize = (int) Math.ceil((Math.sqrt((double) actualSize / (double) requiredSize)));

        // Example: a 4000x3000 image and a 600x800 request give sqrt(12,000,000 / 480,000) = 5. An
        // image smaller than the request gives a ratio below 1, which is clamped to 1.
        return Math.max(1, inSampleSize);
    }

    /**
     * Two decodes of the same descriptor: a bounds-only pass fills outWidth and outHeight, then a
     * full decode runs at the computed sample size. A null Uri returns null without opening
     * anything, and this path applies no EXIF rotation.
     */
    public static Bitmap getBitmapFromFileDescriptor(ContentResolver contentResolver,
            Uri imageUri, int requiredWidth, int requiredHeight) throws IOException {
        Bitmap result = null;
        if (imageUri != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            ParcelFileDescriptor parcelFileDescriptor = contentResolver.openFileDescriptor(imageUri,
                    "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            options.inSampleSize = BitmapUtils.calculateInSampleSize(options, requiredWidth,
                    requiredHeight);
            // Must be reset, or the second decode would again return only bounds and no bitmap.
            options.inJustDecodeBounds = false;
            result = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            parcelFileDescriptor.close();
        }
        return result;
    }

    /**
     * Loads a downsampled bitmap from the given Uri, reading it by file path when one is known
     * and through a file descriptor otherwise.
     */
    public static Bitmap getBitmapFromUri(HailoDriverApplication app, Uri selectedImage,
            boolean isLargeImage) {
        Bitmap result = null;
        if (selectedImage != null) {
            try {
                String selectedImagePath = MiscUtils.getImagePath(app, selectedImage);
                // Both branches target 2000x2000 for large images and 600x800 otherwise. Only the
                // file-path branch applies EXIF rotation.
                if (selectedImagePath == null) {
                    result = BitmapUtils.getBitmapFromFileDescriptor(app.getContentResolver(),
                            selectedImage, isLargeImage ? 2000 : 600, isLargeImage ? 2000 : 800);
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(selectedImagePath, options);
                    int sampleSize = BitmapUtils.calculateInSampleSize(options,
                            isLargeImage ? 2000 : 600, isLargeImage ? 2000 : 800);
                    result = BitmapUtils.getRotatedBitmap(selectedImagePath, sampleSize);
                }
            } catch (Exception e) {
                // Exceptions from either branch are logged and null is returned.
                Log.e(TAG, "error", e);
            }
        }
        return result;
    }

    /**
     * A null file or bitmap only logs a warning. Write failures are logged and swallowed, so the
     * caller gets no result either way. PNG is lossless, so the quality value of 90 has no effect.
     */
    public static void saveBitmapToDiskOnCurrentThread(File file, Bitmap bitmap) {
        if (file == null || bitmap == null) {
            Log.w(TAG, "An attempt to save bitmap with file:" + file + " bitmap:" + bitmap);
        } else {
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
                fileOutputStream.close();
            } catch (Exception e) {
                Log.e(TAG, "Could not save bitmap to file:" + file);
            }
        }
    }

    /**
     * Returns null for a null file or for any open or decode failure. The stream is closed in the
     * finally block whether or not decoding succeeded.
     */
    public static Bitmap getBitmapFromDiskOnCurrentThread(File file) {
        Bitmap result = null;
        if (file == null) {
            Log.e(TAG, "Requested to set bitmap from null file.");
        } else {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                result = BitmapFactory.decodeStream(inputStream);
            } catch (Exception e) {
                Log.e(TAG, "Could not read bitmap from file:" + file);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Could not close file:" + file);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Compresses to JPEG at quality 80 in memory and returns the encoded bytes.
     */
    public static byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        return baos.toByteArray();
    }

    /**
     * Keeps the URL from its last slash onward, slash included, and appends the width, so
     * "img/a.png" with 300 gives "/a.png300". A URL with no slash, or whose only slash is at index
     * 0, gives null.
     */
    public static String getCachedPhotoFilename(String url, int imageWidth) {
        int slashPos = url.lastIndexOf("/");
        String result = null;
        if (slashPos > 0) {
            result = url.substring(slashPos) + imageWidth;
        }
        return result;
    }

    /**
     * Decode the resource to read its bitmap size. Keep in mind that this is a blocking IO
     * operation.
     */
    public static int[] getBitmapSizeInDp(Context context, int resId) {
        // Decodes the whole resource just to read its size, returning {width, height} of the
        // decoded bitmap, then recycles it.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        int[] result = new int[] {
                bitmap.getWidth(), bitmap.getHeight()
        };
        bitmap.recycle();
        return result;
    }
}
