/*
 * Drives the verification wizard under Robolectric with native graphics. The driver is seeded as
 * missing verification, signs in, reaches Home, and taps "Get verified". The full test fills the
 * form page, picks a licence that opens a nested VerificationActivity for the insurance policy,
 * and uploads a cropped photo. It then checks the PENDING state, the values the server stored, and
 * the move to the no-job fragment once the server approves. Other tests open the wizard with a
 * single section through openStep, or keep the full flow and replay a late profile broadcast.
 * Helpers share the verification controller field: view, next, fillForm and pickPicture all read
 * the current step fragment in R.id.container, so openNext or openStep must set that field first.
 */
package com.renmelia.driver.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.driver.activities.home.HomeActivity;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.fragments.configuration.FormConfigFieldFragment;
import com.renmelia.driver.fragments.configuration.PhotoConfigFieldFragment;
import com.renmelia.driver.fragments.home.DriverStateNoJobFragment;
import com.renmelia.driver.fragments.home.UnverifiedDriverFragment;
import com.renmelia.driver.model.configuration.ConfigurationSection;
import com.renmelia.driver.persistence.responses.ConfigurationResponse;
import com.renmelia.driver.services.TransactionManagerService;
import com.renmelia.driver.services.nonblocking_tasks.GetDriverProfileTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.renmelia.standin.host.SystemHost;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

/** Native graphics: pictures are decoded and drawn for real, so the crop and a refused file show. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VerificationActivityTest {

    /** Seeded in DUB with its verification MISSING. */
    private static final String DRIVER = "2009";

    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Set by openNext or openStep; every step helper reads the current screen through this
     * controller.
     */
    private ActivityController<VerificationActivity> verification;

    @Test
    public void unverifiedDriverSendsDocumentsAndPhotoPageByPageAndIsVerified() throws Exception {
        ActivityController<HomeActivity> home = signInAndOpenHome();
        assertEquals("Get verified", ((TextView) home.get().findViewById(R.id.button_driver_state)).getText().toString());
        // getVerified gives back the intent Home started, and openNext builds the wizard from it
        // so the controller can later pause and restart it.
        verification = openNext(VerificationActivity.class, getVerified(home));

        // A future expiry year and a valid-looking number pass both the form rules and the server;
        // formRulesAndTheServerRefuseBadDocuments shows what happens otherwise.
        fillForm("AB123456", 2030);
        next();
        // The licences list belongs to the next step, and view returns null until that step's view
        // exists.
        StandIn.runUntil(() -> view(R.id.licenses) != null);
        shadowOf((ListView) view(R.id.licenses)).performItemClick(0);
        // Tapping a licence starts a second VerificationActivity for the insurance field, which
        // openStarted opens so it can be filled in.
        VerificationActivity insurance = (VerificationActivity) standIn.openStarted();
        ((EditText) step(insurance).getView().findViewById(R.id.editText)).setText("POL99");
        // The nested screen's toolbar action finishes it with a result, which is passed back by
        // hand below because Robolectric does not deliver it.
        insurance.findViewById(R.id.toolbar_action).performClick();
        shadowOf(verification.get()).receiveResult(insurance.getIntent(), shadowOf(insurance).getResultCode(),
                shadowOf(insurance).getResultIntent());
        next();
        StandIn.runUntil(() -> step(verification.get()) instanceof PhotoConfigFieldFragment);
        assertEquals("Photo of your licence", ((TextView) view(R.id.config_field_photo_title)).getText().toString());
        // picture() writes a 120×80 JPEG, a 3:2 picture, so the crop has to change its shape.
        pickPicture(picture());
        // The mask shows once the chosen picture is on the page, and Finish is only pressed after
        // that.
        StandIn.runUntil(() -> view(R.id.config_field_photo_image_mask).getVisibility() == View.VISIBLE);
        next();

        // Finishing the last page starts Home again; that new Home is the one checked for the
        // pending state.
        ActivityController<HomeActivity> after = openNext(HomeActivity.class, started());
        assertEquals("PENDING", standIn.app.getCache().getDriver().getVerificationState());
        StandIn.runUntil(() -> "Your verification is pending.".equals(
                ((TextView) after.get().findViewById(R.id.text_driver_state)).getText().toString()));
        assertEquals("AB123456", standIn.server.profileValue(DRIVER, "license_number"));
        Calendar expiry = Calendar.getInstance();
        // The server stores the expiry in seconds since the epoch, so it is multiplied by 1000
        // before being set as milliseconds.
        expiry.setTimeInMillis(Long.parseLong(standIn.server.profileValue(DRIVER, "license_expiry")) * 1000);
        assertEquals(2030, expiry.get(Calendar.YEAR));
        // "private_hire" is what the server stores for the second dictionary option, which
        // fillForm picks at index 1.
        assertEquals("private_hire", standIn.server.profileValue(DRIVER, "license_type"));
        // The switch that fillForm turns on is stored by the server as "1".
        assertEquals("1", standIn.server.profileValue(DRIVER, "wheelchair_accessible"));
        assertEquals("POL99", standIn.server.profileValue(DRIVER, "insurance_policy"));
        String photo = standIn.server.profileValue(DRIVER, "license_photo");
        // The profile value is a path, and the part after its last '/' is the name the upload was
        // stored under.
        byte[] bytes = standIn.server.uploaded(photo.substring(photo.lastIndexOf('/') + 1));
        Bitmap uploaded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals("the circle's square is cut from the 3:2 picture", uploaded.getWidth(), uploaded.getHeight());
        // The picture was painted with a red of 200; JPEG compression may shift that a little, so
        // the centre pixel is only required to stay above 150.
        assertTrue(Color.red(uploaded.getPixel(uploaded.getWidth() / 2, uploaded.getHeight() / 2)) > 150);

        // Once the server marks the review OK, pausing and resuming Home makes it reload the state
        // and show the no-job fragment.
        standIn.server.review(DRIVER, "OK");
        after.pause().resume();
        StandIn.runUntil(() -> after.get().getSupportFragmentManager().findFragmentById(R.id.top_fragment)
                instanceof DriverStateNoJobFragment);
    }

    @Test
    public void formRulesAndTheServerRefuseBadDocuments() {
        openStep("form");
        View next = verification.get().findViewById(R.id.toolbar_action);
        // Finish stays hidden while the required fields are empty.
        assertNotEquals("nothing filled in: no Finish", View.VISIBLE, next.getVisibility());
        // "ab-1" breaks the licence number rule: the error comes from the step's own child dialog,
        // and the form stays the current step.
        fillForm("ab-1", 2030);
        next();
        assertEquals("The licence number is not valid.", dialogText(step(verification.get()).getChildFragmentManager()));
        assertTrue(step(verification.get()) instanceof FormConfigFieldFragment);

        // A valid number with a past expiry gets past the form, but the refusal shows in the
        // activity's dialog, the server stores no expiry, and the wizard stays open.
        fillForm("AB123456", 2020);
        next();
        assertEquals("Your documents have expired. Please renew them.",
                dialogText(verification.get().getSupportFragmentManager()));
        assertNull(standIn.server.profileValue(DRIVER, "license_expiry"));
        assertFalse(verification.get().isFinishing());
    }

    @Test
    public void aFileThatIsNoPictureIsNotUploaded() throws Exception {
        openStep("photo");
        // The file has a .jpg name but holds text, so decoding it fails and the step reports an
        // app error instead of uploading.
        File text = new File(standIn.app.getFilesDir(), "notes.jpg");
        Files.write(text.toPath(), "not a picture".getBytes(StandardCharsets.UTF_8));
        pickPicture(text);
        next();
        assertEquals("Something went wrong in the app. Please try again.",
                dialogText(step(verification.get()).getChildFragmentManager()));
        assertEquals(Collections.emptyList(), standIn.server.uploadedNames());
    }

    @Test
    public void homesLateProfileAnswerLeavesTheWizardOpen() {
        verification = openNext(VerificationActivity.class, getVerified(signInAndOpenHome()));
        // A one-element array so the anonymous receiver can flag the broadcast for the runUntil
        // below.
        boolean[] answered = new boolean[1];
        standIn.app.getLocalBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answered[0] = true;
            }
        }, new IntentFilter(BroadcastActions.LOAD_PROFILE));
        // Home's refresh schedules this same load; on a slow network its answer comes only now.
        TransactionManagerService.scheduleNonBlockingTask(new GetDriverProfileTask(standIn.app, DRIVER, "DUB"), standIn.app, true);
        // Once the profile broadcast has arrived, the wizard must not have reacted to it by
        // closing.
        StandIn.runUntil(() -> answered[0]);
        assertFalse("the wizard stays open", verification.get().isFinishing());
    }

    private ActivityController<HomeActivity> signInAndOpenHome() {
        standIn.signIn("+353870000009", "evan-pass");
        standIn.open(Robolectric.buildActivity(LauncherActivity.class));
        ActivityController<HomeActivity> home = openNext(HomeActivity.class, started());
        // The test waits until Home has loaded the driver and shows the unverified fragment, which
        // holds the "Get verified" button.
        StandIn.runUntil(() -> home.get().getSupportFragmentManager().findFragmentById(R.id.top_fragment)
                instanceof UnverifiedDriverFragment);
        return home;
    }

    /**
     * Taps "Get verified" and hands back the verification screen that Home starts. Home goes to the
     * background first, as under a screen in front, and what it was still loading arrives there.
     */
    private Intent getVerified(ActivityController<HomeActivity> home) {
        home.get().findViewById(R.id.button_driver_state).performClick();
        Intent verification = started();
        // Home is stopped before the step, so whatever it was still loading arrives while it is in
        // the background.
        home.pause().stop();
        SystemHost.step(1000);
        return verification;
    }

    /** The verification screen with only one section of the server's verify flow, as the profile opens it. */
    private void openStep(String sectionId) {
        // Note the key "extra_key_config", which differs from the key the tour's registration
        // intent uses.
        ConfigurationResponse flow = getVerified(signInAndOpenHome()).getParcelableExtra("extra_key_config");
        ConfigurationSection section = flow.getSection(sectionId);
        // The flow is rebuilt with every field copied except the sections, which become only the
        // chosen one, plus an empty map, so the wizard opens straight on that page.
        verification = Robolectric.buildActivity(VerificationActivity.class, new Intent(standIn.app, VerificationActivity.class)
                .putExtra("extra_key_config", new ConfigurationResponse(flow.getConfigHash(), flow.getCityName(),
                        flow.getCityCode(), flow.getTermsAndConditionsURL(), flow.getId(), flow.getName(),
                        Collections.singletonList(section), new HashMap<String, String>())));
        standIn.open(verification);
    }

    /** The next screen the app starts, once it starts one. */
    private Intent started() {
        // Peeking does not remove the intent, so polling loses nothing; the get below then takes
        // it off the queue.
        StandIn.runUntil(() -> shadowOf(standIn.app).peekNextStartedActivity() != null);
        return shadowOf(standIn.app).getNextStartedActivity();
    }

    /** Opens the screen the intent starts, keeping its controller to pause and resume it. */
    private <T extends Activity> ActivityController<T> openNext(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        standIn.open(controller);
        return controller;
    }

    /** Page 1: licence number, expiry date, licence type, wheelchair access. */
    private void fillForm(String licence, int expiryYear) {
        // The form's rows are read by position: 0 is the licence number, 1 the expiry date, 2 the
        // licence type and 3 wheelchair access.
        ViewGroup fields = (ViewGroup) view(R.id.list);
        ((EditText) fields.getChildAt(0).findViewById(R.id.editText)).setText(licence);
        fields.getChildAt(1).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from zero, so month 5 with day 1 means 1 June of the given
        // year.
        date.updateDate(expiryYear, 5, 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        fields.getChildAt(2).performClick();
        View options = StandIn.dialog(step(verification.get()).getChildFragmentManager(), "dictionary_dialog").getView();
        // Position 1 is the second licence type, which the server later stores as "private_hire".
        shadowOf((ListView) options.findViewById(R.id.listView)).performItemClick(1);
        ((Switch) fields.getChildAt(3).findViewById(R.id.switcher)).setChecked(true);
    }

    /** The picture comes back from the gallery while the screen is stopped, as on a device. */
    private void pickPicture(File file) {
        view(R.id.config_field_photo_button_take).performClick();
        StandIn.dialog(step(verification.get()).getChildFragmentManager(), "dialog_pick_photo_source_layout").getView()
                .findViewById(R.id.textViewPickFromGallery).performClick();
        Intent gallery = shadowOf(verification.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The screen is paused and stopped before the gallery result arrives, then restarted, so
        // the picture has to be handled across the stop.
        verification.pause().stop();
        shadowOf(verification.get()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        verification.restart().start().resume();
    }

    /** A 3:2 red picture, as a camera's. */
    private File picture() throws Exception {
        File file = new File(standIn.app.getFilesDir(), "licence.jpg");
        // A 120×80 ARGB bitmap, filled with a single red, so the colour check at the centre does
        // not depend on where the crop lands.
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 40, 40));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private void next() {
        View button = verification.get().findViewById(R.id.toolbar_action);
        // Finish appears only once the step's rules are met, so the wait also covers steps that
        // load asynchronously.
        StandIn.runUntil(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
    }

    private static Fragment step(VerificationActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private View view(int id) {
        Fragment step = step(verification.get());
        // Returns null while there is no step or its view is not yet created, so runUntil
        // conditions can poll without throwing.
        return step == null || step.getView() == null ? null : step.getView().findViewById(id);
    }

    /** The message of the error dialog shown through the fragment manager, once it shows one. */
    private static String dialogText(FragmentManager fragments) {
        // All the error dialogs share the tag "one_ok_dialog"; StandIn.dialog is used here to wait
        // for it to show.
        DialogFragment dialog = StandIn.dialog(fragments, "one_ok_dialog");
        String text = StandIn.text(dialog.getView(), R.id.tv_body);
        // Dismissing it lets a later error with the same tag be found as a new dialog and not as
        // this one.
        dialog.dismissAllowingStateLoss();
        return text;
    }
}
