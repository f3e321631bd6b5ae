/*
 * Holds one city's settings, parsed from a JSON config, and answers the rest of the driver app's
 * questions about them. The raw JSON string and its hash are kept beside the parsed fields. Both
 * populate methods, createFromCache and the parcel constructor store the string and hash, then
 * pass the JSON to parseConfig, which fills fields section by section. Only the string and hash go
 * into a parcel, so a restored instance rebuilds its fields by parsing again. The endpoint and
 * pending-offer getters also read preferences through the application object, so debug or
 * experiment values can override the config.
 */
package com.renmelia.driver.i18n;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.R;
import com.renmelia.driver.model.CountryPhoneCode;
import com.renmelia.driver.model.ServiceTypeConfig;
import com.renmelia.driver.persistence.DriverPreferences;
import com.renmelia.driver.persistence.ExperimentPreferences;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the object that is to be used by the activities to get city-specific data from.
 * 
 */
public class City implements Parcelable {

    /**
     * Built from the runtime class name, so log lines carry the simple name of whatever class the
     * instance is.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * getImageUrl indexes this by release type; its seven entries make 0 to 6 the valid range, and
     * anything else gets an empty string there.
     */
    private static final String[] IMAGE_URLS = new String[] {
            "https://images-a.example/",
            "https://images-b.example/",
            "https://images-c.example/",
            "https://images-a.example/",
            "https://images-a.example/",
            "https://images-a.example/",
            "https://images-a.example/",
    };

    /**
     * getApiEndpoint indexes this by release type, with the same seven slots as IMAGE_URLS, when
     * no endpoint is stored in preferences.
     */
    private static final String[] DEFAULT_ENDPOINTS = new String[] {
            "https://dev-api.example/v1",
            "https://staging-api.example/v1",
            "https://api.example/v1",
            "https://test-api.example/v1",
            "https://test-api.example/v1",
            "https://sandbox-one.example/v1",
            "https://sandbox-two.example/v1",
    };

    /**
     * Fixed code and country pairs. The FastPay lists that the getters return are rebuilt from the
     * config on each parse instead.
     */
    private static final CountryPhoneCode[] FASTPAY_COMMON_COUNTRIES = new CountryPhoneCode[] {
        new CountryPhoneCode("+44", "UK"),
        new CountryPhoneCode("+353", "Ireland"),
        new CountryPhoneCode("+33", "France"),
        new CountryPhoneCode("+34", "Spain"),
        new CountryPhoneCode("+49", "Germany"),
        new CountryPhoneCode("+1", "USA/Canada"),
    };

    private static final CountryPhoneCode[] FASTPAY_OTHER_COUNTRIES = new CountryPhoneCode[] {
        new CountryPhoneCode("+93", "Afghanistan"),
        new CountryPhoneCode("+355", "Albania"),
        new CountryPhoneCode("+213", "Algeria"),
        new CountryPhoneCode("+376", "Andorra"),
        new CountryPhoneCode("+244", "Angola"),
        new CountryPhoneCode("+54", "Argentina"),
        new CountryPhoneCode("+374", "Armenia"),
        new CountryPhoneCode("+297", "Aruba"),
        new CountryPhoneCode("+61", "Australia"),
        new CountryPhoneCode("+43", "Austria"),
        new CountryPhoneCode("+94", "Azerbaijan"),
    };
    
    /**
     * Set only by the public constructor. getApiEndpoint, getHmsEndpointUrl, isPendingOffers and
     * getMaxOfferPendingSec read preferences through it.
     */
    protected HailoDriverApplication app;

    /**
     * Numeric unit code taken as-is from the misc section, 0 until one is parsed.
     */
    private int distanceDisplayUnit = 0;
    private boolean goingHomeEnabled;
    private boolean isPeakTimeReminderEnabled;
    private boolean isEnabledPriorityDriver;
    private boolean isEnabledSoonToClear;
    private String config;
    private String hash;
    private String cityCode;
    private String cityLanguage;
    private String cityName;
    private boolean isStatsEnabled;
    private String currencySymbol;
    private int currencyNumDecimals;
    private String termsOfUseUrl = "http://www.site.example";
    private String helpCentreUrl;
    /**
     * 300 holds until a shift section is parsed; a shift section without the key sets 180 instead.
     */
    private int autoOffShiftTimeInMinutes = 300;
    private boolean isHailoJobsEnabled;
    private double hailoJobsMinFare;
    private boolean isCashJobsEnabled;
    private boolean isCardToCashEnabled;
    private int hailoJobFreeWaitingTimeInSec;
    private double hailoJobsMaxUnverifiedFare;
    private boolean isShowJobTakenByAnotherDriver;
    private boolean isShowDestinationOnOffer;
    private boolean userOfferVolumeOverride;
    private double minLegalFare;
    private double jobMaxFare;
    /**
     * Stays null until a location with a centroid is parsed; the centroid getters then return 0.0
     * for both axes.
     */
    private LatLon cityCentroid;
    /**
     * 0 until a currency section is parsed. Within that section a missing multiplier becomes 1.
     */
    private double currencyMultiplier;
    private boolean pickupRouteEnabled;
    private String countryCodeISO3166;
    private String countryCodeCCTLD;
    /**
     * These defaults lie beyond any real latitude or longitude, so the bounds restrict nothing
     * until a bounds object is parsed.
     */
    private double minLat = -1000;
    private double maxLat = 1000;
    private double minLon = -1000;
    private double maxLon = 1000;
    /**
     * Keyed by each config's server key. Parses add or replace entries but never clear the map, so
     * keys from an earlier config remain.
     */
    private Map<String, ServiceTypeConfig> serviceTypes = new HashMap<String, ServiceTypeConfig>();
    private boolean isJobHistoryDeleteEnabled;
    private boolean prebookEnabled;
    /**
     * Both prebook intervals are held in milliseconds, converted from the seconds given in the
     * config.
     */
    private long prebookPollIntervalMs;
    private long prebookListPollIntervalMs;
    private boolean prebookShowDestination;
    private boolean prebookShowPrice;
    private String hmsEndpoint;
    private boolean allowCustomJobOfferRingtone;
    private String phoneCountryCode;
    /**
     * Both FastPay lists are replaced with new empty lists at each parse before being filled.
     */
    private List<CountryPhoneCode> fastPayCommonCountries = new ArrayList<CountryPhoneCode>();
    private List<CountryPhoneCode> fastPayOtherCountries = new ArrayList<CountryPhoneCode>();
    private boolean fastPayEnabled;
    private boolean showAcceptRate;
    private boolean pendingOffers;
    private int maxOfferPendingSec;
    
    private String tollsAndExtrasKey;
    private boolean showPrebookFilters;
    private boolean hasCustomerCharge;
    
    private String migrationTermsUrl;
    private String migrationPrivacyUrl;
    private String migrationMoreUrl;
    
    /**
     * Plain pair of degrees used only for the city centroid.
     */
    class LatLon {
        public LatLon(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }

        double lat;
        double lon;
    }

    /**
     * Android calls this to rebuild instances from a parcel, through the private constructor.
     */
    public static final Parcelable.Creator<City> CREATOR = new Parcelable.Creator<City>() {
        public City createFromParcel(Parcel in) {
            return new City(in);
        }

        public City[] newArray(int size) {
            return new City[size];
        }
    };

    /**
     * This method creates the class from a parcelled object, see CREATOR.
     */
    private City(final Parcel in) {
        // Must read in the order writeToParcel writes: config first, then hash. The app field is
        // not restored here.
        config = in.readString();
        hash = in.readString();
        try {
            final JSONObject configJSON = new JSONObject(
                    config);
            // Any exception is logged and swallowed, so the instance keeps whatever fields were
            // set before the failure.
            parseConfig(configJSON);
        } catch (final Exception e) {
            Log.e(TAG,
                    "problem restoring City Configuration, trying to use sensible defaults");
        }
    }

    /**
     * Creates an empty instance of this class.
     */
    public City(final HailoDriverApplication app) {

        // Nothing is parsed yet, so hasCityConfig is false until a populate or createFromCache
        // call supplies a city code.
        this.app = app;
    }

    public String getCityConfiguration() {

        return config;
    }

    public String getCityHash() {

        return hash;
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {

        // Only these two strings travel; createFromParcel re-parses config to recover every other
        // field.
        dest.writeString(config);
        dest.writeString(hash);
    }

    // Initialise the City Config from a server response JSON Object
    public void populate(final JSONObject clientRoot) throws JSONException {

        // only a zero code means the response is not an error
        if (clientRoot.optInt("code", 0) == 0) {
            // This is the payload
            final JSONObject jsonPayload = clientRoot.getJSONObject("payload");

            // Null when the payload lacks a config object; then the stored config string and all
            // parsed fields stay as they were.
            final JSONObject cityConfig = jsonPayload.optJSONObject("config");
            if (cityConfig != null && !TextUtils.isEmpty(cityConfig.toString())) {
                this.config = cityConfig.toString();
            }

            // A missing or empty config_hash keeps the previous hash. A hash can also change
            // without a new config, leaving the stored config paired with the newer hash.
            String newCityHash = jsonPayload.optString("config_hash", null);
            // if the new city hash is null, we keep it the same as previous
            if (TextUtils.isEmpty(newCityHash)) {
                newCityHash = hash;
            }

            hash = newCityHash;
            
            // parse it
            if (cityConfig != null && !TextUtils.isEmpty(cityConfig.toString())) {
                // Parsed after the string is stored, so parsed fields and the config string come
                // from the same object.
                parseConfig(cityConfig);
            }
        }
    }

    // Initialise the City Config from a config JSON string and its hash
    public void populate(final String configString, final String configHash) throws JSONException {

        // Config and hash are replaced before parsing, so invalid JSON throws JSONException with
        // the new string already stored.
        config = configString;
        hash = configHash;
        final JSONObject configJSON = new JSONObject(config);
        parseConfig(configJSON);
    }

    public void createFromCache(final String configString,
            HailoDriverApplication app) {

        config = configString;
        // The hash comes from preferences rather than the caller, pairing the cached string with
        // the hash saved alongside it.
        hash = app.getPreferences().getCityConfigurationHash();
        try {

            final JSONObject configJSON = new JSONObject(config);
            // A parse failure is only logged; parsed fields keep their previous values.
            parseConfig(configJSON);
        } catch (final JSONException e) {
            Log.e(TAG,
                    "problem restoring City Configuration, trying to use sensible defaults");
        }
    }

    /**
     * Each section overwrites its fields only when present; absent sections leave earlier values
     * in place. FastPay is the exception: its lists are reset and its flag is cleared on every
     * call.
     */
    private void parseConfig(final JSONObject cityJSON) {

        if (cityJSON != null && !cityJSON.toString().equals("")) {

            final JSONObject payloadCurrency = cityJSON
                    .optJSONObject("currency");
            if (payloadCurrency != null) {
                currencySymbol = payloadCurrency.optString("symbol");
                currencyNumDecimals = payloadCurrency.optInt("num_decimals");
                // A currency section without multiplier yields 1, so money conversions become
                // identity.
                currencyMultiplier = payloadCurrency.optDouble("multiplier",
                        1D);
            }

            final JSONObject payloadEndpoints = cityJSON
                    .optJSONObject("endpoints");
            if (payloadEndpoints != null) {
                // If not set default to empty string

                hmsEndpoint = payloadEndpoints.optString("hms", "");
                if(!TextUtils.isEmpty(hmsEndpoint) && hmsEndpoint.indexOf("http") < 0){
                    hmsEndpoint = "https://" + hmsEndpoint;
                }
            }

            final JSONObject cityJob = cityJSON.optJSONObject("job");
            if (cityJob != null) {
                // 999.99 applies only when the job section exists but omits max_fare.
                jobMaxFare = cityJob.optDouble("max_fare", 999.99);

                final JSONObject cityJobHailo = cityJob.optJSONObject("hailo");
                // Read from the job object itself, so it is set even when the nested hailo object
                // is missing.
                tollsAndExtrasKey = cityJob.optString("tolls_and_extras_key", "toll");
                if (cityJobHailo != null) {
                    hailoJobsMinFare = cityJobHailo.optDouble(
                            "min_unverified_fare", 0D);
                    minLegalFare = cityJobHailo.optDouble(
                            "min_acceptable_fare", 0D);
                    isHailoJobsEnabled = cityJobHailo.optBoolean("enabled",
                            true);
                    hailoJobFreeWaitingTimeInSec = cityJobHailo.optInt(
                            "free_waiting_time_in_secs", 300);
                    hailoJobsMaxUnverifiedFare = cityJobHailo.optDouble(
                            "max_unverified_fare", 50D);
                    isCashJobsEnabled = cityJobHailo
                            .optBoolean("cash_jobs", false);
                    isCardToCashEnabled = cityJobHailo.optBoolean("card_to_cash_enabled", false);
                    isShowJobTakenByAnotherDriver = cityJobHailo.optBoolean("show_driver_allocated_alert", false);
                    // Inverted: the config flags hiding, this field stores showing, so a missing
                    // key means the destination is shown.
                    isShowDestinationOnOffer = !cityJobHailo.optBoolean("offer_hide_destination", false);
                    userOfferVolumeOverride = cityJobHailo.optBoolean("user_offer_volume_override", false);
                    allowCustomJobOfferRingtone = cityJobHailo.optBoolean("custom_ringtone", false);
                    pendingOffers = cityJobHailo.optBoolean("pendingOffers", false);
                    maxOfferPendingSec = cityJobHailo.optInt("pendingSec", 5);
                    hasCustomerCharge = cityJobHailo.optBoolean("cancellation_payment", false);
                }
            }

            final JSONObject cityLocation = cityJSON.optJSONObject("location");
            if (cityLocation != null) {
                cityCode = cityLocation.optString("code");
                cityLanguage = cityLocation.optString("language");
                cityName = cityLocation.optString("name");

                final JSONObject centroid = cityLocation
                        .optJSONObject("centroid");
                if (centroid != null) {
                    // A centroid missing lat or lon uses 0 for that axis.
                    cityCentroid = new LatLon(centroid.optDouble("lat", 0D),
                            centroid.optDouble("lon", 0D));
                }

                final JSONObject countryCode = cityLocation
                        .optJSONObject("country_code");
                if (countryCode != null) {
                    countryCodeISO3166 = countryCode.optString("iso_3166_1");
                    countryCodeCCTLD = countryCode.optString("cctld");
                }

                final JSONObject bounds = cityLocation.optJSONObject("bounds");
                if (bounds != null) {
                    // Each missing key falls back on its own, so a bounds object with only min_lat
                    // leaves the other three unbounded.
                    minLat = bounds.optDouble("min_lat", -1000D);
                    maxLat = bounds.optDouble("max_lat", 1000D);
                    minLon = bounds.optDouble("min_lon", -1000D);
                    maxLon = bounds.optDouble("max_lon", 1000D);
                }
            }

            final JSONObject cityMisc = cityJSON.optJSONObject("misc");
            if (cityMisc != null) {
                distanceDisplayUnit = cityMisc.optInt("distance_display_unit", 0);
                goingHomeEnabled = cityMisc.optBoolean("going_home_feature_available", false);
                pickupRouteEnabled = cityMisc.optBoolean("show_route_to_pickup", false);
                isStatsEnabled = cityMisc.optBoolean("show_stats", false);
                showAcceptRate = cityMisc.optBoolean("show_accept_rate", false);
                
                final JSONObject cityHistory = cityMisc.optJSONObject("jobs_history");
                if (cityHistory != null) {
                    isJobHistoryDeleteEnabled = cityHistory.optBoolean("delete_button", false);
                }
            }

            final JSONObject shift = cityJSON.optJSONObject("shift");
            if (shift != null) {
                // 180 when the shift section omits the key, unlike the field's initial 300.
                autoOffShiftTimeInMinutes = shift.optInt(
                        "auto_off_shift_period_in_mins", 180);
            }
            JSONObject jsonObject = cityJSON.optJSONObject("urls");
            if(jsonObject != null) {
                termsOfUseUrl = jsonObject.optString("terms_and_conditions", "http://www.site.example");
                helpCentreUrl = jsonObject.optString("help_centre");
            }

            final JSONObject prebook = cityJSON.optJSONObject("prebook");
            if (prebook != null) {
                prebookEnabled = prebook.optBoolean("enabled", false);
                prebookShowDestination = prebook.optBoolean("show_dest", false);
                prebookShowPrice = prebook.optBoolean("show_price", false);
                // Seconds to milliseconds: the default 300 gives 300000 ms, and the list default
                // of 90 below gives 90000 ms.
                prebookPollIntervalMs = prebook.optInt("poll_interval", 300) * 1000L;
                prebookListPollIntervalMs = TimeUnit.SECONDS.toMillis(prebook.optInt("list_poll_interval", 90));
                showPrebookFilters = prebook.optBoolean("show_filters", false);
            }
            
            final JSONObject priorityDriver = cityJSON.optJSONObject("priority");
            if (priorityDriver != null) {
                isEnabledPriorityDriver = priorityDriver.optBoolean("enabled", false);
                isPeakTimeReminderEnabled = priorityDriver.optBoolean("peak_time_reminder", false);
            }
            
            final JSONObject soonToClear = cityJSON.optJSONObject("stc");
            if (soonToClear != null) {
                isEnabledSoonToClear = soonToClear.optBoolean("enabled", false);
            }
            
            final JSONArray serviceTypesJSON = cityJSON.optJSONArray("service_types");
            if (serviceTypesJSON != null) {
                for (int i = 0; i < serviceTypesJSON.length(); i++) {
                    // Null results are skipped. A later element with the same server key replaces
                    // an earlier one in the map.
                    ServiceTypeConfig config = ServiceTypeConfig.create((JSONObject) serviceTypesJSON.opt(i));
                    if (config != null) {
                        serviceTypes.put(config.getServerKey(), config);
                    }
                }
            }
            
            final JSONObject jsonPhone = cityJSON.optJSONObject("phone");
            if (jsonPhone != null) {
                // +44 only when a phone section exists without country_code; with no phone
                // section, the previous value stays.
                phoneCountryCode = jsonPhone.optString("country_code", "+44");
            }
            
            // Reset before reading, so the lists reflect only this config even if it has no
            // fastpay section.
            fastPayCommonCountries = new ArrayList<CountryPhoneCode>();
            fastPayOtherCountries = new ArrayList<CountryPhoneCode>();

            final JSONObject jsonFastPay = cityJSON.optJSONObject("fastpay");
            if (jsonFastPay != null) {
                fastPayEnabled = jsonFastPay.optBoolean("enabled", false);
                final JSONObject jsonFastPayCountries = jsonFastPay.optJSONObject("countries");
                if (jsonFastPayCountries != null) {
                    final JSONArray jsonCommonCountries = jsonFastPayCountries.optJSONArray("preferred");
                    if (jsonCommonCountries != null) {
                        for (int i = 0; i < jsonCommonCountries.length(); i++) {
                            fastPayCommonCountries.add(CountryPhoneCode.create(jsonCommonCountries.optJSONObject(i)));
                        }
                    }
                    final JSONArray jsonAllCountries = jsonFastPayCountries.optJSONArray("others");
                    if (jsonAllCountries != null) {
                        for (int i = 0; i < jsonAllCountries.length(); i++) {
                            fastPayOtherCountries.add(CountryPhoneCode.create(jsonAllCountries.optJSONObject(i)));
                        }
                    }
                }
            } else {
                // A config without a fastpay section disables FastPay instead of keeping the
                // earlier flag.
                fastPayEnabled = false;
            }
            
            final JSONObject jsonMigration = cityJSON.optJSONObject("migration");
            if (jsonMigration != null) {
                migrationTermsUrl = jsonMigration.optString("term_url");
                migrationPrivacyUrl = jsonMigration.optString("privacy_url");
                migrationMoreUrl = jsonMigration.optString("more_url");
            }
        }
    }

    /**
     * Returns api endpoint (api host). If it is not set, releaseType is used to get correct value.
     */
    public String getApiEndpoint() {
        DriverPreferences preferences = app.getPreferences();
        // An endpoint chosen on the sign-in or debug screens wins, then a stored override.
        // Otherwise the release type indexes DEFAULT_ENDPOINTS, so it must be 0 to 6; any other
        // value throws ArrayIndexOutOfBoundsException.
        String apiEndpoint = TextUtils.isEmpty(preferences.getDebugApiEndpoint())
                ? preferences.getApiEndpoint() : preferences.getDebugApiEndpoint();
        if (apiEndpoint == null) {
            apiEndpoint = DEFAULT_ENDPOINTS[preferences.getReleaseType()];
        }
        return apiEndpoint;
    }

	public String getHmsEndpointUrl() {
        DriverPreferences preferences = app.getPreferences();
        String hmsApiEndpoint = TextUtils.isEmpty(preferences.getDebugHmsEndpoint())
                ? preferences.getHmsEndpoint() : preferences.getDebugHmsEndpoint();
        // A non-empty debug endpoint wins, then a preference override. The configured endpoint is
        // used only once a config with a city code has been parsed; otherwise the result is empty.
        if(TextUtils.isEmpty(hmsApiEndpoint)) {
            if (hasCityConfig()) {
                hmsApiEndpoint = hmsEndpoint;
            }
            else {
                hmsApiEndpoint = "";
            }
        }
        return hmsApiEndpoint;
	}
    
	/**
	 * Uses the multiplier from the last parsed currency section.
	 */
	public int getMoneyInCents(double money) {
		return getMoneyInCents(money, getSuperUnitMultiplier());
	}

    public int getMoneyInCents(double money, double superUnitMultiplier) {
        // Rounds to the nearest whole unit: 2.5 with multiplier 100 gives 250.
        return (int)Math.round((money * superUnitMultiplier));
    }
    
    public double getMoneyFromCents(double money) {
        // Inverse of getMoneyInCents: 250 with multiplier 100 gives 2.5. Before any currency is
        // parsed the multiplier is 0, so double division yields Infinity or NaN rather than
        // throwing.
        return money / getSuperUnitMultiplier();
    }
    
    public HailoGeocodeAddress getCityCentroid(Context context) {
        // Labels the centroid with the ask-passenger string resource; coordinates are 0.0, 0.0 if
        // no centroid was parsed.
        return new HailoGeocodeAddress(
                context.getString(R.string.ask_passenger),
                this.getCentroidLat(),
                this.getCentroidLon());
    }

    public String formatAddressPickupAndDropoff(HailoGeocodeAddress address) {
        // Returns null for a null address instead of throwing.
        return (address == null ? null : address.getFormattedAddress());
    }
	
	public String getImageUrl(int releaseType) {
        // Indices 0 to 6 map into IMAGE_URLS; any other value, negative included, returns an empty
        // string.
        if (releaseType >= 0 && releaseType < IMAGE_URLS.length) {
            return IMAGE_URLS[releaseType];
        }
        return "";
    }
	
	public boolean hasCityConfig() {
        // A non-empty city code is treated as the sign that a config has been parsed;
        // getHmsEndpointUrl depends on it.
        return !TextUtils.isEmpty(cityCode);
	}
	
    public String getTermsOfUse() {
        // Falls back to the same default URL when the config set an empty terms URL.
        return !TextUtils.isEmpty(termsOfUseUrl) ? termsOfUseUrl : "http://www.site.example";
    }
    
    public boolean isEnabledPriorityDriver() {
        return isEnabledPriorityDriver;
    }

    public boolean isPeakTimeReminderEnabled() {
        return isPeakTimeReminderEnabled;
    }
    
    public boolean isEnabledSoonToClear() {
        return isEnabledSoonToClear;

    }
    public boolean isShowJobTakenByAnotherDriver() {
        return isShowJobTakenByAnotherDriver;
    }
    
    public boolean isShowDestinationOnOffer() {
        return isShowDestinationOnOffer;
    }
    
    public boolean isCardToCashEnabled() {
        return isCardToCashEnabled;
    }
    
    public String getTollsAndExtrasKey() {
        return tollsAndExtrasKey;
    }
    
    public boolean isHailoCashJobsEnabled() {
        return this.isCashJobsEnabled;
    }
    
    public String getCityNameShort() {
        return cityCode;
    }

    public String getCityName() {
        return cityName;
    }

    public boolean isGoingHomeEnabled() {

        return goingHomeEnabled;
    }

    public String getCityLanguage() {
        return cityLanguage;
    }

    public double getCentroidLat() {
        return (cityCentroid != null ? cityCentroid.lat : 0.0);
    }

    public double getCentroidLon() {
        return (cityCentroid != null ? cityCentroid.lon : 0.0);
    }

    public int getDistanceDisplayUnit() {
        return this.distanceDisplayUnit;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public int getCurrencyNumDecimals() {
        return currencyNumDecimals;
    }

    public boolean isHailoJobsEnabled() {
        return isHailoJobsEnabled;
    }

    public double getMinLegalFare() {
        return minLegalFare;
    }
    
    public double getHailoJobMinFare() {
        // The larger of the two limits wins: an unverified minimum of 5 with a legal minimum of 8
        // gives 8.
        return Math.max(this.hailoJobsMinFare, getMinLegalFare());
    }

    public double getHailoJobMaxUnverifiedFare() {
        return hailoJobsMaxUnverifiedFare;
    }
    
    public double getJobMaxFare() {
        return jobMaxFare;
    }

    public int getAutoOffShiftMinutes() {
        return autoOffShiftTimeInMinutes;
    }
    
    public double getSuperUnitMultiplier() {
        return currencyMultiplier;
    }
    
    public boolean isPickupRouteEnabled() {
        return pickupRouteEnabled;
    }
    
    public boolean isJobsHistoryDeleteEnabled() {
        return isJobHistoryDeleteEnabled;
    }
    
    public boolean isPrebookEnabled() {
        return prebookEnabled;
    }
    
    public boolean isPrebookShowDestination() {
        return prebookShowDestination;
    }
    
    public boolean isPrebookShowPrice() {
        return prebookShowPrice;
    }
    
    public long getPrebookPollIntervalMs() {
        return prebookPollIntervalMs;
    }
    
    public long getPrebookListPollIntervalMs() {
        return prebookListPollIntervalMs;
    }
    
    public String getCountryCodeISO3166() {
        return countryCodeISO3166;
    }
    
    public String getCountryCodeCCTLD() {
        return countryCodeCCTLD;
    }
    
    public double getMinLat() {
        return minLat;
    }
    
    public double getMaxLat() {
        return maxLat;
    }
    
    public double getMinLon() {
        return minLon;
    }
    
    public double getMaxLon() {
        return maxLon;
    }
    
    public boolean isUserOfferVolumeOverride() {
        return userOfferVolumeOverride;
    }
    
    public Map<String, ServiceTypeConfig> getServiceTypes() {
        return serviceTypes;
    }
    
    public boolean isAllowCustomJobOfferRingtone() {
        return allowCustomJobOfferRingtone;
    }
    
    public boolean isStatsEnabled() {
        if (!isStatsEnabled) {
        }
        return isStatsEnabled;
    }

    public String getPhoneCountryCode() {
        return phoneCountryCode;
    }
    
    public List<CountryPhoneCode> getFastPayCommonCountries() {
        return fastPayCommonCountries;
    }
    
    public List<CountryPhoneCode> getFastPayOtherCountries() {
        return fastPayOtherCountries;
    }
    
    public boolean isFastPayEnabled() {
        return fastPayEnabled;
    }
    
    public boolean hasHelpCentreUrl() {
        return !TextUtils.isEmpty(getHelpCentreUrl());
    }

    public String getHelpCentreUrl() {
        return helpCentreUrl;
    }
    
    public boolean isShowAcceptRate() {
        return showAcceptRate;
    }

    public boolean isPendingOffers() {
        // True when either the experiment preference or the city config turns pending offers on.
        return app.getExperimentPreferences().isPendingOffers() || pendingOffers;
    }

    public boolean isHasCustomerCharge() {
        return hasCustomerCharge;
    }
    
    public boolean isShowPrebookFilters() {
        return showPrebookFilters;
    }

    public int getMaxOfferPendingSec() {
        ExperimentPreferences experimentPreferences = app.getExperimentPreferences();
        // While the experiment is on, its own timeout replaces the config value, which defaults to
        // 5 seconds.
        return experimentPreferences.isPendingOffers() ? experimentPreferences.getMaxOfferPendingSec() : maxOfferPendingSec;
    }
    
    public String getMigrationMoreUrl() {
        // The migration URL getters all return the same default when their config value is missing
        // or empty.
        return TextUtils.isEmpty(migrationMoreUrl) ? "https://app.example/" : migrationMoreUrl;
    }
    
    public String getMigrationPrivacyUrl() {
       
        return TextUtils.isEmpty(migrationPrivacyUrl) ? "https://app.example/" : migrationPrivacyUrl;
    }
    
    public String getMigrationTermsUrl() {
      return TextUtils.isEmpty(migrationTermsUrl) ? "https://app.example/" : migrationTermsUrl;
}
}
