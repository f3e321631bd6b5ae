/*
 * Collects a value typed twice in two text fields and hides each field's contents behind a fixed
 * row of asterisks when it loses focus, showing the real text again when focus returns. Each
 * field's focus listener keeps the real text from the last time that field was left. The text
 * watchers read the other field's kept copy to tell a MaskedFieldsListener whether both fields
 * hold something. getValues returns the kept copies, but reads live text for the field being
 * edited, and works only after onCreateView has run.
 */
package com.renmelia.driver.fragments.reusable;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.renmelia.driver.R;
import com.renmelia.driver.fragments.home.BaseFragmentSecure;

/**
 * Fragment that includes two input fields masked while focused out, and opened while focus in.
 * 
 */
public class MaskedFieldsFragment extends BaseFragmentSecure {

	private static final String EXTRA_HINT_TYPE_FIELD = "extra_hint_type_field";
	private static final String EXTRA_HINT_RETYPE_FIELD = "extra_hint_retype_field";
	private static final String EXTRA_HINT_TYPE_FIELD_INPUT_TYPE = "extra_hint_type_field_input_type";
	private static final String EXTRA_HINT_RETYPE_FIELD_INPUT_TYPE = "extra_hint_retype_field_input_type";

	/**
	 * Optional; the text watchers skip notification while it is null.
	 */
	private MaskedFieldsListener listener;

	private EditText fieldValue;
	private EditText fieldValueReType;

	private MaskOnFocusChangeListener valueFocusChangeListener;
	private MaskOnFocusChangeListener valueReTypeFocusChangeListener;
	
	/**
	 * Last field that gained focus; getValues also checks hasFocus because this stays set after
	 * focus moves away.
	 */
	private View focusedView;

	public static MaskedFieldsFragment newInstance(String hintTypeField,
			int hintTypeFieldInputType, String hintRetypeField,
			int hintRetypeFieldInputType) {

		MaskedFieldsFragment frag = new MaskedFieldsFragment();

		Bundle args = new Bundle();
		args.putString(EXTRA_HINT_TYPE_FIELD, hintTypeField);
		args.putInt(EXTRA_HINT_TYPE_FIELD_INPUT_TYPE, hintTypeFieldInputType);
		args.putString(EXTRA_HINT_RETYPE_FIELD, hintRetypeField);
		args.putInt(EXTRA_HINT_RETYPE_FIELD_INPUT_TYPE,
				hintRetypeFieldInputType);
		frag.setArguments(args);

		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.masked_edit_text_layout,
				container, false);

		fieldValue = ((EditText) view.findViewById(R.id.field_value));
		fieldValueReType = ((EditText) view
				.findViewById(R.id.field_value_retype));

		Bundle arguments = getArguments();
		String hintField = arguments.getString(EXTRA_HINT_TYPE_FIELD);
		if(hintField != null){
			((TextInputLayout) view.findViewById(R.id.field_value_til))
					.setHint(hintField);
		}
		hintField = arguments.getString(EXTRA_HINT_RETYPE_FIELD);
		if(hintField != null){
			((TextInputLayout) view.findViewById(R.id.field_value_retype_til))
				.setHint(hintField);
		}

		// Long click is turned off, which on an EditText blocks the text selection and copy/paste
		// actions.
		fieldValue.setLongClickable(false);
		// The default input type applies only when the argument key is absent, which newInstance
		// never leaves out.
		fieldValue.setInputType(arguments.getInt(
				EXTRA_HINT_TYPE_FIELD_INPUT_TYPE,
				InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
						| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));

		fieldValueReType.setLongClickable(false);
		fieldValueReType.setInputType(arguments.getInt(
				EXTRA_HINT_RETYPE_FIELD_INPUT_TYPE,
				InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
						| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));

		// Each listener is kept in a field because the text watchers and getValues read its
		// unmaskedText.
		fieldValue.setOnFocusChangeListener(valueFocusChangeListener = new MaskOnFocusChangeListener());
		fieldValueReType
				.setOnFocusChangeListener(valueReTypeFocusChangeListener = new MaskOnFocusChangeListener());

		setListeners();

		return view;
	}

	public void setMaskedFieldsListener(MaskedFieldsListener listener) {
		this.listener = listener;
	}

	private void setListeners() {

		fieldValue.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Masking and unmasking also change the text, so this fires on focus changes as
				// well as on typing. The other field is judged by its stored unmaskedText, and
				// exactly one callback fires per change.
				if (listener != null) {
					if (s.length() == 0
							|| TextUtils
									.isEmpty(valueReTypeFocusChangeListener.unmaskedText)) {
						listener.onEmptyField();
					} else if (s.length() > 0
							&& !TextUtils
									.isEmpty(valueReTypeFocusChangeListener.unmaskedText)) {
						listener.onCompletedFields();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// nothing
			}

			@Override
			public void afterTextChanged(Editable s) {
				// nothing
			}
		});

		fieldValueReType.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Mirror of the watcher above with the two fields swapped.
				if (listener != null) {
					if (s.length() == 0
							|| TextUtils
									.isEmpty(valueFocusChangeListener.unmaskedText)) {
						listener.onEmptyField();
					} else if (s.length() > 0
							&& !TextUtils
									.isEmpty(valueFocusChangeListener.unmaskedText)) {
						listener.onCompletedFields();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// nothing
			}

			@Override
			public void afterTextChanged(Editable s) {
				// nothing
			}
		});
	}

	/**
	 * Called on each text change: onCompletedFields when both fields have content, onEmptyField
	 * otherwise.
	 */
	public interface MaskedFieldsListener {

		public void onCompletedFields();

		public void onEmptyField();
	}

	private class MaskOnFocusChangeListener implements View.OnFocusChangeListener {

		/**
		 * Real text of the field as of its last focus loss; it starts empty, so a field that was
		 * never left counts as empty.
		 */
		private String unmaskedText = "";

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			EditText text = (EditText) v;
			// Text is captured before masking; an empty field is left as it is.
			if (!hasFocus) {
				unmaskedText = text.getText().toString();
				if (!TextUtils.isEmpty(unmaskedText)) {
					text.setText("**********");
				}
			} else {
				// Restoring the stored text replaces the asterisks, so editing continues from the
				// real value.
				focusedView = text;
				text.setText(unmaskedText);
			}
		}
	};

	/**
	 * Returns {first, second}. The focused field's stored copy dates from its last focus loss, so
	 * its live text is read instead.
	 */
	public String[] getValues() {
		String typedValue = valueFocusChangeListener.unmaskedText;
		if(fieldValue == focusedView && fieldValue.hasFocus()){
			typedValue = fieldValue.getText().toString();
		}
		
		String reTypedValue = valueReTypeFocusChangeListener.unmaskedText;
		if(fieldValueReType == focusedView && fieldValueReType.hasFocus()){
			reTypedValue = fieldValueReType.getText().toString();
		}
		
		String[] values = {typedValue,reTypedValue};
			
		return values;
	}

}
