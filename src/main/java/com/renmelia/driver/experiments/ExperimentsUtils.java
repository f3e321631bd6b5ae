/*
 * Maps feature flag values sent by the server onto stored experiment preferences. Each Feature
 * constant adds its key to a shared static map when it is constructed. setPreferences clears the
 * stored experiments, then walks that map and lets each constant whose key appears in the incoming
 * map parse and store its value. The typed helpers log malformed values and skip them, and all
 * writes pass false as their last argument and are committed together at the end.
 */
package com.renmelia.driver.experiments;

import android.graphics.Color;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.persistence.ExperimentPreferences;
import com.renmelia.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class ExperimentsUtils {

	private static final String TAG = ExperimentsUtils.class.getSimpleName();
	
	/**
	 * Keyed by flag name. The Feature constructors fill this map; the block below loads the enum
	 * with this class. When the enum is loaded first, its first constructor loads this class and
	 * forName returns at once, so the constructors go on filling the map.
	 */
	public static final Map<String, Feature> FEATURE_FLAG_KEYS = new HashMap<String, Feature>();

	static {
		try {
			Class.forName(Feature.class.getName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
	
	public static void setPreferences(final Map<String, String> featureFlags, HailoDriverApplication app) {
		ExperimentPreferences expPref = app.getExperimentPreferences();
		// Stored experiments are cleared first, so a flag that is missing from this response does
		// not keep an older value.
		expPref.clear();
		boolean commitNeeded = false;
		// Only flags known to the enum are applied, and unknown incoming keys are ignored.
		for (String featureFlag:FEATURE_FLAG_KEYS.keySet()) {
			Feature feature = FEATURE_FLAG_KEYS.get(featureFlag);
			if (featureFlags.containsKey(featureFlag)) {
				feature.toPreferences(app, featureFlags.get(featureFlag));
				// This is set even when the helper rejected the value and stored nothing.
				commitNeeded = true;
			}
		}
		// commit only if the preferences are modified
		if(commitNeeded){
			expPref.commit();
		}
	}
	
	private static void setColorPreference(String experimentKey, String receivedValue, ExperimentPreferences prefs) {
		int value;
		try {
			// The value must be hex digits without a leading '#'. For example, "FF0000" becomes
			// "#FF0000" and parses to opaque red, while "#FF0000" becomes "##FF0000" and ends in
			// the log.
			value = Color.parseColor("#"+receivedValue);
			prefs.setExperimentsIntValue(experimentKey, value, false);
		} catch (Exception e) {
			Log.e(TAG,"Received illegal value:"+receivedValue+" for feature flag:"+experimentKey);
		}
	}
	
	private static void setStringPreference(String experimentKey, String receivedValue, ExperimentPreferences prefs) {
		try {
			prefs.setExperimentsStringValue(experimentKey, receivedValue, false);
		} catch (Exception e) {
			Log.e(TAG,"Received illegal value:"+receivedValue+" for feature flag:"+experimentKey);
		}
	}
	
	private static void setIntegerPreference(String experimentKey, String receivedValue, ExperimentPreferences prefs) {
		int value;
		try {
			// For example, "30" is stored as 30, while "abc" or null throws, is logged, and leaves
			// the key unset.
			value = Integer.parseInt(receivedValue);
			prefs.setExperimentsIntValue(experimentKey, value, false);
		} catch (Exception e) {
			Log.e(TAG,"Received illegal value:"+receivedValue+" for feature flag:"+experimentKey);
		}
	}
	
	/**
	 * MUST implement toPreferences for all feature flags that are used in the app
	 */
	public static enum Feature {
		EXPERIMENT_OFFER_BANNER_TEXT_COLOR("driver.app.offer.banner_text_colour_01") {
			@Override
			void toPreferences(HailoDriverApplication app, String featureValue) {
				ExperimentsUtils.setColorPreference(getKey(), featureValue, app.getExperimentPreferences());
			}
		},

		EXPERIMENT_OFFER_BANNER_TEXT_BACKGROUND("driver.app.offer.banner_text_background_01") {
			@Override
			void toPreferences(HailoDriverApplication app, String featureValue) {
				ExperimentsUtils.setColorPreference(getKey(), featureValue, app.getExperimentPreferences());
			}
		},

		EXPERIMENT_OFFER_BANNER_TEXT("driver.app.offer.banner_text_01") {
			@Override
			void toPreferences(HailoDriverApplication app, String featureValue) {
				ExperimentsUtils.setStringPreference(getKey(), featureValue, app.getExperimentPreferences());
			}
		},

		EXPERIMENT_DELAY_AUTO_DECLINES("driver.app.offer.delay_auto_declines") {
			@Override
			void toPreferences(HailoDriverApplication app, String featureValue){
				ExperimentsUtils.setIntegerPreference(getKey(), featureValue, app.getExperimentPreferences());
			}
		};

		private String key;

		/**
		 * The map is keyed by the flag string, so two constants with the same key would leave only
		 * the later one.
		 */
		Feature(String key) {
			FEATURE_FLAG_KEYS.put(key, this);
			this.key = key;
		}

		public String getKey() {
			return key;
		}

		/**
		 * Each constant picks the typed helper that parses and stores its value under its own key.
		 */
		abstract void toPreferences(HailoDriverApplication app, String featureValue);
	}

}
