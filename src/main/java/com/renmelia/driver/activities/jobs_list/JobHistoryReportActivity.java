/*
 * Lets a driver write a problem report about one past job and send it as feedback. onCreate reads
 * the job from the intent, fills the header views and shows the toolbar button only while the
 * report box holds text. Tapping the button shows a working dialog and builds the feedback text
 * off the main thread from job fields, the typed report and recent logs. It then starts
 * SendFeedbackTask. Its outcome comes back as a FEEDBACK local broadcast, which feedbackReceiver
 * turns into a success or error dialog; the receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.renmelia.driver.activities.jobs_list;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.analytics.MixPanelUtils;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.job.HistoricJob;
import com.renmelia.driver.services.blocking_tasks.SendFeedbackTask;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.driver.utils.TextUtils;
import com.renmelia.utils.Log;

public class JobHistoryReportActivity extends BaseActivitySecure 
{
    private HistoricJob job;
    private EditText reportEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_report);
        // Registered before the job check, so the unregister in onDestroy has a matching
        // registration even when the activity finishes at once for a missing job.
        localBroadcastManager.registerReceiver(feedbackReceiver, new IntentFilter(BroadcastActions.FEEDBACK));
        
        // The caller must put a HistoricJob under this key; without one the activity closes
        // without showing anything.
        job = getIntent().getParcelableExtra("extra_job_key");
        if(job == null)
        {
            finish();
        }
        else
        {
        	setToolbarTitle(R.string.job_details);
    		setToolbarButtonText(R.string.report);
    		// The button stays hidden until the report box has text; the watcher below toggles it.
    		setToolbarButtonVisible(false);
        	
        	((TextView)findViewById(R.id.jobNumber)).setText(job.getId());
        	((TextView)findViewById(R.id.fareAmount)).setText(app.getResources().getString(R.string.currency_money, I18nManager.getCity().getCurrencySymbol(), TextUtils.formatAmount(job.getMoney())));
        	
        	findViewById(R.id.fixedFareMessage).setVisibility(job.isFixedFare() ? View.VISIBLE : View.GONE);
        	reportEditText = (EditText) findViewById(R.id.reportEditText);
        	reportEditText.addTextChangedListener(new TextWatcher() 
        	{
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) 
					{
						// Any non-empty text shows the button, even a single space; deleting every
						// character hides it again.
						setToolbarButtonVisible(s.toString().length() > 0);
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after){}
					@Override
					public void afterTextChanged(Editable s){}
			});
        	
        	setToolbarButtonClickListener(new View.OnClickListener() 
        	{	
				@Override
				public void onClick(View v) 
				{
					DialogUtils.showWorkingDialog(JobHistoryReportActivity.this, R.string.please_wait);
                    MixPanelUtils.sendEvent(app, "Report Job Issue", null);
					// Read on the main thread before the task starts, because doInBackground must
					// not touch views.
					final String reportText = reportEditText.getText().toString();
					new AsyncTask<Void, Void, String>()
					{
						@Override
						protected String doInBackground(Void... params)
						{
						    final StringBuilder sb = new StringBuilder();
	                        // The typed report is appended on the same line as the cancellation
	                        // charge, after a single space, and is followed by three blank-line
	                        // breaks before the logs.
	                        sb.append("Hailo Job Id: #").append(job.getId()).append("\n")
	                          .append("Total Fare: ").append(I18nManager.getCity().getCurrencySymbol()).append(job.getMoney()).append("\n")
	                          .append("Cancellation Charge: ").append(job.getCharge()).append(" ").append(reportText)
	                          .append("\n\n\n");
	                        // Recent logs are appended with 1024 × 250 = 256000 passed as the size
	                        // limit.
	                        sb.append(Log.getLogs(1024 * 250));
	                        return sb.toString();
						}
						
						@Override
						protected void onPostExecute(String feedback)
						{
						    // onPostExecute runs on the main thread; SendFeedbackTask reports back
						    // through the FEEDBACK broadcast that feedbackReceiver handles.
						    new SendFeedbackTask(app, BroadcastActions.FEEDBACK, feedback).execute();
						}
					}.execute();

				}});
        }
    }
    
    private BroadcastReceiver feedbackReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
		{
        	if (BroadcastActions.FEEDBACK.equals(intent.getAction())) 
			{
				// A missing extra reads as -1 and is treated as a failure; only 0 counts as
				// success.
				final int errorCode = intent.getIntExtra("broadcast_error_key", -1);
				// The working dialog shown on the button tap is removed before either result
				// dialog appears.
				DialogUtils.removeWorkingDialog(JobHistoryReportActivity.this);
				if(errorCode == 0)
                {
				    // On success, pressing OK closes the screen; the error dialog below has no
				    // listener, so the screen stays open with the typed report kept for another
				    // try.
				    DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.success,  R.string.report_sent_successfully, new View.OnClickListener() 
				    {
                    	@Override
                    	public void onClick(View arg0) 
                    	{
                    		JobHistoryReportActivity.this.finish();	
                    	}}, null, false);
                }
				else
				{
					DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.error,
				            ErrorCodes.getErrorDescriptionResource(errorCode), null, null,
				            true);
				}
			}
		}
    };
    
    @Override
    protected void onDestroy()
    {
        localBroadcastManager.unregisterReceiver(feedbackReceiver);
        
        super.onDestroy();
    }
}
