/*
 * Lets the user pick one option of a dictionary-type configuration field and returns the chosen
 * option key to the caller. The options come from the field's params map and are shown in fixed
 * TextViews in the map's iteration order. The row matching the restored or passed-in value is
 * marked, and tapping a row marks only that row and stores its key. The submit toolbar button
 * appears once an option is selected, and submit returns the field and key with RESULT_OK.
 */
package com.renmelia.driver.activities.bank;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.model.ResourceCache;
import com.renmelia.driver.model.configuration.ConfigurationField;
import com.renmelia.utils.Log;

import java.util.Map;

public class EditBankDictionaryFieldActivity extends BaseActivitySecure {
	private ConfigurationField configField;
	private String selectedOption;
	/**
	 * The layout has six option slots and initUi takes one id per option by position, so the
	 * params map must hold at most six entries.
	 */
	private int[] viewIds = new int[] {R.id.item1, R.id.item2, R.id.item3, R.id.item4, R.id.item5, R.id.item6};
	private TextView[] viewList;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_bank_dictionary_field);
        
        configField = getIntent().getParcelableExtra("extra_configuration_field_key");
        if (configField == null) {
        	Log.e(TAG, "no configuration "); 
        	finish();
        }

        // A selection restored from the bundle takes precedence over the caller's current value in
        // initUi.
        if (savedInstanceState != null) {
        	selectedOption = savedInstanceState.getString("extra_selected_option_key");
        }
        setToolbarButtonText(R.string.submit);
        
        int resId = ResourceCache.getStringId(configField.getTitle());
        setToolbarTitle(resId != -1 ? getString(resId) : configField.getTitle());
        initUi();
        setToolbarButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();				
			}
        });
	}

	/**
	 * Show visually that the given option is selected.
	 */
	private void setCheckedView(TextView view) {
		view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.badge_account_accepted, 0, 0, 0);
	}

	/**
	 * Clear the selection visually for the given view.
	 */
	private void clearCheckedView(TextView view) {
		view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	}
	
	/**
	 * @return  The option based on index.
	 */
	private String getOption(int index) {
		// Walks the params keys in the same iteration order initUi used to fill the rows, so index
		// i maps back to row i's key; for example, index 2 returns the third key. An index past
		// the end returns null.
		String resultOption = null;
		int count = 0;
		for (String option : configField.getParams().keySet()) {
			if (count == index) {
				resultOption = option;
				break;
			}
			count++;
		}
		
		return resultOption;
	}

	/**
	 * Init the ui with all the options, if a selected option has already been given 
	 * then show it as selected.
	 */
	private void initUi() {
		Map<String, String> options = configField.getParams();
		viewList = new TextView[options.size()];
		int count = 0;
        String currentValue = selectedOption != null ? selectedOption
                : getIntent().getStringExtra("extra_current_value_key");
		
        for (String optionKey : options.keySet()) {
			viewList[count] = (TextView) findViewById(viewIds[count]);
			viewList[count].setVisibility(View.VISIBLE);
			viewList[count].setText(ResourceCache.getString(app, options.get(optionKey)));

			// The restored selection, else the caller's current value, preselects its row and enables submit.
			if (optionKey.equals(currentValue)) {
				setCheckedView(viewList[count]);
				selectedOption = optionKey;
			}
			final int currentViewIndex = count;
			viewList[count].setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Every other row loses its mark, and only the tapped row is marked, recorded
					// and makes the submit button visible.
					for (int i = 0; i < viewList.length; i++) {
						if (i != currentViewIndex) {
							clearCheckedView(viewList[i]);
						} else {
							selectedOption = getOption(i);
							setToolbarButtonVisible(true);
							setCheckedView(viewList[i]);
						}
					}
				}
			});
			
			count++;
		}
        
        // Submit is offered only when a non-empty option is preselected; otherwise it appears on
        // the first tap.
        setToolbarButtonVisible(selectedOption != null && selectedOption.length() > 0);
	}
	
	/**
	 * Submit the result.
	 */
	private void submit() {
		// These extras are the ones EditBankDetailsActivity.onActivityResult reads for request
		// code 2.
		Intent result = new Intent();
		result.putExtra("extra_result_configuration_field_key", configField);
		result.putExtra("extra_result_bank_value_key", selectedOption);
		
		setResult(RESULT_OK, result);
		finish();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the tapped option across recreation, even before it is submitted.
		outState.putString("extra_selected_option_key", selectedOption);
	}
}
