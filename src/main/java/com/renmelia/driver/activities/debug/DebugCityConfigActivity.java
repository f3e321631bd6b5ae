/*
 * Replaces the current city configuration with pasted text: pressing set hands the raw text and
 * the application to the city object's createFromCache, then closes the screen.
 */
package com.renmelia.driver.activities.debug;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivity;
import com.renmelia.driver.i18n.I18nManager;

public class DebugCityConfigActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_city_config);

        findViewById(R.id.debug_city_config_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String config = ((EditText)findViewById(R.id.debug_city_config_text)).getText().toString();
                // Any text is passed on without checks, including an empty string; createFromCache
                // decides how it is handled.
                I18nManager.getCity().createFromCache(config, app);
                finish();
            }
        });
    }
}
