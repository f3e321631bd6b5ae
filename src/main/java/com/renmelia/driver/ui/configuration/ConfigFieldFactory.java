package com.renmelia.driver.ui.configuration;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.renmelia.driver.model.configuration.ConfigurationField;
import com.renmelia.utils.Log;

/**
 * Factory class used to create a config view field. Creates only if input data is supported,
 * otherwise returns null
 * 
 */
public class ConfigFieldFactory {

    private static final String TAG = ConfigFieldFactory.class.getSimpleName();

    /**
     * Factory class
     * 
     * @param context Context used by the created field
     * @param fragment Fragment hosting the created field
     * @param field Config field data
     * @return Config field type if i can handle otherwise <code>null</code>
     */
    public static AbstractConfigField getConfigField(Context context, Fragment fragment,
            ConfigurationField field) {
        // Stays null for a null field or an unrecognised type, so callers must check the result.
        AbstractConfigField configField = null;

        if (field == null) {
            Log.e(TAG, "Can't create a ui field from null field");
        } else if ("editable_text".equals(field.getType())) {
            configField = new EditTextConfigField(context, fragment, field);
        } else if ("date".equals(field.getType())) {
            configField = new DateConfigField(context, fragment, field);
        } else if ("bool".equals(field.getType())) {
            configField = new BoolConfigField(context, fragment, field);
        } else if ("dictionary".equals(field.getType())) {
            configField = new DictionaryConfigField(context, fragment, field);
        } else {
            Log.e(TAG, "Unknown field type " + field.getType());
        }

        return configField;
    }
}
