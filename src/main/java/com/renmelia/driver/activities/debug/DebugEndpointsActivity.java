/*
 * Edits the debug API and HMS endpoint overrides. The two fields start with the endpoints the
 * current city reports, and reset puts those values back into the fields only. Leaving the screen
 * by back or by the toolbar home button saves whatever the fields hold to prefs and finishes.
 */
package com.renmelia.driver.activities.debug;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivity;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.ui.ClearableEditText;

public class DebugEndpointsActivity extends BaseActivity {
    private ClearableEditText apiEndpointText;
    private ClearableEditText hmsEndpointText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_endpoints);

        setToolbarTitle("Debug Endpoints");

        apiEndpointText = (ClearableEditText) findViewById(R.id.endpoint_text);
        hmsEndpointText = (ClearableEditText) findViewById(R.id.hms_text);
        Button buttonReset = (Button) findViewById(R.id.reset_endpoints_button);

        apiEndpointText.setText(I18nManager.getCity().getApiEndpoint());
        hmsEndpointText.setText(I18nManager.getCity().getHmsEndpointUrl());


        buttonReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetEndPoints();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home is routed through onBackPressed so that both ways out save the endpoints.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super is not called here; updateEndpoints finishes the activity itself after saving.
        updateEndpoints();
    }

    public void resetEndPoints() {
        // Only the text fields change here; prefs keep their old values until the screen is left,
        // when the restored text is saved.
        apiEndpointText.setText(I18nManager.getCity().getApiEndpoint());
        hmsEndpointText.setText(I18nManager.getCity().getHmsEndpointUrl());
        Toast.makeText(this, "Endpoints reset", Toast.LENGTH_SHORT).show();
    }

    private void updateEndpoints() {
        // The raw field text is stored as it is, so an emptied field saves an empty string.
        prefs.setDebugApiEndpoint(apiEndpointText.getText().toString());
        prefs.setDebugHmsEndpoint(hmsEndpointText.getText().toString());
        Toast.makeText(this, "Endpoints updated", Toast.LENGTH_SHORT).show();
        finish();
    }
}
