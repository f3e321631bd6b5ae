/*
 * Queues a medium-priority POST to /payment/receipt for a payment id, carrying an email address, a
 * phone number and a city code. The four strings round-trip through getTaskParams and the static
 * create factory, which returns null instead of throwing when rebuilding fails. The task keeps
 * nothing from the reply and leaves cache and database alone.
 */
package com.renmelia.driver.services.nonblocking_tasks;

import android.os.Parcelable;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.services.HailoRequestBuilder;
import com.renmelia.utils.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SendJobReceiptTask extends NonBlockingTask {

    private final String paymentId;

    private final String email;

    private final String phone;

    private final String cityCode;

    /**
     * Keys shared by getTaskParams and create; both sides must use the same strings.
     */
    private static final String PAYMENT_ID_KEY = "payment_id_key";
    private static final String EMAIL_KEY = "email_key";
    private static final String PHONE_KEY = "phone_key";
    private static final String CITY_CODE = "city_code_key";

    private final static String TAG = SendJobReceiptTask.class.getSimpleName();

    public SendJobReceiptTask(HailoDriverApplication app, String paymentId, String email, String phone, String cityCode) {
        // PRIORITY_MEDIUM sits between LogoutTask's PRIORITY_HIGH and the report tasks'
        // PRIORITY_LOW.
        super(app, BroadcastActions.PAYMENT_RECEIPT, PRIORITY_MEDIUM);

        this.paymentId = paymentId;
        this.email = email;
        this.phone = phone;
        this.cityCode = cityCode;

        Log.i(TAG, toString());
    }

    @Override
    public String toString() {
        StringBuilder string = new StringBuilder("Task name " + SendJobReceiptTask.class.getSimpleName() + " ");
        string.append(super.toString()).append(" ");
        string.append("Payment id: ").append(paymentId).append(" ");
        string.append("Email: ").append(email).append(" ");
        string.append("Phone: ").append(phone);
        string.append("City Code: ").append(cityCode);
        return string.toString();
    }

    @Override
    public HttpURLConnection createHttpRequest() throws IOException {
        // Names on the wire differ from the map keys, for example "paymentid" here against
        // "payment_id_key" in the params; String.valueOf yields the text "null" for a null payment
        // id.
        return new HailoRequestBuilder(cityCode, getHttpTimeout())
                .addParam("phone", phone)
                .addParam("email", email)
                .addParam("paymentid", String.valueOf(paymentId))
                .buildPost(app, "/payment/receipt");
    }

    @Override
    public Parcelable parseResponse(JSONObject response) throws Exception {
        // Returns null for every reply.
        return null;
    }

    @Override
    public Map<String, String> getTaskParams() {
        Map<String, String> taskParams = new HashMap<String, String>();
        taskParams.put(PAYMENT_ID_KEY, paymentId);
        taskParams.put(EMAIL_KEY, email);
        taskParams.put(PHONE_KEY, phone);
        taskParams.put(CITY_CODE, cityCode);
        return taskParams;
    }

    public static NonBlockingTask create(HailoDriverApplication app, Map<String, String> taskParams) {
        SendJobReceiptTask task = null;
        // Any exception while reading the map, such as a null map, is logged and create returns
        // null.
        try {
            String paymentId = taskParams.get(PAYMENT_ID_KEY);
            String email = taskParams.get(EMAIL_KEY);
            String phone = taskParams.get(PHONE_KEY);
            String cityCode = taskParams.get(CITY_CODE);
            task = new SendJobReceiptTask(app, paymentId, email, phone, cityCode);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to create SendJobReceiptTask from params", ex);
        }

        return task;
    }

    /**
     * All four hooks are empty, so queuing, failure and success change no local state.
     */
    @Override
    public void modifyCacheBeforeQueuing() {
    }


    @Override
    public void updateDbAfterQueuing() {
    }

    @Override
    public void persistStateAfterFailedExecution(int errorId) {
    }

    @Override
    public void persistStateAfterSuccessfulExecution(Parcelable parsedResponse) {
    }

}
