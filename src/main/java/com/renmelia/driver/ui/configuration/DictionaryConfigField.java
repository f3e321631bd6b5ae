/*
 * Shows a dictionary configuration field as a row that opens a single-choice list built from the
 * field's params. The param keys are the stored values and the param values name the labels shown.
 * The chosen key lives in the row view's tag: the selection callback and setValue write it, while
 * getValue, getValuesForServer, validate and isDataFilled read it. getInflatedView must run before
 * the other methods, because it creates the view and the value label.
 */
package com.renmelia.driver.ui.configuration;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.model.ResourceCache;
import com.renmelia.driver.model.configuration.ConfigurationField;
import com.renmelia.driver.ui.dialogs.DialogFragmentListSingleSelection;

import java.util.HashMap;
import java.util.Map;

/**
 * Dictionary configuration field user interface
 * 
 */
public class DictionaryConfigField extends AbstractConfigField {

    private View customView;
    private TextView dictionaryValue;

    public DictionaryConfigField(Context context, Fragment fragment, ConfigurationField field) {
        super(context, fragment, field);
    }

    @Override
    public String getValue() {
        // this should never happen, but just in case, return a placeholder key
        String key = (String) customView.getTag();
        // A null tag is replaced by a fixed sentinel key, which setValue treats like an unknown
        // value.
        if (key == null) {
            key = "SomethingThatShouldNeverGetDisplayed";
        }
        return key;
    }

    @Override
    public void setValue(String value) {
        Map<String, String> params = field.getParams();
        // Only a key present in params is stored; null, the sentinel or an unknown key leave the
        // tag as it was.
        if (!"SomethingThatShouldNeverGetDisplayed".equals(value) && value != null
                && params.containsKey(value)) {
            dictionaryValue.setText(ResourceCache.getString(context, field.getParams().get(value)));
            customView.setTag(value);
        } else {
            // if only one option, show that
            Map<String, String> options = field.getParams();
            // With exactly one option, its label is shown but no key is stored, so isDataFilled
            // stays false and nothing is sent until the user picks that option.
            if (options.size() == 1) {
                String key = options.keySet().iterator().next();
                dictionaryValue.setText(ResourceCache.getString(context, options.get(key)));
            } else {
                dictionaryValue.setText(R.string.select);
            }
        }
    }

    @Override
    public View getInflatedView(final Context context) {
        customView =
                ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.adapter_cell_configuration_item_dictionary, null);

        TextView dictionaryTitle = (TextView) customView.findViewById(R.id.dictionaryTitle);
        dictionaryTitle.setText(ResourceCache.getString(context, field.getTitle()));
        dictionaryValue = (TextView) customView.findViewById(R.id.text1);
        dictionaryValue.setText(R.string.select);

        customView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Map<String, String> options = field.getParams();
                // keys and values are parallel arrays built in the key set's iteration order, so
                // entry i of the label list belongs to keys[i].
                String[] keys = options.keySet().toArray(new String[options.keySet().size()]);
                String[] values = new String[keys.length];
                for (int i = 0; i < keys.length; i++) {
                    values[i] = ResourceCache.getString(context, options.get(keys[i]));
                }
                DialogFragmentListSingleSelection listDialog = new DialogFragmentListSingleSelection();
                Bundle b = new Bundle();
                b.putStringArray("extra_values_array", values);
                b.putStringArray("extra_keys_array", keys);
                b.putString("extra_title",
                        ResourceCache.getString(context, field.getTitle()));
                listDialog.setArguments(b);
                listDialog.show(DictionaryConfigField.this.fragment.getChildFragmentManager(),
                        "dictionary_dialog");
                // The listener stores the picked key in the tag and shows its label from the
                // options map captured at click time.
                listDialog
                        .setListener(new DialogFragmentListSingleSelection.ListSelectionListener() {
                            @Override
                            public void onItemSelected(String key) {
                                customView.setTag(key);
                                dictionaryValue.setText(ResourceCache.getString(context,
                                        options.get(key)));
                                if (listener != null) {
                                    listener.dataChanged();
                                }
                            }
                        });
            }
        });
        return customView;
    }

    @Override
    public Map<String, String> getValuesForServer() {
        Map<String, String> data = new HashMap<String, String>();
        String key = (String) customView.getTag();
        // Nothing is sent while no key has been chosen or set.
        if (key != null) {
            data.put(field.getServerKey(), key);
        }
        return data;
    }

    @Override
    public String validate() {
        String error;

        // A missing choice is reported directly only for a mandatory field without rules.
        // Otherwise the field's rules check the key (null if none), and any error key they return
        // is resolved to text.
        if (customView.getTag() == null && !field.isOptional() && !field.hasValidationRules()) {
            error = context.getString(R.string.please_add_missing_info);
        } else {
            error = field.validateField((String) customView.getTag());
            if (error != null) {
                error = ResourceCache.getString(context, error);
            }
        }
        return error;
    }

    @Override
    public boolean isDataFilled() {
        return customView.getTag() != null;
    }

}
