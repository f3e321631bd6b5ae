/*
 * Tests changing the driver's photo. Tapping the photo on the profile opens
 * UpdateProfilePhotoActivity. pickFromGallery walks the pick dialog and answers the gallery
 * request with a file made by picture, and submitting uploads a crop. The test reads the new photo
 * URL and the uploaded bytes from the test server, checks that the crop is square, and checks that
 * the profile shows the new photo. pickFromGallery and picture are package-private, open to other
 * tests in this package.
 */
package com.renmelia.driver.activities.profile;

import static com.renmelia.driver.activities.profile.Profiles.submit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.ui.CircleMaskedDrawable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class UpdateProfilePhotoActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void pickedPhotoIsCroppedUploadedAndShown() throws IOException {
        ProfileActivity profile = Profiles.open(standIn, "+447700900001", "alice-pass");
        profile.findViewById(R.id.driver_image).performClick();
        UpdateProfilePhotoActivity update = (UpdateProfilePhotoActivity) standIn.openStarted();

        // An 800 by 600 picture, wider than tall, so a square crop has to cut it.
        pickFromGallery(update, picture(800, 600));
        // Brings the screen back to the front after the gallery, as the system does on return.
        standIn.resume(update);
        // The circle that the photo is cropped to comes over it.
        StandIn.runUntil(() -> update.findViewById(R.id.config_field_photo_image_mask).getVisibility() == View.VISIBLE);
        submit(update);

        Profiles.returnTo(standIn, profile, update);
        String photo = standIn.server.profileValue("1001", "photo");
        // The stored URL must start with this prefix. Its last path segment is the id that
        // uploaded is keyed by; for a URL ending in /x7, lastIndexOf('/') + 1 yields x7.
        assertTrue(photo.startsWith("https://images-"));
        String id = photo.substring(photo.lastIndexOf('/') + 1);
        byte[] uploaded = standIn.server.uploaded(id);
        assertNotNull(uploaded);
        // The circle's square crop of the picked picture.
        Bitmap crop = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        // Width must equal height, whatever size the crop was scaled to.
        assertEquals(crop.getWidth(), crop.getHeight());
        // The cached driver holds the same URL, so the app took up the server's reply.
        assertEquals(photo, standIn.app.getCache().getDriver().getDriverPhotoUrl());
        ImageView shown = profile.findViewById(R.id.driver_image);
        StandIn.runUntil(() -> shown.getDrawable() instanceof CircleMaskedDrawable);
    }

    /** The driver taps the camera button, picks "from gallery", and the gallery answers with the picture. */
    static void pickFromGallery(Activity screen, Uri picture) {
        screen.findViewById(R.id.config_field_photo_button_take).performClick();
        DialogFragment[] pick = new DialogFragment[1];
        // The pick dialog is a child fragment and its view comes after the fragment itself, so the
        // test waits for both.
        StandIn.runUntil(() -> (pick[0] = pickDialog(screen)) != null && pick[0].getView() != null);
        pick[0].getView().findViewById(R.id.textViewPickFromGallery).performClick();
        // The gallery tap starts an activity for a result, which Robolectric records without
        // launching anything.
        Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // Answers as a gallery would, with the picture's URI as the result data.
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
    }

    private static DialogFragment pickDialog(Activity screen) {
        for (Fragment fragment : ((UpdateProfilePhotoActivity) screen).getSupportFragmentManager().getFragments()) {
            for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                // The first dialog fragment found among the child fragments is taken.
                if (child instanceof DialogFragment) {
                    return (DialogFragment) child;
                }
            }
        }
        return null;
    }

    /** A picture in the gallery: a file of the given size, one colour a half. */
    static Uri picture(int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // eraseColor fills the whole bitmap with one colour.
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        File file = File.createTempFile("gallery", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90. Try-with-resources closes the stream before the URI is returned.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }
}
