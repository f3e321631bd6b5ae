/*
 * Walks the FastPay flow while the driver is on break. It covers the payment-link screen, picking
 * a country code, the server refusing a short number and accepting a full one, then the payment
 * notice that arrives by push. The OnShift helper starts the driver and clicks on home. Each
 * started screen is opened with standIn.openStarted and checked through its dialogs, and the code
 * selector's result is handed back by hand with receiveResult.
 */
package com.renmelia.driver.activities.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.driver.fragments.home.OnShift;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FastPayActivityTest {

    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Field initializers run in declaration order, so standIn is already set when OnShift is built
     * from it; moving this field above the rule would pass null.
     */
    private final OnShift driver = new OnShift(standIn);

    @Test
    public void paymentLinkSentOnBreakAndThePaymentShown() throws Exception {
        driver.start();
        // FastPay is there while the driver takes a break.
        driver.click(R.id.hailoJobsOffButton);
        View fastPay = driver.home.findViewById(R.id.fastpay_layout);
        assertEquals(View.VISIBLE, fastPay.getVisibility());
        fastPay.performClick();
        FastPayActivity link = (FastPayActivity) standIn.openStarted();
        TextView code = (TextView) link.findViewById(R.id.countryCode);
        assertEquals("+44", code.getText().toString());

        code.performClick();
        CountryCodeSelectorActivity codes = (CountryCodeSelectorActivity) standIn.openStarted();
        ListView list = (ListView) codes.findViewById(R.id.listView);
        // A header, the city's common countries, a header, the others.
        assertEquals(4, list.getAdapter().getCount());
        list.performItemClick(null, 3, 3);
        // The selector's result is handed to the link screen by hand, with the selector's own
        // Intent as the request.
        shadowOf(link).receiveResult(codes.getIntent(), shadowOf(codes).getResultCode(), shadowOf(codes).getResultIntent());
        assertEquals("+353", code.getText().toString());

        // A number too short for the server.
        TextView phone = (TextView) link.findViewById(R.id.phone_number);
        // The server refuses five digits, and the one-button dialog shows the cannot-send text.
        phone.setText("12345");
        link.findViewById(R.id.send_link).performClick();
        View refused = StandIn.dialog(link, "one_ok_dialog").getView();
        assertEquals(standIn.app.getString(R.string.we_couldnt_send_a_link_to_this_),
                ((TextView) refused.findViewById(R.id.tv_body)).getText().toString());
        refused.findViewById(R.id.button_one).performClick();

        // A nine-digit number is accepted, and the sent dialog shows the code and the number
        // joined by a space.
        phone.setText("871234567");
        link.findViewById(R.id.send_link).performClick();
        View sent = StandIn.dialog(link, "standard_two_buttons_dialog").getView();
        assertEquals(standIn.app.getString(R.string.sent_to_param, "+353 871234567"),
                ((TextView) sent.findViewById(R.id.tv_body)).getText().toString());
        // The server keeps the code and the number as separate fields of the first fastpay
        // request.
        JSONObject request = standIn.server.records("fastpay").get(0);
        assertEquals("+353", request.getString("countryCode"));
        assertEquals("871234567", request.getString("phone"));
        sent.findViewById(R.id.button_one).performClick();
        assertTrue(link.isFinishing());

        // The customer pays through the link.
        standIn.server.push(OnShift.DRIVER, new JSONObject().put("type", "fastpay-notification").put("cn", "Erin")
                .put("f", 18.5).put("s", true));
        FastPayNotificationActivity paid = (FastPayNotificationActivity) standIn.openStarted();
        View dialog = StandIn.dialog(paid, "fastPayNotificationDialog").getView();
        assertEquals(standIn.app.getString(R.string.customer_paid_param, "Erin"),
                ((TextView) dialog.findViewById(R.id.message_title)).getText().toString());
        assertEquals("£18.50", ((TextView) dialog.findViewById(R.id.message_subtitle1)).getText().toString());
        dialog.findViewById(R.id.ok).performClick();
        assertTrue(paid.isFinishing());
    }
}
