/*
 * Shows the driver's display, navigation and ringtone settings and keeps them in step with the
 * cached Driver object. onCreate copies the driver's flags into the default SharedPreferences
 * before inflating the preference hierarchy, so each widget opens on the driver's current value.
 * It then drops entries that do not apply: Waze when it is not installed, custom ringtones when
 * the city disallows them, and the help centre when the city has no URL. Edits live only in
 * SharedPreferences until onBackPressed copies them back onto the driver and saves it.
 */
package com.renmelia.driver.fragments.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.R;
import com.renmelia.driver.activities.WebviewActivity;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.utils.MiscUtils;

public class SettingsFragment extends PreferenceFragment {

    private static final String TAG = SettingsFragment.class.getSimpleName();

    private HailoDriverApplication app;
    private Driver driver;
    
    /**
     * Preference keys read from string resources in getPreferenceKeys; they stay null until
     * onCreate calls it.
     */
    private String SHOW_ROUTE_PREVIEW;
    private String SHOW_MAP_CONTROLS;
    private String SHOW_TRAFFIC;
    private String WAZE_NAVIGATION;
    private String JOB_OFFER_RINGTONE;
    private String ENABLE_CUSTOM_RINGTONES;
    private String CUSTOM_RINGTONES_GROUP;
    private String ABOUT_GROUP;
    private String HELP_CENTRE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Application context, used to access application specific resources.
        app = (HailoDriverApplication) getActivity().getApplicationContext();
        
        driver = app.getCache().getDriver();

        // Keys must be resolved before the defaults are written, since every put below uses them.
        getPreferenceKeys();
        // Seeding must come before inflation. Preferences read their persisted value when added,
        // so seeding later would show stale values. apply still updates the in-memory map at once,
        // even though the disk write is deferred.
        setDefaultValuesToPrefs();

        addPreferencesFromResource(2131034113);
        
        if (!MiscUtils.isWazeInstalled(getActivity())) {
            getPreferenceScreen().removePreference(getPreferenceManager().findPreference(WAZE_NAVIGATION));
        }
        
        // The custom ringtones group sits on the top-level screen, so removing it from the screen
        // hides all of its children together.
        if (!I18nManager.getCity().isAllowCustomJobOfferRingtone()) {
            getPreferenceScreen().removePreference(getPreferenceManager().findPreference(CUSTOM_RINGTONES_GROUP));
        }
        
        Preference helpCentrePreference = getPreferenceManager().findPreference(HELP_CENTRE);
        
        if (I18nManager.getCity().hasHelpCentreUrl()) {
            helpCentrePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The help centre URL is read again on each click rather than captured once.
                    startActivity(new Intent(getActivity(), WebviewActivity.class)
                                                  .putExtra("extra_key_url", I18nManager.getCity().getHelpCentreUrl())
                                                  .putExtra("extra_key_activity_closable", false));
                    return true;
                }
            });
        } else {
            // The help centre entry is nested inside the about group. It must be removed from that
            // group, because removing it from the screen only looks at the screen's direct
            // children.
            PreferenceGroup aboutPreferenceGroup = (PreferenceGroup) getPreferenceManager().findPreference(ABOUT_GROUP);
            aboutPreferenceGroup.removePreference(helpCentrePreference);
        }
    }

    private void getPreferenceKeys() {
        SHOW_ROUTE_PREVIEW = app.getString(R.string.settings_key_show_route_preview);
        SHOW_MAP_CONTROLS = app.getString(R.string.settings_key_show_map_controls);
        SHOW_TRAFFIC = app.getString(R.string.settings_key_show_traffic);
        WAZE_NAVIGATION = app.getString(R.string.settings_key_waze_navigation);
        JOB_OFFER_RINGTONE = app.getString(R.string.settings_key_job_offer_ringtone);
        ENABLE_CUSTOM_RINGTONES = app.getString(R.string.settings_key_enable_custom_ringtones);
        CUSTOM_RINGTONES_GROUP = app.getString(R.string.settings_key_custom_ringtones_group);
        ABOUT_GROUP = app.getString(R.string.settings_key_about_group);
        HELP_CENTRE = app.getString(R.string.settings_key_help_centre);
    }
    
    private void setDefaultValuesToPrefs() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(app);
        // The job offer ringtone is not seeded here, so whatever the preference already holds is
        // kept.
        sharedPref.edit().putBoolean(SHOW_ROUTE_PREVIEW, driver.isShowRoutePreview())
                         .putBoolean(SHOW_MAP_CONTROLS, driver.isShowMapZoomControls())
                         .putBoolean(SHOW_TRAFFIC, driver.isShowTrafficEnabled())
                         .putBoolean(WAZE_NAVIGATION, driver.isUseWazeNavigation())
                         .putBoolean(ENABLE_CUSTOM_RINGTONES, driver.isCustomRingtonesEnabled())
                         .apply();
    }

    /**
     * saveValuesToDriverCache is called only from here, so edits made before leaving by another
     * route stay in SharedPreferences alone.
     */
    public void onBackPressed() {
        saveValuesToDriverCache();
    }

    private void saveValuesToDriverCache() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(app);
        // Each read falls back to the driver's current value, so a missing key leaves that field
        // unchanged.
        driver.setShowRoutePreview(sharedPref.getBoolean(SHOW_ROUTE_PREVIEW, driver.isShowRoutePreview()));
        driver.setShowMapZoomControls(sharedPref.getBoolean(SHOW_MAP_CONTROLS, driver.isShowMapZoomControls()));
        driver.setShowTrafficEnabled(sharedPref.getBoolean(SHOW_TRAFFIC, driver.isShowTrafficEnabled()));
        driver.setUseWazeNavigation(sharedPref.getBoolean(WAZE_NAVIGATION, driver.isUseWazeNavigation()));
        
        Uri currentJobOfferRingtoneUri = driver.getJobOfferRingtoneUri();
        // A missing key falls back to the driver's existing URI as a string, or null when the
        // driver has none.
        String jobOfferRingtoneString = sharedPref.getString(JOB_OFFER_RINGTONE, 
                                                    (currentJobOfferRingtoneUri != null ? currentJobOfferRingtoneUri.toString() : null));
        // An empty or null string clears the URI to null rather than parsing it. For example, ""
        // gives null, while a stored URI string is parsed back into a Uri.
        driver.setJobOfferRingtoneUri(!TextUtils.isEmpty(jobOfferRingtoneString) ? Uri.parse(jobOfferRingtoneString) : null);        
        driver.setCustomRingtonesEnabled(sharedPref.getBoolean(ENABLE_CUSTOM_RINGTONES, driver.isCustomRingtonesEnabled()));
        
        // The driver is saved only after every field is updated, so one save covers all the
        // changes.
        driver.save(app);
    }
}
