package com.renmelia.driver.persistence;

import android.content.Context;
import android.graphics.Color;

import com.renmelia.driver.experiments.ExperimentsUtils;
import com.renmelia.persistance.RenmeLiaPreferences;

/**
 * Experiment values kept in their own SharedPreferences file, separate from the driver settings.
 */
public class ExperimentPreferences extends RenmeLiaPreferences {

    private static final String TAG = ExperimentPreferences.class.getSimpleName();

    /**
     * Undefined value used for preferences default values
     */
    public static final int UNDEFINED_COLOR = Color.parseColor("#DEAFBEEF");

    /**
     * Add any static variables of experiments here to ensure that the
     * experiment commit system works.
     */
    private static final String[] CLEARABLE_PREFS = new String[] {
        "driver.app.offer.banner_text_colour_01",
        "driver.app.offer.banner_text_background_01",
        "driver.app.offer.banner_text_01",
        "driver.app.crash.disable_crashlytics_01",
        "driver.app.offer.delay_auto_declines"
    };

    public ExperimentPreferences(Context context) {
        super(context, "driver_experiment_prefs");
    }

    /**
     * Asynchronously commit the experiments prefs
     */
    public void commit() {
        // Uses apply(), so despite the method name the write is asynchronous and flushes every put
        // pending on the shared editor.
        preferencesEditor.apply();
    }

    /**
     * Set this on the preferences. Apply keyword in edit commits is needed.
     * @param key that has a string value
     * @param value the string value
     */
    public void setExperimentsStringValue(String key, String value, boolean commit) {
        // With commit false, the put stays pending on the shared editor until a later apply, from
        // this class or another setter, writes it.
        preferencesEditor.putString(key, value);
        if(commit) {
            preferencesEditor.apply();
        }
    }

    /**
     * Set the int value on the preferences. Apply keyword in edit commits is needed.
     * @param key that has a int value
     * @param value the int value
     */
    public void setExperimentsIntValue(String key, int value, boolean commit) {
        preferencesEditor.putInt(key, value);
        if (commit) {
            preferencesEditor.apply();
        }
    }

    public int getJobOfferBannerTextColor() {
        return preferences.getInt(ExperimentsUtils.Feature.EXPERIMENT_OFFER_BANNER_TEXT_COLOR.getKey(), UNDEFINED_COLOR);
    }

    public int getJobOfferBannerTextBackgroundColor() {
        return preferences.getInt(ExperimentsUtils.Feature.EXPERIMENT_OFFER_BANNER_TEXT_BACKGROUND.getKey(), UNDEFINED_COLOR);
    }

    public String getJobOfferBannerText() {
        return preferences.getString(ExperimentsUtils.Feature.EXPERIMENT_OFFER_BANNER_TEXT.getKey(), "");
    }

    public boolean isPendingOffers() {
        // -1 marks no stored value. Any stored value of 0 or more enables pending offers; for
        // example, a stored 0 gives true here and 0 seconds below.
        return preferences.getInt(ExperimentsUtils.Feature.EXPERIMENT_DELAY_AUTO_DECLINES.getKey(), -1) >= 0;
    }

    public int getMaxOfferPendingSec() {
        // The default here is 0, not -1, so it cannot show whether a value was stored.
        return preferences.getInt(ExperimentsUtils.Feature.EXPERIMENT_DELAY_AUTO_DECLINES.getKey(), 0);
    }

    /**
     * Clear and commit the clearable experiment preferences
     */
    public void clear() {
        // All removals are batched into a single apply.
        for (String pref : CLEARABLE_PREFS) {
            preferencesEditor.remove(pref);
        }
        preferencesEditor.apply();
    }
}
