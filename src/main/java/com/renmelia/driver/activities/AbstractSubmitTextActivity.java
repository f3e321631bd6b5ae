/*
 * Provides a shared screen for entering free text and sending it from a toolbar button. onCreate
 * inflates the layout, labels the button, and keeps the button disabled until the text field holds
 * at least one character. Subclasses supply submitClicked, which the button calls, and can read
 * userTextField or show messages in submitTextWarning.
 */
package com.renmelia.driver.activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renmelia.driver.R;

public abstract class AbstractSubmitTextActivity extends BaseActivitySecure {
    protected EditText userTextField;

    protected TextView submitTextWarning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_text);

        setToolbarButtonText(R.string.submit);
        // Starts disabled because the field is empty on creation; the watcher below turns it on
        // once text appears.
        setToolbarButtonEnabled(false);
        setToolbarButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitClicked();
            }
        });

        userTextField = (EditText) findViewById(R.id.edit_text);
        userTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-evaluated on every edit, so deleting the last character disables the button
                // again.
                setToolbarButtonEnabled(!TextUtils.isEmpty(s));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });
        submitTextWarning = (TextView) findViewById(R.id.warning);
    }

    protected abstract void submitClicked();
}
