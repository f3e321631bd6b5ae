/*
 * Shows a payment-result dialog for a message passed in the launch intent and finishes when the
 * dialog is dismissed. getLaunchIntent builds that intent. onCreate either reuses a dialog the
 * fragment manager restored under the tag and reattaches the finish-on-dismiss listener, or shows
 * a new dialog. onNewIntent replaces any current dialog with one for the new message. Each newly
 * shown dialog also sends an analytics event; a restored dialog does not.
 */
package com.renmelia.driver.activities.job;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.analytics.MixPanelUtils;
import com.renmelia.driver.persistence.responses.HmsMessage;
import com.renmelia.driver.ui.dialogs.FastPayDialogFragment;
import com.renmelia.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class FastPayNotificationActivity extends BaseActivitySecure {

    /**
     * Extra key shared by getLaunchIntent, onCreate and onNewIntent.
     */
    private static String EXTRA_HMS_MESSAGE = "extra_hms_message";
    private FastPayDialogFragment fastPayDialogFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fastpay_notification);
        HmsMessage hmsMessage = getIntent().getParcelableExtra(EXTRA_HMS_MESSAGE);
        // After recreation the restored dialog is reused so no second copy is shown. Its listener
        // is set again so that dismissing it still finishes the activity.
        FastPayDialogFragment restored = (FastPayDialogFragment) getSupportFragmentManager()
                .findFragmentByTag("fastPayNotificationDialog");
        if (restored == null) {
            displayDialog(hmsMessage);
        } else {
            fastPayDialogFragment = restored;
            fastPayDialogFragment.setOnDimissListener(new FastPayDialogFragment.OnDimissListener() {
                @Override
                public void onDismiss() {
                    finish();
                }
            });
        }
    }

    /**
     * Displays a dialog with the message data, or finishes if there is no message.
     */
    private void displayDialog(HmsMessage hmsMessage) {
        // With no message, such as an intent without the extra, the activity finishes without
        // showing anything.
        if (hmsMessage == null) {
            finish();
        } else {
            if (fastPayDialogFragment != null) {
                // The previous dialog is dismissed before it is replaced. Allowing state loss
                // means this also works when onNewIntent runs after the state has been saved.
                fastPayDialogFragment.dismissAllowingStateLoss();
            }
            fastPayDialogFragment = FastPayDialogFragment.create(hmsMessage.getCustomerName(),
                    hmsMessage.getFastPayFare(), hmsMessage.isSuccess());
            fastPayDialogFragment.setOnDimissListener(new FastPayDialogFragment.OnDimissListener() {
                @Override
                public void onDismiss() {
                    finish();
                }
            });
            // Uses the same tag that onCreate looks up after recreation.
            fastPayDialogFragment.show(getSupportFragmentManager(), "fastPayNotificationDialog");
            sendMixpanelEvent(hmsMessage);
        }
    }

    private void sendMixpanelEvent(HmsMessage hmsMessage) {
        JSONObject prop = new JSONObject();
        try {
            prop.put("Job ID", hmsMessage.getOrderId());
            if (hmsMessage.isSuccess()) {
                // The fare is added only to success events.
                prop.put("Fare", hmsMessage.getFastPayFare());
            }
        } catch (JSONException e) {
            // If a put fails, the event is still sent with whatever properties were already added.
            Log.w(TAG, "Failed to send the fast pay mixpanel event", e);
        }
        MixPanelUtils.sendEvent(app, hmsMessage.isSuccess() ? "Successful FastPay displayed"
                : "Failed FastPay displayed", prop);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        HmsMessage hmsMessage = intent.getParcelableExtra(EXTRA_HMS_MESSAGE);
        displayDialog(hmsMessage);
        // setIntent runs after the display, so getIntent returns the latest message if the
        // activity is recreated later.
        setIntent(intent);
    }

    public static Intent getLaunchIntent(Context context, HmsMessage hmsMessage) {
        Intent intent = new Intent(context, FastPayNotificationActivity.class);
        // NEW_TASK lets callers that are not activities, such as a service handling a pushed
        // message, start this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_HMS_MESSAGE, hmsMessage);
        return intent;
    }

}
