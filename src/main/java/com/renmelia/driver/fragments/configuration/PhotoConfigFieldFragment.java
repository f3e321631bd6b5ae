/*
 * Lets the user pick a photo for one configuration field from the gallery or the camera. The photo
 * is shown either as a plain image or, when the field's "crop_photo" tag is true, in a zoomable
 * view behind a circular crop mask. On nextStep it uploads the photo and passes the resulting URL
 * to the listener under the field's server key. onCreateView reads the arguments, registers two
 * local broadcast receivers, may download an existing photo named in the profile data, and creates
 * the PhotoViewAttacher in mask mode; onDestroyView unregisters the receivers and cleans up the
 * attacher. Picks arrive through onActivityResult, and the mask is drawn on the first matrix
 * change after onResume. Upload results come back as broadcasts matched by taskId, and the URI,
 * crop rectangle, sizes, task id and URL survive through getFragmentState and
 * restoreFragmentState.
 */
package com.renmelia.driver.fragments.configuration;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.ResourceCache;
import com.renmelia.driver.model.configuration.ConfigurationField;
import com.renmelia.driver.services.aux_tasks.GetImageTask;
import com.renmelia.driver.services.aux_tasks.UploadImageTask;
import com.renmelia.driver.ui.dialogs.DialogFragmentPickPhotoSource;
import com.renmelia.driver.utils.BitmapUtils;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.tasks.asynctask.HailoAsyncTask;
import com.renmelia.utils.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Fragment for configurable components that take photo.
 * 
 * @note: Not a dialog fragment!
 */
public class PhotoConfigFieldFragment extends BaseConfigFieldFragment {

    // Broadcast action for getting image.
    private static final String UNIQUE_DOWNLOAD_PHOTO_BROADCAST = BroadcastActions.DOWNLOAD_IMAGE
            + UUID.randomUUID();

    private TextView textViewStatus;
    private TextView textViewTitle;
    private TextView textViewSubtitle;

    private ImageView defaultPhoto;
    private ImageView imageViewPhoto;
    /**
     * Read from the arguments in onCreateView; hasPhotoMask reads its tags, so most methods depend
     * on it being set.
     */
    private ConfigurationField config;
    private PhotoViewAttacher photoViewAttacher;
    // Selected image uri.
    private Uri currentMediaImageUri;
    /**
     * Holds the URI that came back from saved state; nextStep compares it with the current URI to
     * decide whether to reuse imageUrl instead of uploading again.
     */
    private Uri restoredMediaImageUri;
    private UploadImageTask uploadImageTask;
    /**
     * Set by startImageUpload to the current time in milliseconds and saved in state, so that a
     * result arriving after recreation still matches in imageUploadReceiver.
     */
    private long taskId;
    private String status;

    // State storage stuff.
    private Bitmap bitmapPhoto;
    /**
     * Starts as true so no mask is drawn until a photo is picked in mask mode; onActivityResult
     * clears it and MatrixChangeListener sets it again once the mask is drawn.
     */
    private boolean imageMaskDisplayed = true;
    /**
     * Copy of the displayed rectangle taken when the mask is drawn; nextStep uses its smaller side
     * as the crop size.
     */
    private RectF cropRect;
    /**
     * Size of the image view when the mask was drawn; it is saved so that restoreFragmentState can
     * redraw the mask at the same size.
     */
    private int maskWidth;
    private int maskHeight;
    /**
     * Blocks mask drawing until onResume has run; it is reset in onCreateView and after a new
     * pick.
     */
    private boolean onResumeExecuted;
    private boolean dataFilled;
    private String imageUrl;
    /**
     * Once true, updateUi no longer puts the default icon back.
     */
    private boolean isPhotoTaken;
    // Receivers.
    private BroadcastReceiver imageUploadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Other uploads broadcast the same action, so only the id set in startImageUpload is
            // accepted.
            long receivedTaskId = intent.getLongExtra(
                    "upload_image_task_id", -1);
            if (BroadcastActions.UPLOAD_IMAGE.equals(intent.getAction())
                    && taskId == receivedTaskId) {
                // Hide loading ui.
                DialogUtils.removeWorkingDialog(getActivity());
                // 0 means success; a missing extra gives -1, which is treated as an error.
                int errorCode = intent.getIntExtra(
                        "broadcast_error_key", -1);
                // The returned string is appended to the city's image base URL for the current
                // release type, and the full URL goes to the listener.
                if (errorCode == 0) {
                    // Send image Url to activity.
                    notifyListenerForImageUploaded(I18nManager.getCity()
                            .getImageUrl(
                                    app.getPreferences().getReleaseType())
                            + intent.getStringExtra(
                                    "broadcast_object_key"));
                }
                else {
                    DialogUtils.showOkDialog(
                            app,
                            getChildFragmentManager(),
                            R.string.error,
                            ErrorCodes.getErrorDescriptionResource(errorCode),
                            logoutUserIfNeededOnClick(), null, true);
                }

            }

        }
    };

    private BroadcastReceiver imageDownloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action carries a random suffix generated once when the class loads, so it
            // matches only downloads started with this constant, which all instances of this class
            // share.
            if (UNIQUE_DOWNLOAD_PHOTO_BROADCAST.equals(intent.getAction())) {
                int errorCode = intent.getIntExtra(
                        "broadcast_error_key", -1);
                // Without a mask the image was loaded into defaultPhoto itself, so it stays
                // visible.
                if (errorCode == 0 && hasPhotoMask()) {
                    // We got image, hide default photo.
                    defaultPhoto.setVisibility(View.INVISIBLE);
                }
            }

        }
    };

    @Override
    public Bundle getFragmentState() {
        // The bitmap itself is not saved; only its URI is, and restoreFragmentState reloads the
        // bitmap from it.
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_current_image_uri",
                this.currentMediaImageUri);
        bundle.putLong("extra_task_id", this.taskId);
        bundle.putBoolean("extra_image_mask_displayed",
                this.imageMaskDisplayed);
        bundle.putParcelable("extra_crop_rectangle", this.cropRect);
        bundle.putInt("extra_image_mask_width", maskWidth);
        bundle.putInt("extra_image_mask_height", maskHeight);
        bundle.putBoolean("extra_data_filled", dataFilled);
        bundle.putString("extra_image_url", this.imageUrl);
        bundle.putBoolean("extra_photo_taken", this.isPhotoTaken);
        return bundle;
    }

    @Override
    public void restoreFragmentState(Bundle state) {
        if (state != null) {
            currentMediaImageUri = (Uri) state
                    .getParcelable("extra_current_image_uri");
            taskId = state.getLong("extra_task_id");
            imageMaskDisplayed = state
                    .getBoolean("extra_image_mask_displayed");
            cropRect = (RectF) state
                    .getParcelable("extra_crop_rectangle");
            maskWidth = state.getInt("extra_image_mask_width");
            maskHeight = state.getInt("extra_image_mask_height");
            // If the key is absent, the current value is kept.
            dataFilled = state.getBoolean("extra_data_filled",
                    dataFilled);
            imageUrl = state.getString("extra_image_url");
            isPhotoTaken = state.getBoolean("extra_photo_taken",
                    false);
            // Remembered so that nextStep can tell whether the user has picked a new image since
            // the restore.
            restoredMediaImageUri = currentMediaImageUri;
            // If the views do not exist yet, setPhotoBitmap only stores the bitmap in bitmapPhoto,
            // and updateUi applies it later.
            setPhotoBitmap(BitmapUtils.getBitmapFromUri(app,
                    currentMediaImageUri, false));
            // Redraws the mask from the saved rectangle together with the restored maskWidth and
            // maskHeight.
            if (cropRect != null) {
                showImageMask(cropRect);
            }
            if (dataFilled && listener != null) {
                listener.onDataFilled();
            }
        }
    }

    /**
     * Set photo.
     */
    private void setPhotoBitmap(Bitmap photo) {
        // bitmapPhoto is assigned even when the view or the photo is null, so a null photo clears
        // any bitmap still waiting for updateUi.
        if (imageViewPhoto != null && photo != null) {
            // In mask mode the zoomable imageViewPhoto shows the photo and the attacher is updated
            // for the new drawable; otherwise defaultPhoto shows it.
            if (hasPhotoMask()) {
                imageViewPhoto.setImageBitmap(photo);
                photoViewAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
                photoViewAttacher.update();
                imageViewPhoto.setVisibility(View.VISIBLE);
                defaultPhoto.setVisibility(View.INVISIBLE);
            }
            else {
                defaultPhoto.setImageBitmap(photo);
                defaultPhoto.setVisibility(View.VISIBLE);
                imageViewPhoto.setVisibility(View.INVISIBLE);
            }
        }
        this.bitmapPhoto = photo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // A non-empty status switches updateUi to the status-badge display instead of the title
        // and subtitle.
        Bundle args = getArguments();
        if (args != null) {
            status = args.getString("extra_image_state");
            config = (ConfigurationField) args
                    .getParcelable("extra_configuration_field");
        }
        else {
            // This should never happen.
            Log.e(TAG, "No parrameters sent to fragment");
            getActivity().finish();
        }

        View view = inflater.inflate(R.layout.config_field_photo, container,
                false);

        textViewStatus = (TextView) view
                .findViewById(R.id.config_field_photo_text_status);
        textViewTitle = (TextView) view
                .findViewById(R.id.config_field_photo_title);
        textViewSubtitle = (TextView) view
                .findViewById(R.id.config_field_photo_subtitle);
        defaultPhoto = (ImageView) view
                .findViewById(R.id.config_field_photo_default_image);
        imageViewPhoto = (ImageView) view
                .findViewById(R.id.config_field_photo_image);
        ImageButton buttonTakePhoto = (ImageButton) view
                .findViewById(R.id.config_field_photo_button_take);

        // Request code 2 means a gallery pick and 1 means a camera shot; onActivityResult tells
        // them apart by these codes.
        buttonTakePhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogFragmentPickPhotoSource dialogPick = new DialogFragmentPickPhotoSource();
                dialogPick
                        .setListener(new DialogFragmentPickPhotoSource.PickPhotoSourceListener() {

                            @Override
                            public void onPickFromGallery() {
                                Intent intent = new Intent();
                                intent.setType("image/*");
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                                startActivityForResult(intent, 2);
                            }

                            @Override
                            public void onTakePhoto() {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.TITLE,
                                        "hailo_image.jpg");
                                // An empty MediaStore entry is inserted first so the camera writes
                                // its image to this URI through EXTRA_OUTPUT; the URI is kept in
                                // the field for onActivityResult.
                                currentMediaImageUri = getActivity()
                                        .getContentResolver()
                                        .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                values);
                                Intent intent = new Intent(
                                        MediaStore.ACTION_IMAGE_CAPTURE)
                                        .putExtra(MediaStore.EXTRA_OUTPUT,
                                                currentMediaImageUri);
                                startActivityForResult(intent, 1);
                            }
                        });
                dialogPick.show(getChildFragmentManager(),
                        "dialog_pick_photo_source_layout");
            }
        });

        updateUi();

        // Looks up an existing photo URL for this field's server key in the profile data.
        ProfileData profileData = getArguments().getParcelable(
                "extra_profile_config");
        String defaultUrl = null;
        if (profileData != null && profileData.profileData != null) {
            defaultUrl = profileData.profileData.get(config.getServerKey());
        }

        // Get default photo if defined.
        if (defaultUrl != null && defaultUrl.length() > 0) {
            // The target view is wrapped in a WeakReference so the task does not keep the view
            // alive; in mask mode the image goes straight into the view that the attacher manages.
            new GetImageTask(
                    app,
                    UNIQUE_DOWNLOAD_PHOTO_BROADCAST,
                    defaultUrl,
                    // Use image view photo to put directly in
                    // PhotoViewAttacher.
                    new WeakReference<ImageView>(hasPhotoMask() ? imageViewPhoto
                            : defaultPhoto), (int)app.getResources().getDimension(R.dimen.admin_profile_photo_size), false,
                    0).execute();
        }

        // Each view registers the receivers here, and onDestroyView unregisters them, so the two
        // calls must stay paired.
        app.getLocalBroadcastManager().registerReceiver(imageUploadReceiver,
                new IntentFilter(BroadcastActions.UPLOAD_IMAGE));
        app.getLocalBroadcastManager().registerReceiver(imageDownloadReceiver,
                new IntentFilter(UNIQUE_DOWNLOAD_PHOTO_BROADCAST));
        // The attacher exists only in mask mode; every later use of it is guarded by
        // hasPhotoMask().
        if (hasPhotoMask()) {
            photoViewAttacher = new PhotoViewAttacher(imageViewPhoto);
            photoViewAttacher.setOnMatrixChangeListener(new MatrixChangeListener());
        }
        // Matrix changes that happen before onResume therefore cannot draw the mask.
        onResumeExecuted = false;
        return view;
    }
    

    @Override
    public void onResume() {
        super.onResume();
        updateUi();
        onResumeExecuted = true;
        // After 100 ms, when onResumeExecuted is true, update() makes the attacher report a matrix
        // change, which draws a pending mask through MatrixChangeListener.
        imageViewPhoto.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                if (!imageMaskDisplayed && hasPhotoMask()) {
                    photoViewAttacher.update();
                }
            }
        }, 100);
        // An optional field counts as filled on every resume.
        if (listener != null && config.isOptional()) {
            listener.onDataFilled();
        }
    }
    
    @Override
    public void setListener(BaseConfigFieldFragment.Listener listener) {
        super.setListener(listener);
        // config is still null if the listener is set before onCreateView; in that case onResume
        // sends the notification instead.
        if (listener != null && config != null && config.isOptional()) {
            listener.onDataFilled();
        }
    }

    private boolean hasPhotoMask() {
        // A missing tag gives parseBoolean(null), which is false, so mask mode is off; a value of
        // "true" in any letter case turns it on.
        return Boolean.parseBoolean(config.getTags().get("crop_photo"));
    }

    @Override
    public boolean hasProgressDialogDisplayed() {
        // Only the upload task is checked; the crop-and-save AsyncTask started in nextStep is not
        // tracked here.
        if (uploadImageTask != null
                && uploadImageTask.getStatus() == HailoAsyncTask.Status.RUNNING) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void onDestroyView() {
        app.getLocalBroadcastManager().unregisterReceiver(imageUploadReceiver);
        app.getLocalBroadcastManager().unregisterReceiver(imageDownloadReceiver);
        if (hasPhotoMask()) {
            photoViewAttacher.cleanup();
        }
        super.onDestroyView();
    }

    /**
     * Update UI according to status given.
     */
    private void updateUi() {
        // Status is given, other fields are hidden.
        if (status != null && status.length() > 0) {
            // In status mode the title and subtitle are hidden and only the badge text is shown.
            textViewStatus.setVisibility(View.VISIBLE);
            textViewTitle.setVisibility(View.GONE);
            textViewSubtitle.setVisibility(View.GONE);
            updateStatusView();
        }
        // Use title and subtitle.
        else {
            textViewStatus.setVisibility(View.GONE);
            textViewTitle.setVisibility(View.VISIBLE);
            textViewSubtitle.setVisibility(View.VISIBLE);
            // Titles are resource keys resolved through ResourceCache; an empty or null key hides
            // the view.
            if (config.getTitle() != null && config.getTitle().length() > 0) {
                textViewTitle.setText(ResourceCache.getString(app,
                        config.getTitle()));
            }
            else {
                textViewTitle.setVisibility(View.GONE);
            }
            if (config.getSubtitle() != null
                    && config.getSubtitle().length() > 0) {
                textViewSubtitle.setText(ResourceCache.getString(app,
                        config.getSubtitle()));
            }
            else {
                textViewSubtitle.setVisibility(View.GONE);
            }
        }

        // Update photo.
        if (bitmapPhoto != null) {
            // The pending bitmap is applied once and then cleared, so a later updateUi call, for
            // example from onResume, does not reapply it.
            if (hasPhotoMask()) {
                imageViewPhoto.setImageBitmap(bitmapPhoto);
                imageViewPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageViewPhoto.setVisibility(View.VISIBLE);
                defaultPhoto.setVisibility(View.INVISIBLE);
            }
            else {
                defaultPhoto.setImageBitmap(bitmapPhoto);
                defaultPhoto.setVisibility(View.VISIBLE);
                imageViewPhoto.setVisibility(View.INVISIBLE);
            }
            bitmapPhoto = null;
        }
        else if (!isPhotoTaken) {
            // If no photo taken, set default.
            int imageResID = ResourceCache.getDrawableId(config.getIcon());
            // -1 means the icon name maps to no drawable; the default view stays hidden while
            // imageViewPhoto is visible.
            if (imageResID != -1) {
                defaultPhoto.setImageResource(imageResID);
            }
            defaultPhoto
                    .setVisibility(imageViewPhoto.getVisibility() == View.VISIBLE ? View.INVISIBLE
                            : View.VISIBLE);
        }
    }

    /**
     * Update status.
     */
    private void updateStatusView() {
        // Set proper image.
        if ("OK".equals(status)) {
            textViewStatus.setText(R.string.verified);
            textViewStatus.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.badge_account_accepted, 0, 0, 0);
        }
        else if ("PENDING".equals(status)) {
            textViewStatus.setText(R.string.pending);
            textViewStatus.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.badge_account_pending, 0, 0, 0);
        }
        else if ("REJECTED".equals(status)) {
            textViewStatus.setText(R.string.rejected);
            textViewStatus.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.badge_account_rejected, 0, 0, 0);
        }
        else if ("EXPIRED".equals(status)) {
            textViewStatus.setText(R.string.expired);
            // TODO Proper image.
            textViewStatus.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.badge_account_rejected, 0, 0, 0);
        }
        else { // MISSING
            // Every status value other than the four above is shown as missing.
            textViewStatus.setText(R.string.missing);
            textViewStatus.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.badge_account_info, 0, 0, 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A gallery result carries its URI in data, while a camera shot was written to the URI
        // stored in onTakePhoto.
        boolean pickedFromGallery = false;
        if (requestCode == 2
                && resultCode == Activity.RESULT_OK) {
            currentMediaImageUri = data.getData();
            pickedFromGallery = true;
        }
        if ((pickedFromGallery || (requestCode == 1
                && resultCode == Activity.RESULT_OK)) && currentMediaImageUri != null) {
            // Without a listener, the picked photo is neither shown nor marked.
            if (listener != null) {
                isPhotoTaken = true;
                // Tell mask display again.
                if (hasPhotoMask()) {
                    // Clearing these flags makes the first matrix change after the next onResume
                    // draw the mask for the new image.
                    imageMaskDisplayed = false;
                    onResumeExecuted = false;
                }
                setPhotoBitmap(BitmapUtils.getBitmapFromUri(app,
                        currentMediaImageUri, true));
                dataFilled = true;
                if (listener != null) {
                    listener.onDataFilled();
                }
            }
        }
        // Any result that is not OK clears the URI, including a cancelled gallery pick, so an
        // earlier selection is dropped as well.
        if (!pickedFromGallery && resultCode != Activity.RESULT_OK) {
            currentMediaImageUri = null;
        }
    }

    @Override
    public void nextStep() {
        // Cropping happens only in mask mode with a non-empty rectangle; otherwise the selected
        // URI is uploaded as it is.
        if (hasPhotoMask() && cropRect != null
                && cropRect.right - cropRect.left > 0
                && cropRect.bottom - cropRect.top > 0) {
            DialogUtils.showWorkingDialog(getActivity(),
                    R.string.uploading_image);
            // The drawing cache captures the view as displayed, including the user's zoom and pan.
            imageViewPhoto.buildDrawingCache();
            new AsyncTask<Void, Void, File>() {

                @Override
                protected File doInBackground(Void... params) {
                    // A centred square as wide as the smaller side of the rectangle is cut out.
                    // For a 1080x1200 view and a 900x1000 rectangle, size is 900, x is 90 and y is
                    // 150.
                    int size = (int) Math.min(cropRect.right - cropRect.left,
                            cropRect.bottom - cropRect.top);
                    // Crop an image.
                    Bitmap img = Bitmap.createBitmap(
                            imageViewPhoto.getDrawingCache(),
                            (imageViewPhoto.getWidth() - size) / 2,
                            (imageViewPhoto.getHeight() - size) / 2, size, size);
                    // Create new file for storing image.
                    File file = new File(app.getFilesDir(),
                            String.valueOf(System.currentTimeMillis()) + ".png");
                    BitmapUtils.saveBitmapToDiskOnCurrentThread(file, img);
                    return file;
                }

                @Override
                protected void onPostExecute(File result) {
                    // Runs on the main thread; the upload result arrives later through
                    // imageUploadReceiver.
                    startImageUpload(Uri.fromFile(result));
                }
            }.execute();
        }
        else if (currentMediaImageUri == null && listener != null) {
            // With nothing selected, an empty map is sent, so the field contributes no value.
            listener.onDataReady(new HashMap<String, String>());
        }
        else {
            // Restored image that was already uploaded: reuse its url.
            if (currentMediaImageUri.equals(restoredMediaImageUri)
                    && imageUrl != null && imageUrl.length() > 0) {
                notifyListenerForImageUploaded(imageUrl);
            }
            else {
                DialogUtils.showWorkingDialog(getActivity(),
                        R.string.uploading_image);
                startImageUpload(currentMediaImageUri);
            }
        }
    }

    private void startImageUpload(Uri imageUri) {
        // taskId is assigned before the task is created, so the broadcast's id matches the check
        // in imageUploadReceiver.
        uploadImageTask = new UploadImageTask(
                app,
                BroadcastActions.UPLOAD_IMAGE,
                imageUri,
                (int)app.getResources().getDimension(R.dimen.admin_profile_photo_size),
                taskId = System.currentTimeMillis());
        uploadImageTask.execute();
    }

    private void notifyListenerForImageUploaded(String url) {
        // The URL is stored so that a restored fragment can send it again without uploading.
        imageUrl = url;
        if (listener != null) {
            Map<String, String> data = new HashMap<String, String>();
            data.put(config.getServerKey(), url);
            listener.onDataReady(data);
        }
    }

    private class MatrixChangeListener implements
            PhotoViewAttacher.OnMatrixChangedListener {

        @Override
        public void onMatrixChanged(final RectF rect) {

            // Draws the mask once per new photo; both sizes must be positive because they become
            // the dimensions of the mask bitmap.
            if (!imageMaskDisplayed && onResumeExecuted && hasPhotoMask() ) {
                maskWidth = imageViewPhoto.getWidth();
                maskHeight = imageViewPhoto.getHeight();
                if (maskWidth > 0 && maskHeight > 0) {
                    imageMaskDisplayed = true;
                    showImageMask(rect);
                }
            }
        }
    }

    /**
     * Display photo mask and limit image size.
     */
    private void showImageMask(RectF rect) {

        if (getView() != null) {
            // The copy is kept for cropping in nextStep and for saved state.
            cropRect = new RectF(rect);
            ImageView maskImageView = ((ImageView) getView().findViewById(
                    R.id.config_field_photo_image_mask));
    
            // Create bitmap of the dimensions of image view.
            Drawable backgroundDrawable = getResources().getDrawable(
                    R.drawable.background_dim_overlay);
            // The dim overlay covers the whole mask bitmap before the circle is cut into it.
            backgroundDrawable.setBounds(0, 0, maskWidth, maskHeight);
            Bitmap output = Bitmap.createBitmap(maskWidth, maskHeight,
                    Bitmap.Config.ARGB_8888);
            Canvas canvasOut = new Canvas(output);
            backgroundDrawable.draw(canvasOut);
            // Punch a hole.
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(0x1000000);
            // DST_IN scales the overlay's alpha inside the drawn circle by the paint's alpha and
            // leaves everything outside the circle as drawn.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    
            // For example, a 1080x1200 mask with a size of 900 gives paddings of 90 and 150, which
            // keep panning within the circle's square.
            int size = (int) Math.min(rect.right - rect.left, rect.bottom
                    - rect.top);
            canvasOut.drawCircle(output.getWidth() / 2, output.getHeight() / 2,
                    size / 2, paint);
            // Set mask position and size.
            int horizontalPadding = (maskWidth - size) / 2;
            int verticalPadding = (maskHeight - size) / 2;
            // Limit panning of pic.
            photoViewAttacher.setMaskPaddings(horizontalPadding, verticalPadding,
                    horizontalPadding, verticalPadding);
    
            maskImageView.setImageBitmap(output);
    
            maskImageView.setVisibility(View.VISIBLE);
        }
    }
}
