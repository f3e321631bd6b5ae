/*
 * Turns a push-notification launch into one of three outcomes: it forwards a data URI to the
 * launcher, or it shows a dialog that has a second button opening a web page, or it shows a single
 * OK dialog. When the parameters bundle flags a campaign message, an open broadcast and an opened
 * event are sent first.
 */
package com.renmelia.driver.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.renmelia.driver.R;
import com.renmelia.driver.utils.DialogUtils;

/**
 * An activity that displays a dialog-like screen for push notifications.
 */
public class PushNotificationDialogActivity extends BaseActivitySecure {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent);

        // A missing parameters bundle skips the campaign handling, and the URI and dialog steps
        // below still run.
        Bundle b = getIntent().getBundleExtra("extra_parameters");
        if (b != null) {
	        boolean isAppboyMessage =
	        		b.getBoolean("extra_param_appboy_message", false);
	        
	        if (isAppboyMessage) {
	            // The action is built from the package name, so the broadcast only matches
	            // receivers that register with this app's prefix.
	            String action = getPackageName() + ".intent.APPBOY_NOTIFICATION_OPENED";
	        	sendBroadcast(new Intent(action));
	        	
	        	app.getAppboy().logPushNotificationOpened(b.getString("extra_param_appboy_campaign_id"));
	        }
        }
        
        // this is for push notifications opened by users
        Uri data = getIntent().getData();
        // A data URI takes priority over title, message and link: the launcher gets the URI, and
        // no dialog is built.
        if (data != null) {
            startActivity(new Intent(this, LauncherActivity.class).setData(data));
            finish();
            // exit and not show anything
            return;
        }

        // The presence of the link extra chooses the layout: with a link there are two buttons,
        // and without one only OK.
        final String url = getIntent().getStringExtra("link");
        if (url != null) {
            DialogUtils.showTwoButtonsDialog(getSupportFragmentManager(),
                    getIntent().getStringExtra("title"), getIntent().getStringExtra("message"),
                    getString(android.R.string.ok), getString(R.string.more),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Finishing before starting the web view is fine because the intent
                            // only needs the captured url and the application context.
                            finish();
                            startActivity(new Intent(getApplicationContext(), WebviewActivity.class)
                                    .putExtra("extra_key_url", url));
                        }
                    }, null, false, false);
        } else {
            DialogUtils.showOkDialog(getSupportFragmentManager(),
                    getIntent().getStringExtra("title"), getIntent().getStringExtra("message"),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    }, null, false);
        }
    }
}
