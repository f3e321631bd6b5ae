/*
 * Shows a text configuration field as an EditText inside a TextInputLayout, using the field title
 * as the hint and the field's keyboard setting as the input type. The EditText's own text is the
 * stored value, so no view tag is involved. getInflatedView must run before the other methods,
 * because it assigns the EditText they use.
 */
package com.renmelia.driver.ui.configuration;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.renmelia.driver.R;
import com.renmelia.driver.model.ResourceCache;
import com.renmelia.driver.model.configuration.ConfigurationField;

import java.util.HashMap;
import java.util.Map;

/**
 * Edit text configuration field user interface
 * 
 */
public class EditTextConfigField extends AbstractConfigField {

    private EditText edit;

    public EditTextConfigField(Context context, Fragment fragment, ConfigurationField field) {
        super(context, fragment, field);
    }

    @Override
    public String getValue() {
        return edit.getText().toString();
    }

    @Override
    public void setValue(String value) {
        edit.setText(value);
    }

    @Override
    public View getInflatedView(Context context) {
        View customView =
                ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.adapter_cell_configuration_item_edittext, null);
        edit = (EditText) customView.findViewById(R.id.editText);
        TextInputLayout inputLayout = (TextInputLayout) customView.findViewById(R.id.edittext_inputlayout);
        inputLayout.setHint(ResourceCache.getString(context, field.getTitle()));
        edit.setInputType(field.getKeyboard());
        // Every text change notifies the listener, including one made through setValue.
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (listener != null) {
                    listener.dataChanged();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return customView;
    }

    @Override
    public Map<String, String> getValuesForServer() {
        Map<String, String> data = new HashMap<String, String>();
        String text = edit.getText().toString();
        // Empty text is left out of the map rather than sent as an empty string.
        if (text.length() > 0) {
            data.put(field.getServerKey(), text);
        }
        return data;
    }

    @Override
    public String validate() {
        String text = getValue();
        String error;

        // Empty mandatory text without rules gets the not-enough-characters message. Otherwise the
        // field's rules decide, and any error key they return is resolved to text.
        if (text.length() == 0 && !field.isOptional() && !field.hasValidationRules()) {
            error = context.getString(R.string.not_enough_chars);
        } else {
            error = field.validateField(text);
            if (error != null) {
                error = ResourceCache.getString(context, error);
            }
        }
        return error;
    }

    @Override
    public boolean isDataFilled() {
        // An optional field counts as filled even when its text is empty.
        return field.isOptional() || getValue().length() > 0;
    }

}
