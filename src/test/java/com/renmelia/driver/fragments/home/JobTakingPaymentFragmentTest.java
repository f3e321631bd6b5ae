package com.renmelia.driver.fragments.home;

import static com.renmelia.driver.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.driver.ui.FareEditText;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JobTakingPaymentFragmentTest {

    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Built from standIn, so it relies on standIn being declared, and so initialised, above it.
     */
    private final OnShift driver = new OnShift(standIn);

    @Test
    public void fareTypedConfirmedAndSettledWithTheCustomersTip() throws Exception {
        driver.start();
        String order = driver.acceptedJob("auto_tip", "10");
        // The job's details from the server bring the customer's automatic tip, and the app acks it.
        StandIn.runUntil(() -> tipAcks() > 0);
        String jobId = standIn.server.jobId(order);
        passengerDroppedOff(order);
        // The customer raises the tip on the way.
        standIn.server.push(OnShift.DRIVER, new JSONObject().put("type", "changetip").put("orderId", order)
                .put("autoTip", 20));
        // Waits until the push has reached the cached current job before the fare screen is
        // opened.
        StandIn.runUntil(() -> driver.job().getAutoTip() == 20);

        driver.click(R.id.buttonNextState);
        StandIn.runUntil(() -> driver.top() instanceof JobTakingPaymentFragment);
        // The digits 1,2,5,0 build 12.50; the expected tip of 2.50 is 20 percent of that fare, and
        // the total of 15.00 is 12.50 plus 2.50.
        type(fare(0), "1250");
        assertEquals("2.50", fare(1).getText().toString());
        assertEquals("15.00", fare(2).getText().toString());
        driver.click(R.id.fare_fragment_button_charge_account);
        View confirm = StandIn.dialog(driver.top().getChildFragmentManager(), "confirm_fare_dialog").getView();
        assertEquals(standIn.app.getString(R.string.confirm_fare), text(confirm, R.id.textViewTitle));
        assertEquals("15.00", text(confirm, R.id.textViewTotalFare));
        confirm.findViewById(R.id.buttonPrimary).performClick();

        // The server records the settled job once its state reaches driver-clear, so the amounts
        // are read only after that.
        StandIn.runUntil(() -> "driver-clear".equals(standIn.server.jobState(order)));
        JSONObject settled = standIn.server.job(jobId);
        // The server keeps amounts in cents: 1250 is the 12.50 fare and 250 is the 2.50 tip.
        assertEquals(1250, settled.getInt("fare_cents"));
        assertEquals(250, settled.getInt("tip_cents"));
        assertEquals("account", settled.getString("payment_type"));
        assertTrue(settled.getBoolean("ended"));
        StandIn.runUntil(() -> driver.top() instanceof DriverStateNoJobFragment);
        assertNull(driver.job());
    }

    @Test
    public void fareOutOfBoundsIsHeldOrConfirmed() throws Exception {
        driver.start();
        String order = driver.acceptedJob("payment", "cash");
        passengerDroppedOff(order);
        driver.click(R.id.buttonNextState);
        StandIn.runUntil(() -> driver.top() instanceof JobTakingPaymentFragment);
        View pay = driver.view(R.id.fare_fragment_button_charge_account);

        // Nothing to charge, and no more than the meter's maximum.
        assertFalse(pay.isEnabled());
        // After five nines the amount is 999.99; a sixth would make 9999.99, which is above the
        // maximum, so it is held.
        type(fare(0), "999999");
        assertEquals("999.99", fare(0).getText().toString());

        // Below the minimum fare: the minimum is offered instead.
        type(fare(0), "200");
        pay.performClick();
        View minimum = StandIn.dialog(driver.top().getChildFragmentManager(), "confirm_fare_dialog").getView();
        assertEquals(standIn.app.getString(R.string.minimum_fare), text(minimum, R.id.textViewTitle));
        assertEquals("3.00", text(minimum, R.id.textViewTotalFare));
        minimum.findViewById(R.id.buttonSecondary).performClick();
        // The test waits for the old dialog to be gone so that the lookup for the next
        // confirm_fare_dialog cannot find this one.
        StandIn.runUntil(() -> driver.top().getChildFragmentManager().findFragmentByTag("confirm_fare_dialog") == null);

        // A large fare is taken only once the driver types it again.
        type(fare(0), "8500");
        pay.performClick();
        View large = StandIn.dialog(driver.top().getChildFragmentManager(), "confirm_fare_dialog").getView();
        assertEquals(standIn.app.getString(R.string.confirm_large_fare), text(large, R.id.textViewTitle));
        View take = large.findViewById(R.id.buttonPrimary);
        assertFalse(take.isEnabled());
        // The primary button stays disabled until the same amount, 85.00, is typed again into the
        // dialog's own field.
        type((FareEditText) large.findViewById(R.id.confirmFare), "8500");
        assertTrue(take.isEnabled());
        take.performClick();

        StandIn.runUntil(() -> "driver-clear".equals(standIn.server.jobState(order)));
        assertEquals(8500, standIn.server.job(order).getInt("fare_cents"));
        assertEquals("cash", standIn.server.job(order).getString("payment_type"));
    }

    @Test
    public void aFareTypedBeforeGoingBackIsKeptWhenADigitWouldPassTheMaximum() throws Exception {
        driver.start();
        String order = driver.acceptedJob("payment", "cash");
        passengerDroppedOff(order);
        driver.click(R.id.buttonNextState);
        StandIn.runUntil(() -> driver.top() instanceof JobTakingPaymentFragment);
        // 15000 is 150.00, which is kept when the driver goes back and returns to the fare screen.
        type(fare(0), "15000");
        driver.click(R.id.fare_fragment_button_back);
        StandIn.runUntil(() -> !(driver.top() instanceof JobTakingPaymentFragment));

        driver.click(R.id.buttonNextState);
        StandIn.runUntil(() -> driver.top() instanceof JobTakingPaymentFragment);
        assertEquals("150.00", fare(0).getText().toString());
        // 1500.00 is above the meter's maximum of 999.99, so the fare stays as it was.
        fare(0).append("0");
        assertEquals("150.00", fare(0).getText().toString());
    }

    /** Arrived, passenger on board, and off at the destination. */
    private void passengerDroppedOff(String order) {
        // Each click waits for the server's new state before the next one, because the button's
        // next step depends on the current state.
        driver.click(R.id.buttonNextState);
        StandIn.runUntil(() -> "driver-arrived".equals(standIn.server.jobState(order)));
        driver.click(R.id.buttonNextState);
        StandIn.runUntil(() -> "driver-pob".equals(standIn.server.jobState(order)));
        // The fix is at the London Eye, which is the destination of every job that OnShift
        // dispatches.
        driver.fix(OnShift.LONDON_EYE_LAT, OnShift.LONDON_EYE_LON);
    }

    /** The fare screen's rows: fare, tip, total. */
    private FareEditText fare(int row) {
        // Rows are found by position in the container: 0 is the fare, 1 the tip, 2 the total.
        return (FareEditText) ((ViewGroup) driver.view(R.id.fare_fragment_fares_container)).getChildAt(row)
                .findViewById(R.id.fare_item_edit_box);
    }

    /** Clears the amount and types the digits one by one, as on the keypad. */
    private static void type(FareEditText amount, String digits) {
        // Resetting to zero first keeps digits from being added to an amount left on the same
        // field, as happens when test two types several times.
        amount.setValue(0);
        for (char digit : digits.toCharArray()) {
            amount.append(String.valueOf(digit));
        }
    }

    private int tipAcks() {
        int acks = 0;
        for (JSONObject event : standIn.server.records("event")) {
            acks += "driverReceivedAutoTip".equals(event.optString("eventType")) ? 1 : 0;
        }
        return acks;
    }
}
