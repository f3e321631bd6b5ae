/*
 * Collects a new password twice and calls the listener's onDataFilled whenever both fields hold at
 * least five characters. On nextStep it checks that the two entries match and are long enough. If
 * they pass, it hands the password to the listener in a map under "password" and hides the soft
 * keyboard. The two EditText fields are found in onCreateView, and every other method reads them,
 * so onCreateView must run before the state, restore and nextStep calls.
 */
package com.renmelia.driver.fragments.configuration;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.renmelia.driver.R;
import com.renmelia.driver.utils.DialogUtils;

import java.util.HashMap;
import java.util.Map;

public class PasswordConfigFieldFragment extends BaseConfigFieldFragment {

    private EditText passwordEdit;
    private EditText confirmPasswordEdit;

    @Override
    public Bundle getFragmentState() {
        // Both raw texts are saved, including the confirmation, under keys that
        // restoreFragmentState reads back.
        Bundle bundle = new Bundle();
        bundle.putString("password_text", passwordEdit.getText()
                .toString());
        bundle.putString(
                "confirm_password_text",
                confirmPasswordEdit.getText().toString());

        return bundle;
    }

    @Override
    public void restoreFragmentState(Bundle state) {
        // setText also fires the watchers added in setListeners, so the listener may get
        // onDataFilled more than once during a restore.
        passwordEdit.setText(state.getString("password_text"));
        confirmPasswordEdit.setText(state
                .getString("confirm_password_text"));

        // Notify listener if restored data is filled
        if (listener != null) {
            // Only length counts here, so "abcde" with "abcdx" is reported as filled;
            // checkPassword checks whether they match.
            if (isDataFilled(passwordEdit.getText().toString(),
                    confirmPasswordEdit.getText().toString())) {
                listener.onDataFilled();
            }
        }
    }

    @Override
    public void nextStep() {
        // Because of short-circuit evaluation, checkPassword and its error dialogs run only when a
        // listener is set.
        if (listener != null && checkPassword()) {
            Map<String, String> data = new HashMap<String, String>();
            // Only the first field is sent, since checkPassword has just confirmed that both are
            // equal.
            data.put("password", passwordEdit.getText().toString());
            listener.onDataReady(data);

            // The keyboard is hidden only after a successful handoff; getView() must be non-null,
            // so the view has to exist.
            InputMethodManager imm = (InputMethodManager) app
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.config_field_password, container,
                false);

        passwordEdit = (EditText) view.findViewById(R.id.password);
        confirmPasswordEdit = (EditText) view
                .findViewById(R.id.confirm_password);

        // The watchers are added only after both fields are found, because each watcher reads the
        // other field.
        setListeners();

        return view;
    }

    /**
     * Checks whether both fields hold at least 5 characters.
     */
    private boolean isDataFilled(String password, String confirmPassword) {
        // The minimum of five matches the one in checkPassword; for example "1234" with "12345"
        // returns false.
        if (password != null && password.length() >= 5
                && confirmPassword != null && confirmPassword.length() >= 5) {
            return true;
        }
        else {
            return false;
        }
    }

    private void setListeners() {

        passwordEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                if (listener != null) {
                    // In onTextChanged, s already holds the new text, while the other field is
                    // read directly. Dropping below five characters sends no notification.
                    if (isDataFilled(s.toString(), confirmPasswordEdit
                            .getText().toString())) {
                        listener.onDataFilled();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        confirmPasswordEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                if (listener != null) {
                    if (isDataFilled(passwordEdit.getText().toString(),
                            s.toString())) {

                        listener.onDataFilled();
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Checks if new password and confirmation password match.
     * 
     * @return True if passwords match and are at least 5 characters long,
     *         otherwise false.
     */
    private boolean checkPassword() {
        // The mismatch check comes first, so "abc" against "abd" reports a mismatch and "abcd"
        // against "abcd" reports a short password; each call shows at most one dialog.
        boolean checked = true;

        String newPass = passwordEdit.getText().toString();
        String newConfPass = confirmPasswordEdit.getText().toString();
        if (!newPass.equals(newConfPass)) {
            DialogUtils.showOkDialog(app, getChildFragmentManager(),
                    R.string.error, R.string.passwords_dont_match, null, null,
                    true);
            checked = false;
        }
        else if (newPass.length() < 5) {
            DialogUtils.showOkDialog(app, getChildFragmentManager(),
                    R.string.error, R.string.short_password, null, null, true);
            checked = false;
        }

        return checked;
    }
}
