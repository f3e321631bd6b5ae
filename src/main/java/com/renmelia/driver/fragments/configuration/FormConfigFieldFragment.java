/*
 * Form fragment that builds one input view for each field of a configuration section and reports
 * whether every field is filled. The section comes from the arguments, fields are created in the
 * order of the section's keys, and saved state, server prefill and submitted data are all matched
 * to configFields by that order. Every field change re-checks completeness for the listener.
 * nextStep validates all fields and hands their merged server values to the listener.
 */
package com.renmelia.driver.fragments.configuration;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.renmelia.driver.R;
import com.renmelia.driver.model.configuration.ConfigurationField;
import com.renmelia.driver.model.configuration.ConfigurationSection;
import com.renmelia.driver.ui.configuration.AbstractConfigField;
import com.renmelia.driver.ui.configuration.ConfigFieldFactory;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.utils.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FormConfigFieldFragment extends BaseConfigFieldFragment {

    private ConfigurationSection section;
    
    /**
     * Holds only fields the factory could build, in view order. Saved value arrays are matched to
     * this list by position.
     */
    private List<AbstractConfigField> configFields = new LinkedList<AbstractConfigField>();
    
    @Override
    public Bundle getFragmentState() {
        Bundle b = new Bundle();
        
        // Values are stored by position, so restoring needs the same fields in the same order.
        String[] fieldValues = new String[configFields.size()];
        int counter = 0;
        for (AbstractConfigField field : configFields) {
            fieldValues[counter++] = field.getValue();
        }
        
        b.putStringArray("field_values", fieldValues);
        
        return b;
    }
    
    @Override
    public void restoreFragmentState(Bundle b) {
        restoreFields(b.getStringArray("field_values"));
    }
    
    private void restoreFields(final String[] previousState) {
        // Only a count mismatch is detected. The same count with a different field order would put
        // values into the wrong fields.
        if (previousState.length != configFields.size()) {
            Log.e(TAG, "Unable to restore fragment state, saved values count " + previousState.length + " expected " + configFields.size());
        } else {
            int counter = 0;
            for (AbstractConfigField field : configFields) {
                field.setValue(previousState[counter++]);
            }
            
            checkAndNotifyDataFilled();
        }
    }
    
    @Override
    public void nextStep() {
        // Nothing happens without a listener, or when a field fails validation and shows an error
        // dialog.
        if (listener != null && validateFields()) {
            
            final Map<String, String> data = new HashMap<String, String>();
            for (AbstractConfigField field : configFields) {
                // A later field's server keys overwrite an earlier field's keys with the same
                // name.
                data.putAll(field.getValuesForServer());
            }
            
            listener.onDataReady(data);
            hideKeyboard();
        }
    }
    
    private void hideKeyboard() {
    	InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
    	// This needs the fragment's view, and onDestroyView calls it before super for that reason.
    	imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_config_form, container, false);

        // This must be read before inflateViews, which does nothing while section is null.
        section = getArguments().getParcelable("extra_section_field");
        
        LinearLayout fields = (LinearLayout) view.findViewById(R.id.list);
        inflateViews(fields);
        
        if (fields.getChildCount() > 0) {
        	// auto focus first field
        	if (fields.getChildAt(0) instanceof EditText) {
        		fields.getChildAt(0).requestFocus();
        	}
        }
        
        // This runs after inflateViews, because prefill indexes configFields by position.
        populateDefaultValues();
        // When the extra is absent, the title stays visible.
        if (getArguments().getBoolean("extra_hide_title", false)) {
        	view.findViewById(R.id.title).setVisibility(View.GONE);
        }
        
        return view;
    }
    
    @Override
    public void onDestroyView() {
    	hideKeyboard();
    	super.onDestroyView();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	View view = getActivity().getWindow().getCurrentFocus();
    	if (view != null) {
    		// The keyboard is toggled only when the focused view is an EditText.
    		if (view instanceof EditText) {
    			// ensure keyboard gets popped up if it was originally
    	    	InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
    	    	imm.toggleSoftInputFromWindow(getView().getApplicationWindowToken(), InputMethodManager.SHOW_IMPLICIT, 0);
        	}
    	}
    }
    
    private void populateDefaultValues() {
        final ProfileData profileConfig = getArguments().getParcelable("extra_profile_config");
        // Without prefill data the form stays blank and only the completeness check from
        // inflateViews has run.
        if (profileConfig != null && profileConfig.profileData != null) {
            // existing form data, we need to turn into key-ordinal values
            String[] formData = new String[configFields.size()];
            int counter = 0;
            for (AbstractConfigField field : configFields) {
                // A field whose server key is missing from the profile data gets null.
                formData[counter++] = profileConfig.profileData.get(field.getServerKey());
            }
            
            restoreFields(formData);
            checkAndNotifyDataFilled();
        } // else provide blank form
    }
    
    private void inflateViews(final ViewGroup fields) {
        if (section != null) {
            // The field list is rebuilt on each view creation, so views recreated later do not add
            // duplicates.
            this.configFields.clear();
            FragmentActivity activity = getActivity();
            
            for (String fieldKey : section.getFields().keySet()) {
                ConfigurationField field = section.getField(fieldKey);
                AbstractConfigField configField = ConfigFieldFactory.getConfigField(getActivity(), this, field);
                
                // Fields the factory cannot build are skipped, so they are neither shown, saved
                // nor submitted.
                if (configField != null) {
                    this.configFields.add(configField);
                    fields.addView(configField.getInflatedView(activity));
                    
                    // Each edit re-runs the completeness check, so the listener follows every
                    // change.
                    configField.setDataChangedListener(new AbstractConfigField.DataChangedListener() {
                        @Override
                        public void dataChanged() {
                            checkAndNotifyDataFilled();
                        }
                    });
                }
            }
            checkAndNotifyDataFilled();
        }
    }
    
    private void checkAndNotifyDataFilled() {
    	if (listener != null) {
			if (isDataFilled()) {
				listener.onDataFilled();
			} else {
				listener.onDataNotFilled();
			}
		}
    }
    
    private boolean validateFields() {
        // An empty form counts as valid.
        if (configFields == null || configFields.size() == 0) {
            return true;
        } 
        for (final AbstractConfigField field : configFields) {
            String errorMsg = field.validate();
            // The loop stops at the first failing field, so only one error dialog is shown.
            if (errorMsg != null) {
                DialogUtils.showOkDialog(getChildFragmentManager(), 
                        app.getString(R.string.error), 
                        errorMsg, 
                        null,
                        null,
                        false);
                return false;
            }
        }
        return true;
    }
    
    private boolean isDataFilled() {
        // An empty field list counts as filled.
        for (AbstractConfigField field : configFields) {
            if (!field.isDataFilled()) {
                return false;
            }
        }
        return true;
    }

}
