/*
 * Collects a new text value for an editable_text field by asking for it twice in a
 * MaskedFieldsFragment, and returns it only when both entries match and the field's own validation
 * passes. The title and both input hints come from string resources when the configured text names
 * one, and are otherwise used as given. The fragment's listener hides the submit button while a
 * field is empty and shows it once the fields are complete.
 */
package com.renmelia.driver.activities.bank;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.fragments.reusable.MaskedFieldsFragment;
import com.renmelia.driver.model.ResourceCache;
import com.renmelia.driver.model.configuration.ConfigurationField;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.utils.Log;

public class EditBankFieldActivity extends BaseActivitySecure {
	
	private ConfigurationField configField;
	
	private MaskedFieldsFragment fieldsFragment;

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_bank_field);
        
        configField = getIntent().getParcelableExtra("extra_configuration_field_key");
        if (configField == null) {
        	Log.e(TAG, "no configuration "); 
        	finish();
        }

        setToolbarButtonText(R.string.submit);
        
        int resId = ResourceCache.getStringId(configField.getTitle());
        setToolbarTitle(resId != -1 ? getString(resId) : configField.getTitle());
        
        // hint2 labels the first input and hint3 the second, and both inputs use the field's
        // keyboard setting.
        resId = ResourceCache.getStringId(configField.getHint2());
        String hint = resId != -1? getString(resId) : configField.getHint2();
        
        resId = ResourceCache.getStringId(configField.getHint3());
        String hint2 = resId != -1? getString(resId) : configField.getHint3();

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment already sits in R.id.field and is reused, which avoids
        // adding a second copy; the listener is set again each time because the activity instance
        // is new.
        fieldsFragment = (MaskedFieldsFragment) fm.findFragmentById(R.id.field);
        if (fieldsFragment == null) {
        	fieldsFragment = MaskedFieldsFragment.newInstance(hint,
        			configField.getKeyboard(), hint2, configField.getKeyboard()); 
        	fm.beginTransaction().add(R.id.field, fieldsFragment).commit();
        }
        
        fieldsFragment.setMaskedFieldsListener(new MaskedFieldsFragment.MaskedFieldsListener() {
			@Override
			public void onEmptyField() {
				setToolbarButtonVisible(false);
			}
			
			@Override
			public void onCompletedFields() {
				setToolbarButtonVisible(true);
			}
		});
        
        setToolbarButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();				
			}
        });
	}

	private void submit() { 
		String[] values = fieldsFragment.getValues();
		String valFirst = values[0];
		String valSecond = values[1];
		
		// Unequal entries show a mismatch dialog and keep the screen open; equal entries are
		// returned only when validateFieldAndShowError returns true, otherwise the screen also
		// stays open.
		if (!valFirst.equals(valSecond)) {
			DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.sorry,
					R.string.the_values_do_not_match, null, null, true);
		} else	if (configField.validateFieldAndShowError(this, getSupportFragmentManager(), valFirst)) {
			// These extras are the ones EditBankDetailsActivity.onActivityResult reads for request
			// code 1.
			Intent result = new Intent();
			result.putExtra("extra_result_configuration_field_key", configField);
			result.putExtra("extra_result_bank_value_key", valFirst);
			
			setResult(RESULT_OK, result);
			finish();
		}
	}
}
