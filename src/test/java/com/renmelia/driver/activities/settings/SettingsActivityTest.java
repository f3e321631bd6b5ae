/*
 * Opens the settings screen from the home drawer for a signed-in driver. One test checks that a
 * toggled preference reaches both the cached driver and the driver JSON stored in preferences once
 * the screen is backed out of, and that the help centre row opens a web page for the driver's
 * city. The other checks that rows a city lacks are left out. Rows are tapped through
 * Preference.performClick by reflection, passing the fragment's preference screen as the list
 * would.
 */
package com.renmelia.driver.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.webkit.WebView;

import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.driver.activities.WebviewActivity;
import com.renmelia.driver.model.Driver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void settingsFromTheDrawerAreKeptOnTheDriverAndTheHelpCentreOpens() {
        standIn.signIn("+447700900001", "alice-pass");
        Activity settings = openSettings();
        PreferenceFragment fragment = fragment(settings);
        CheckBoxPreference traffic = (CheckBoxPreference) fragment.findPreference(
                settings.getString(R.string.settings_key_show_traffic));
        // The expected value is read from the cached driver, so the test holds whichever way the
        // seeded setting starts.
        boolean before = standIn.app.getCache().getDriver().isShowTrafficEnabled();
        assertEquals(before, traffic.isChecked());

        tap(fragment, traffic);
        // Backing out is the step the saved value is checked after; both checks below read it only
        // once this has run.
        settings.onBackPressed();

        Driver driver = standIn.app.getCache().getDriver();
        assertEquals(!before, driver.isShowTrafficEnabled());
        // The stored copy is JSON kept under the driver id; it is parsed back to compare the
        // setting.
        String saved = standIn.app.getPreferences().getDriver(driver.getDriverId());
        assertEquals(!before, Driver.fromJson(saved).isShowTrafficEnabled());

        // A new settings screen is opened from the drawer after the back press before the help
        // centre row is tapped.
        settings = openSettings();
        fragment = fragment(settings);
        tap(fragment, fragment.findPreference(settings.getString(R.string.settings_key_help_centre)));
        Activity web = standIn.openStarted();
        assertEquals(WebviewActivity.class, web.getClass());
        // The loaded page is read from the first child of the webview container, not from the
        // container.
        WebView webView = (WebView) ((android.view.ViewGroup) web.findViewById(R.id.webview)).getChildAt(0);
        // The help URL ends with the driver's city, london for this account.
        assertEquals("https://www.site.example/help/london", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aCityWithoutHelpCentreOrCustomRingtonesShowsNeither() {
        // This account's city has neither a help centre nor custom ringtones, so both rows are
        // absent while the about group stays.
        standIn.signIn("+353870000001", "ciara-pass");
        Activity settings = openSettings();
        PreferenceFragment fragment = fragment(settings);
        assertNull(fragment.findPreference(settings.getString(R.string.settings_key_help_centre)));
        assertNull(fragment.findPreference(settings.getString(R.string.settings_key_custom_ringtones_group)));
        assertNotNull(fragment.findPreference(settings.getString(R.string.settings_key_about_group)));
        // Waze is not installed here.
        assertNull(fragment.findPreference(settings.getString(R.string.settings_key_waze_navigation)));
        // Leaving rows out must not finish the screen.
        assertFalse(settings.isFinishing());
    }

    private Activity openSettings() {
        return standIn.openFromDrawer(standIn.launch(), R.id.navdraw_item_settings, SettingsActivity.class);
    }

    private static PreferenceFragment fragment(Activity settings) {
        // The fragment is a framework PreferenceFragment, so it is looked up through
        // getFragmentManager rather than the support manager.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** A tap on the preference's row, as the list hands it on. */
    private static void tap(PreferenceFragment fragment, Preference preference) {
        // performClick taking a PreferenceScreen is not public API, hence the reflective call.
        ReflectionHelpers.callInstanceMethod(preference, "performClick",
                ClassParameter.from(PreferenceScreen.class, fragment.getPreferenceScreen()));
    }
}
