/*
 * Shows a boolean configuration field as a switch whose two states map to the two keys of the
 * field's params: the first key for on and the second for off. The inflated view's tag holds the
 * key for the current state. The switch listener, setValue and getInflatedView keep that tag in
 * step, and getValue and getValuesForServer read it back. getInflatedView must run before any
 * other method, because it creates the view and the switch that the other methods use.
 */
package com.renmelia.driver.ui.configuration;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.model.ResourceCache;
import com.renmelia.driver.model.configuration.ConfigurationField;
import com.renmelia.utils.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents a boolean field type
 * 
 */
public class BoolConfigField extends AbstractConfigField {

    private static final String TAG = BoolConfigField.class.getSimpleName();

    private Switch switcher;
    private View view;

    public BoolConfigField(Context context, Fragment fragment, ConfigurationField field) {
        super(context, fragment, field);
    }

    @Override
    public String getValue() {
        // Falls back to the off key when no tag is present.
        String currentValue = (String) view.getTag();
        return currentValue != null ? currentValue : getBooleanValue(false);
    }

    @Override
    public void setValue(String value) {
        String enabledValue = getBooleanValue(true);
        // Any value other than the on key turns the switch off.
        switcher.setChecked(enabledValue.equals(value));
        // setChecked fires the change listener only when the state actually changes, so the tag is
        // also set here to cover the case where the state stays the same.
        view.setTag(switcher.isChecked() ? enabledValue : getBooleanValue(false));
    }

    @Override
    public View getInflatedView(Context context) {
        view =
                ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.adapter_cell_configuration_item_switch, null);

        TextView switchTitle = (TextView) view.findViewById(R.id.switcherTitle);
        switchTitle.setText(ResourceCache.getString(context, field.getTitle()));
        switcher = (Switch) view.findViewById(R.id.switcher);
        switcher.setChecked(false);

        // initial value is off
        view.setTag(getBooleanValue(false));

        Map<String, String> label = field.getParams();
        // Labels come from the params' values in the same key order that getBooleanValue uses: the
        // first key's value is the on text and the second the off text. With any other count, the
        // switch keeps its default texts.
        if (label.size() == 2) {
            String[] labelsOnOff = label.keySet().toArray(new String[label.keySet().size()]);
            switcher.setTextOn(ResourceCache.getString(context, label.get(labelsOnOff[0])));
            switcher.setTextOff(ResourceCache.getString(context, label.get(labelsOnOff[1])));
        }

        switcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                view.setTag(getBooleanValue(isChecked));
                if (listener != null) {
                    listener.dataChanged();
                }
            }
        });
        return view;
    }

    private String getBooleanValue(boolean checked) {
        Map<String, String> options = field.getParams();
        String[] optionsArray = options.keySet().toArray(new String[options.keySet().size()]);
        if (optionsArray.length == 2) {
            // first key is the checked value, second the unchecked one
            return optionsArray[checked ? 0 : 1];
        }
        Log.e(TAG, "Boolean field with invalid options size " + field.getServerKey() + " "
                        + Arrays.toString(optionsArray));
        // With one key, both states map to that key; with no keys, the result is the empty string.
        return optionsArray.length == 1 ? optionsArray[0] : "";
    }

    @Override
    public Map<String, String> getValuesForServer() {
        Map<String, String> data = new HashMap<String, String>();
        String enabledValue = getBooleanValue(true);
        // Example: with keys "yes" and "no", a tag of "yes" sends "yes", and any other tag sends
        // "no".
        boolean enabled = enabledValue.equals(view.getTag()) ? true : false;
        String s = enabled ? enabledValue : getBooleanValue(enabled);
        data.put(field.getServerKey(), s);
        return data;
    }

    @Override
    public String validate() {
        // A boolean always has a value, so there is never an error.
        return null;
    }

    @Override
    public boolean isDataFilled() {
        return true;
    }

}
