/*
 * Runs a multi-step wizard that shows one BaseConfigFieldFragment for each section of the
 * ConfigurationResponse passed in the intent. Each fragment is pushed onto the fragment back
 * stack, so the depth of the stack tracks the current step. Each step's answers and saved view
 * state live in listFragmentState, indexed by stepIndex, and survive recreation through the
 * instance state bundle. When the last step reports its data, the merged answers are either
 * returned to the caller or uploaded; after an upload the profile is reloaded before the activity
 * leaves. Control moves through fragment listener callbacks, a back stack listener and two local
 * broadcast receivers, which onCreate registers and onDestroy releases.
 */
package com.renmelia.driver.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.home.HomeActivity;
import com.renmelia.driver.analytics.MixPanelUtils;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.driver.fragments.configuration.BaseConfigFieldFragment;
import com.renmelia.driver.fragments.configuration.ProfileData;
import com.renmelia.driver.model.configuration.ConfigurationField;
import com.renmelia.driver.model.configuration.ConfigurationSection;
import com.renmelia.driver.persistence.responses.ConfigurationResponse;
import com.renmelia.driver.persistence.responses.GetDriverProfileResponse;
import com.renmelia.driver.persistence.responses.UpdateProfileResponse;
import com.renmelia.driver.services.blocking_tasks.GetDriverProfileBlockingTask;
import com.renmelia.driver.services.blocking_tasks.UpdateProfileValueBlockingTask;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.driver.utils.MiscUtils;
import com.renmelia.tasks.asynctask.HailoAsyncTask;
import com.renmelia.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationActivity extends BaseActivity {

    /** The wizard's own profile reload answers under this, apart from Home's LOAD_PROFILE loads. */
    private static final String LOAD_PROFILE_UNIQUE_BROADCAST = BroadcastActions.LOAD_PROFILE
            + UUID.randomUUID().toString();

    /**
     * Holds one entry per configuration section, padded in onCreate, so get(stepIndex) is valid
     * for every step in range. Entries are never removed on going back, so answers from later
     * steps are kept and still merged into the results.
     */
    private ArrayList<StepFragmentData> listFragmentState;
    private ConfigurationResponse config;
    /**
     * Zero-based index of the shown step, equal to the back stack entry count minus one once
     * transactions have run. It is -1 before the first step and again after every step has been
     * popped.
     */
    private int stepIndex = -1;
    /**
     * Kept so that onResume can tell whether the profile reload after an upload is still running,
     * and leave its working dialog up.
     */
    private GetDriverProfileBlockingTask getProfileTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);

        // With no config or zero sections there is nothing to show, so the activity leaves at once
        // and registers no receivers.
        config = getIntent().getExtras().getParcelable("extra_key_config");
        final int sectionsCount = config == null ? 0 : config.getSectionsCount();
        if (sectionsCount <= 0) {
            Log.e(TAG, "Invalid Verification config = " + config + ", exiting activity!");
            startHomeActivity();
        } else {
            // After recreation, the index and per-step data come from the saved bundle, while the
            // fragment manager restores the fragments themselves.
            if (savedInstanceState != null) {
                stepIndex = savedInstanceState.getInt("save_key_current_step_index");
                listFragmentState = savedInstanceState.getParcelableArrayList("save_key_fragment_state_list");
            }
            if (listFragmentState == null) {
                listFragmentState = new ArrayList<StepFragmentData>(sectionsCount);
            }
            // Pads the list to one entry per section, which also covers a saved list that is
            // shorter than the config: one saved entry with 3 sections gets 2 fresh entries.
            while (listFragmentState.size() < sectionsCount) {
                listFragmentState.add(new StepFragmentData());
            }
            updateActionbarTitle();
            addSubmitDeleteButtonToActionbar(isLastStep() ? R.string.finish : R.string.next);
            // The continue button asks the fragment in the container to advance. While this step's
            // transaction has not run yet, getCurrentFragment is null and the click is ignored.
            setToolbarButtonClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    BaseConfigFieldFragment frag = getCurrentFragment();
                    if (frag != null) {
                        frag.nextStep();
                    }
                }
            });

            // The delete icon ends the wizard at once with RESULT_OK, a deleted flag and the
            // config from the intent, without collecting any step data.
            setToolbarIconButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent resultIntent = new Intent();
                    resultIntent.putExtra("extra_result_data_deleted", true);
                    ConfigurationResponse config = getIntent().getExtras().getParcelable("extra_key_config");
                    resultIntent.putExtra("extra_result_configuration", config);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            });
            // A fresh start moves from -1 to step 0 and builds its fragment. After recreation, the
            // fragment already in the container only needs its listener and state attached again.
            if (stepIndex < 0) {
                nextStep();
            } else {
                updateFragment();
            }
            // The back stack listener keeps stepIndex in line with the stack depth and wires up
            // the shown fragment again after each push or pop.
            getSupportFragmentManager()
                    .addOnBackStackChangedListener(fragmentsBackStackChangedListener);
            // Upload results arrive on the shared profile update action, while the reload result
            // arrives only on this class's unique action.
            localBroadcastManager.registerReceiver(profileUpdateReceiver, new IntentFilter(
                    BroadcastActions.DRIVER_PROFILE_UPDATE));
            localBroadcastManager.registerReceiver(profileReceiver, new IntentFilter(
                    LOAD_PROFILE_UNIQUE_BROADCAST));
        }
    }

    private void updateActionbarTitle() {
        // Shows the step number counted from 1: stepIndex 1 with 3 sections passes 2 and 3 to the
        // step_s_of_s format.
        setToolbarTitle(getString(R.string.step_s_of_s, Integer.valueOf(stepIndex + 1), Integer.valueOf(config.getSectionsCount())));
    }

    /**
     * The continue button starts hidden until the step reports filled or ready data. The delete
     * icon appears only when the caller sets extra_enable_delete_button.
     */
    protected void addSubmitDeleteButtonToActionbar(int buttonText) {
        setToolbarButtonVisible(false);
        setToolbarButtonText(buttonText);
        boolean showDeleteButton = getIntent().getBooleanExtra("extra_enable_delete_button", false);
        if (showDeleteButton) {
            setToolbarIconButtonVisible(true);
            setToolbarIconButton(R.drawable.ic_actionbar_delete);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The working dialog is dismissed on resume unless the profile reload is still running or
        // the current fragment shows its own progress dialog. With no current fragment, the dialog
        // is left as it is.
        if ((getProfileTask == null || getProfileTask.getStatus() != HailoAsyncTask.Status.RUNNING)
                && getCurrentFragment() != null
                && !getCurrentFragment().hasProgressDialogDisplayed()) {
            DialogUtils.removeWorkingDialog(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Also stores the current fragment's state in its step entry, so the list written below
        // carries it.
        outState.putInt("save_key_current_step_index", stepIndex);
        listFragmentState.get(stepIndex).fragmentState = getCurrentFragment().getFragmentState();
        outState.putParcelableArrayList("save_key_fragment_state_list", listFragmentState);
    }

    @Override
    protected void onDestroy() {
        getSupportFragmentManager().removeOnBackStackChangedListener(
                fragmentsBackStackChangedListener);
        localBroadcastManager.unregisterReceiver(profileUpdateReceiver);
        localBroadcastManager.unregisterReceiver(profileReceiver);
        super.onDestroy();
    }

    /**
     * The intent extra takes precedence and the inherited driver's id is the fallback; the result
     * can still be null.
     */
    private String getDriverId() {
        String driverId = getIntent().getStringExtra("extra_driver_id");
        if (null == driverId && driver != null) {
            driverId = driver.getDriverId();
        }
        return driverId;
    }

    private boolean isLastStep() {
        // With 3 sections, for example, the last step is stepIndex 2.
        return stepIndex + 1 == config.getSectionsCount();
    }

    private boolean canContinue() {
        // A step counts as answered once onDataReady has stored a map for it, even an empty map.
        return listFragmentState.get(stepIndex).isSet();
    }

    private void nextStep() {
        // The bounds check skips saving on the first call, where stepIndex is -1 and no fragment
        // exists yet.
        if (stepIndex >= 0 && stepIndex < listFragmentState.size()) {
            listFragmentState.get(stepIndex).fragmentState = getCurrentFragment().getFragmentState();
        }
        // The new fragment is committed after the index moves, so getCurrentFragment returns null
        // until that transaction runs.
        stepIndex++;
        updateActionBar();
        createFragment();
    }

    /**
     * nextStep raises stepIndex before its push lands, so a push leaves stepIndex equal to the new
     * depth minus one, and only a pop reaches here.
     */
    private void onPoppingBackFragment() {
        // Popping the first step's entry leaves stepIndex at -1. A caller that asked for no upload
        // just gets the activity finished; otherwise startHomeActivity decides where to go.
        if (stepIndex < 0) {
            boolean updateData = getIntent().getBooleanExtra("extra_upload_data", true);
            if (!updateData) {
                finish();
            } else {
                startHomeActivity();
            }
        } else {
            updateActionBar();
        }
    }

    @Override
    public void onBackPressed() {
        // Saving before the pop lets this step be restored if the user moves forward to it again,
        // because updateFragment restores any saved state for the step it lands on.
        saveCurrentFragmentState();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar home button saves the step's state in the same way before the inherited
            // handler acts on it.
            saveCurrentFragmentState();
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveCurrentFragmentState() {
        if (stepIndex >= 0 && stepIndex < listFragmentState.size()) {
            listFragmentState.get(stepIndex).fragmentState = getCurrentFragment().getFragmentState();
        }
    }

    private void updateActionBar() {
        updateActionBar(false);
    }

    /**
     * forceContinueButton lets a step that is filled but not yet submitted show the button.
     * Otherwise the button shows only once the step has stored data.
     */
    private void updateActionBar(boolean forceContinueButton) {
        updateActionbarTitle();
        setToolbarButtonText(isLastStep() ? R.string.finish : R.string.next);
        setToolbarButtonVisible(forceContinueButton || canContinue());
    }

    private BaseConfigFieldFragment getCurrentFragment() {
        // A back stack shorter than stepIndex + 1 means this step's transaction has not run yet,
        // as with stepIndex 0 and 0 entries, so the container does not hold this step's fragment.
        if (getSupportFragmentManager().getBackStackEntryCount() <= stepIndex) {
            return null;
        }
        // The current step's fragment is the one in the container: getFragments() holds only the
        // added fragments (a working dialog too), not the earlier steps on the back stack
        BaseConfigFieldFragment fragment = null;
        // If the container holds a fragment of another type, the cast fails; the failure is logged
        // and treated as no fragment.
        try {
            fragment = (BaseConfigFieldFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        } catch (Exception e) {
            Log.e(TAG, "Error getting current fragment in Verification activity!", e);
        }
        return fragment;
    }

    /**
     * Builds the fragment for stepIndex and pushes it with a back stack entry, so the back action
     * returns to the previous step.
     */
    private void createFragment() {
        final ConfigurationSection configSection = config.getSection(stepIndex);
        final Set<String> fieldsKeySet = configSection == null ? null : configSection
                .getFieldsKeySet();
        final List<ConfigurationResponse> flowsList = configSection == null ? null
                : configSection.getFlows();
        // A section needs at least one field or one flow; otherwise the wizard leaves rather than
        // show an empty step.
        if ((fieldsKeySet == null || fieldsKeySet.isEmpty())
                && (flowsList == null || flowsList.isEmpty())) {
            Log.e(TAG, "Verification config (fields key set invalid) = " + config
                    + ", exiting activity!");
            startHomeActivity();
        } else {
            ConfigurationField field = null;
            // Only the first key is used, because the loop breaks after it. A null key, or a key
            // with no field, aborts the wizard, and a section with only flows passes a null field.
            if (fieldsKeySet != null) {
                for (String key : fieldsKeySet) {
                    field = key == null ? null : configSection.getField(key);
                    if (field == null) {
                        Log.e(TAG, "Verification config (field invalid) = " + config
                                + ", exiting activity!");
                        startHomeActivity();
                        return;
                    }
                    break;
                }
            }
            // The fragment is given the existing profile merged with every step's answers gathered
            // so far.
            final BaseConfigFieldFragment frag = BaseConfigFieldFragment
                    .create(configSection, field, new ProfileData(getProfileItemsForUpdate(false)), null);
            if (frag == null) {
                Log.e(TAG, "Unable to inflate the fragment");
                finish();
            } else {
                setFragmentListener(frag);
                // commitAllowingStateLoss lets the step change go through even when the activity's
                // state has already been saved.
                getSupportFragmentManager().beginTransaction().addToBackStack(null)
                        .setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit)
                        .replace(R.id.container, frag).commitAllowingStateLoss();
            }
        }
    }

    private void setFragmentListener(final BaseConfigFieldFragment frag) {
        if (frag != null) {
            frag.setListener(new BaseConfigFieldFragment.Listener() {
                @SuppressWarnings("synthetic-access")
                @Override
                public void onDataReady(Map<String, String> data) {
                    listFragmentState.get(stepIndex).profileData = data;
                    if (canContinue()) {
                        if (isLastStep()) {
                            // extra_upload_data defaults to true, which uploads the answers and
                            // waits for the broadcast; false returns the answers to the caller at
                            // once.
                            final boolean updateData = getIntent().getBooleanExtra(
                                    "extra_upload_data", true);
                            if (updateData) {
                                updateProfile();
                            } else {
                                sendResultAndFinish();
                            }
                        } else {
                            nextStep();
                        }
                    }
                }

                @Override
                public void onDataFilled() {
                    updateActionBar(true);
                }

                @Override
                public void onDataNotFilled() {
                    updateActionBar(false);
                }
            });
        }
    }

    private void updateFragment() {
        BaseConfigFieldFragment frag = getCurrentFragment();
        if (frag != null) {
            setFragmentListener(frag);
            StepFragmentData data = listFragmentState.get(stepIndex);
            if (data.mustRestoreFragment()) {
                frag.restoreFragmentState(data.fragmentState);
            }
        }
    }

    /**
     * Returns only the answers gathered by the steps, without the existing profile, together with
     * the config from the intent.
     */
    public void sendResultAndFinish() {
        Intent result = new Intent();
        result.putExtra("extra_result_profile_data", new ProfileData(getProfileItemsForUpdate(true)));
        ConfigurationResponse config = getIntent().getExtras().getParcelable("extra_key_config");
        result.putExtra("extra_result_configuration", config);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Entries are copied in step order, so a later step overwrites an earlier step's value or an
     * existing value for the same key. For example, existing {a:1, c:5}, step 0 {a:2} and step 1
     * {b:3}: false gives {a:2, b:3, c:5} and true gives {a:2, b:3}. With false, the existing
     * profile's own map is filled in place.
     */
    private Map<String, String> getProfileItemsForUpdate(boolean onlyUpdated) {
        Map<String, String> profileItems = null;
        ProfileData existingProfile = getIntent().getParcelableExtra("extra_existing_profile_config");
        if (!onlyUpdated && existingProfile != null && existingProfile.profileData != null) {
            profileItems = existingProfile.profileData;
        } else {
            profileItems = new HashMap<>();
        }

        for (StepFragmentData stepData : listFragmentState) {
            if (stepData.profileData != null) {
                for (String key : stepData.profileData.keySet()) {
                    profileItems.put(key, stepData.profileData.get(key));
                }
            }
        }
        return profileItems;
    }

    /**
     * Nothing is returned here: the task reports on DRIVER_PROFILE_UPDATE, which
     * profileUpdateReceiver handles, and that receiver also dismisses the working dialog shown
     * first.
     */
    private void updateProfile() {
        try {
            DialogUtils.showWorkingDialog(this, R.string.updating_profile);
            new UpdateProfileValueBlockingTask(app, BroadcastActions.DRIVER_PROFILE_UPDATE,
                    getDriverId(), getProfileItemsForUpdate(true)).execute();
        } catch (Exception e) {
            Log.e(TAG, "Unexpected exception", e);
            DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.sorry,
                    R.string.error_client, null, null, true);
        }
    }

    /**
     * Callers that asked for a result get RESULT_OK with no data, while others are sent to
     * HomeActivity; both paths finish this activity.
     */
    private void startHomeActivity() {
        boolean sendResult = getIntent().getBooleanExtra("extra_send_result", false);
        if (sendResult) {
            setResult(RESULT_OK);
            finish();
        } else {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        }
    }

    private FragmentManager.OnBackStackChangedListener fragmentsBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @SuppressWarnings("synthetic-access")
        @Override
        public void onBackStackChanged() {
            // The stack depth decides the step: after a pop from 3 entries to 2, stepIndex drops
            // from 2 to 1 and the action bar is refreshed for that step.
            int count = getSupportFragmentManager().getBackStackEntryCount();
            if (stepIndex != (count - 1)) {
                stepIndex = count - 1;
                onPoppingBackFragment();
            }
            // Whatever step fragment remains, whether just pushed or uncovered by a pop, gets this
            // activity's listener and any saved state.
            if (count > 0) {
                updateFragment();
            }
        }
    };

    private BroadcastReceiver profileUpdateReceiver = new BroadcastReceiver() {

        @SuppressWarnings("synthetic-access")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BroadcastActions.DRIVER_PROFILE_UPDATE.equals(action)) {
                DialogUtils.removeWorkingDialog(VerificationActivity.this);
                // A missing error extra reads as -1, which counts as a failure.
                int error = intent.getIntExtra("broadcast_error_key", -1);
                UpdateProfileResponse updateProfileResponse = intent
                        .getParcelableExtra("broadcast_object_key");

                // Success needs error 0, a response and no failed codes. The profile is then
                // reloaded under the unique action before the activity leaves, with the working
                // dialog shown again in the meantime.
                if (error == 0 && updateProfileResponse != null
                        && updateProfileResponse.getFailedCodes().size() == 0) {
                    MixPanelUtils.sendEvent(app, "Get Verified Submit Success", null);

                    DialogUtils.showWorkingDialog(VerificationActivity.this,
                            R.string.updating_profile);
                    getProfileTask = new GetDriverProfileBlockingTask(app,
                            LOAD_PROFILE_UNIQUE_BROADCAST, getDriverId());
                    getProfileTask.execute();

                } else {
                    // Analytics receives the broadcast error code, while the dialog below uses the
                    // first failed code instead when the response lists any.
                    JSONObject params = new JSONObject();
                    try {
                        params.put("Code", error);
                    } catch (final JSONException e) {
                    }
                    MixPanelUtils.sendEvent(app, "Get Verified Submit Fail", params);

                    if (updateProfileResponse != null
                            && updateProfileResponse.getFailedCodes().size() > 0) {
                        error = updateProfileResponse.getFailedCodes().get(0);
                    }

                    DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.error,
                            ErrorCodes.getErrorDescriptionResource(error), null, null, false);
                }

            }
        }
    };

    private BroadcastReceiver profileReceiver = new BroadcastReceiver() {

        @SuppressWarnings("synthetic-access")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (LOAD_PROFILE_UNIQUE_BROADCAST.equals(action)) {
                final int error = intent.getIntExtra("broadcast_error_key", -1);
                final GetDriverProfileResponse driverProfileResponse = intent
                        .getParcelableExtra("broadcast_object_key");

                // The activity leaves only after a successful reload; on failure the user stays on
                // the last step and sees an error dialog.
                if (error == 0 && driverProfileResponse != null) {
                    DialogUtils.removeWorkingDialog(VerificationActivity.this);
                    startHomeActivity();
                } else {
                    DialogUtils.removeWorkingDialog(VerificationActivity.this);
                    DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.error,
                            ErrorCodes.getErrorDescriptionResource(error), null, null, true);
                }
            }
        }
    };

    /**
     * Per-step record holding the answers from onDataReady and the fragment's saved view state.
     * Either can be null, and a null profileData means the step has not been submitted.
     */
    private static class StepFragmentData implements Parcelable {
        public Map<String, String> profileData;

        public Bundle fragmentState;

        public boolean isSet() {
            return profileData != null;
        }

        public boolean mustRestoreFragment() {
            return fragmentState != null;
        }

        /**
         * Used for steps not yet visited, with both fields null.
         */
        private StepFragmentData() {

        }

        @SuppressWarnings("synthetic-access")
        public StepFragmentData(Parcel source) {
            // The read order must match writeToParcel: the map first, then the bundle.
            profileData = MiscUtils.readMapFromParcelable(source);
            fragmentState = source.readBundle();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @SuppressWarnings({
            "unchecked", "rawtypes"
        })
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            MiscUtils.writeMapToParcelable(dest, profileData);
            dest.writeBundle(fragmentState);
        }

        public static final Parcelable.Creator<StepFragmentData> CREATOR = new Parcelable.Creator<StepFragmentData>() {

            @Override
            public StepFragmentData createFromParcel(Parcel source) {
                return new StepFragmentData(source);
            }

            @Override
            public StepFragmentData[] newArray(int size) {
                return new StepFragmentData[size];
            }
        };
    }
}
