/*
 * Builds a login result from the JSON reply: the API token, a Driver, priority and going-home
 * configs, and a forced-upgrade response. createFromLogin feeds the root into the current city
 * data before it builds any of these. The Parcel form omits the driver, so an instance rebuilt
 * from a Parcel returns null from getDriver. The token and the three nested Parcelables come back
 * in the order writeToParcel wrote them.
 */
package com.renmelia.driver.persistence.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.Driver;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponse implements Parcelable
{
    /**
     * All fields are final and set once. The public constructor takes them directly, while
     * createFromLogin and the Parcel constructor derive them.
     */
    private final String apiToken;
    private final Driver driver;
    private final PriorityDriversConfig priorityDriversConfig;
    private final ForcedUpgradeResponse forcedUpgradeResponse;
    private final GoingHomeConfig goingHomeConfig;

    public LoginResponse(final String apiToken, final Driver driver,
                         final PriorityDriversConfig priorityDriversConfig,
                         final ForcedUpgradeResponse forcedUpgradeResponse,
                         final GoingHomeConfig goingHomeConfig)
    {
        this.apiToken = apiToken;
        this.driver = driver;
        this.priorityDriversConfig = priorityDriversConfig;
        this.forcedUpgradeResponse = forcedUpgradeResponse;
        this.goingHomeConfig = goingHomeConfig;
    }

    private LoginResponse (Parcel p)
    {
        apiToken = p.readString();
        // The driver is not parcelled.
        driver = null;
        priorityDriversConfig = p.readParcelable(PriorityDriversConfig.class.getClassLoader());
        forcedUpgradeResponse = p.readParcelable(ForcedUpgradeResponse.class.getClassLoader());
        goingHomeConfig = p.readParcelable(GoingHomeConfig.class.getClassLoader());
    }

    @Override
    public void writeToParcel (Parcel dest, int flags)
    {
        // The write order is token, priority config, forced upgrade, then going home. The Parcel
        // constructor reads in the same order and sets no driver from the Parcel.
        dest.writeString(apiToken);
        dest.writeParcelable(priorityDriversConfig, flags);
        dest.writeParcelable(forcedUpgradeResponse, flags);
        dest.writeParcelable(goingHomeConfig, flags);
    }

    public String getApiToken()
    {
        return apiToken;
    }

    public Driver getDriver()
    {
        return driver;
    }

    public ForcedUpgradeResponse getForcedUpgradeResponse()
    {
        return forcedUpgradeResponse;
    }

    public PriorityDriversConfig getPriorityDriversConfig()
    {
        return priorityDriversConfig;
    }

    public GoingHomeConfig getGoingHomeConfig()
    {
        return goingHomeConfig;
    }
    
    /**
     * Returns null for a null root. Otherwise city data is populated first from the whole root.
     * The token, Driver and forced-upgrade data come from root. The priority config comes from
     * payload.priority plus the server time delta in the application preferences. The going-home
     * config comes from payload, which is null when absent.
     */
    public static LoginResponse createFromLogin(final JSONObject root, HailoDriverApplication application) throws JSONException
    {
        LoginResponse loginResponse = null;
        if (root != null)
        {
            // Populate city data.
            I18nManager.getCity().populate(root);
            
            JSONObject payload = root.optJSONObject("payload");
            // optString returns an empty string when api_token is missing, so the token is never
            // null here.
            loginResponse = new LoginResponse(root.optString("api_token"),
                    Driver.createFromLogin(root, application),
                    PriorityDriversConfig.create(
                            payload != null ? payload.optJSONObject("priority") : null,
                            application.getPreferences().getServerTimeDeltaSeconds()),
                    ForcedUpgradeResponse.create(root),
                    GoingHomeConfig.create(payload));
        }
        return loginResponse;
    }

    public static final Parcelable.Creator<LoginResponse> CREATOR = new Parcelable.Creator<LoginResponse>()
    {
        @Override
        public LoginResponse createFromParcel (Parcel in)
        {
            return new LoginResponse(in);
        }

        @Override
        public LoginResponse[] newArray (int size)
        {
            return new LoginResponse[size];
        }
    };

    @Override
    public int describeContents ()
    {
        return 0;
    }
}
