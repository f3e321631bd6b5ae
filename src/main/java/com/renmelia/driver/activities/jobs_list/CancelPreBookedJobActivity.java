/*
 * Shows the cancellation screen for a pre-booked job, with its fixed fare when it has one and a
 * link to the city's terms of use. Confirming opens the reason screen for a result. When that
 * screen returns RESULT_OK, this screen also returns RESULT_OK and finishes, so the outcome
 * reaches its own caller.
 */
package com.renmelia.driver.activities.jobs_list;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.activities.WebviewActivity;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.job.PreBookedJob;
import com.renmelia.driver.utils.TextUtils;

import java.util.Locale;

public class CancelPreBookedJobActivity extends BaseActivitySecure {

    private PreBookedJob preBookedJob;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cancel_prebook_layout);
        setToolbarTitle(R.string.cancel_job_text);

        // The job is required: the fixed-fare check below dereferences it directly, and the same
        // object is forwarded to the reason screen.
        preBookedJob = (PreBookedJob) getIntent().getParcelableExtra("extra_job_key");

        // The fare label is upper-cased using the default locale, and the amount is formatted
        // without decimals after the city's currency symbol.
        if (preBookedJob.hasFixedFare()) {
            findViewById(R.id.layout_fixed_fare).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.label_fixed_fare)).setText(getString(R.string.fixed_fare)
                .toUpperCase(Locale.getDefault()));
            ((TextView) findViewById(R.id.value_fixed_fare)).setText(getString(
                R.string.currency_money, I18nManager.getCity().getCurrencySymbol(), TextUtils
                    .formatAmountNoDecimals(preBookedJob.getFixedFareValue())));
        } else {
            findViewById(R.id.layout_fixed_fare).setVisibility(View.GONE);
        }

        findViewById(R.id.terms).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(CancelPreBookedJobActivity.this, WebviewActivity.class)
                    .putExtra("extra_key_url",
                        I18nManager.getCity().getTermsOfUse()));
            }
        });

        findViewById(R.id.cancel_prebook).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent =
                    new Intent(CancelPreBookedJobActivity.this, CancelJobReasonActivity.class)
                        .putExtra("extra_job_key", preBookedJob);
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other outcome, such as the reason screen finishing after a failed cancel, leaves
        // this screen open.
        if (requestCode == 1
                && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
