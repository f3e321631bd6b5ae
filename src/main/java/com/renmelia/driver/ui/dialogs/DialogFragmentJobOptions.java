/*
 * Presents the driver's options for the current job: calling the passenger, cancelling, and for
 * some jobs the flight number. Cancelling opens a four-button dialog whose choices either place a
 * call or lead to a two-button confirmation. A confirmed cancellation sends an analytics event,
 * schedules a background task with the reason code and location, notifies the listener and
 * dismisses. The job is re-read from getCurrentJob at each step instead of being cached, and the
 * dialog closes itself whenever no job is left.
 */
package com.renmelia.driver.ui.dialogs;

import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.WebviewActivity;
import com.renmelia.driver.analytics.MixPanelUtils;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.job.HailoJob;
import com.renmelia.driver.services.TransactionManagerService;
import com.renmelia.driver.services.nonblocking_tasks.JobScrubTaskNonBlockingTask;
import com.renmelia.driver.utils.ClipBoardManagerCompat;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.driver.utils.PhoneUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogFragmentJobOptions extends HailoDialogFragment {

	/**
	 * Must be set before a cancellation is confirmed, otherwise sendJobCancellation just closes
	 * without sending anything.
	 */
	private DialogFragmentJobOptionsListener listener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // setStyle only has to run before the dialog is created, so calling it ahead of
        // super.onCreate works too.
        int style = STYLE_NO_TITLE, theme = android.R.style.Theme_Black_NoTitleBar;
        setStyle(style, theme);

		super.onCreate(savedInstanceState);
	}
	
	public void setListener(DialogFragmentJobOptionsListener listener) {
		this.listener = listener;
	}
	
	@Override
	public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View layout = inflater.inflate(R.layout.fragment_dlg_job_options, container, false);
		getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		
		layout.findViewById(R.id.buttonCallPassenger).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The job is fetched at tap time, so the call targets whatever job is current
				// then.
				PhoneUtils.callPhoneAndSendEvents(getActivity(), getChildFragmentManager(), getCurrentJob());
			}
		});
		
		layout.findViewById(R.id.buttonCancelJob).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onCancelJobClicked();
			}
		});
        
		// Dismiss if user presses outside dismiss area.
		layout.findViewById(com.renmelia.R.id.root_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
		
		
		final HailoJob job = getCurrentJob();
		// The flight section appears only when the job asks for flight UI and is accepted or
		// waiting for the passenger; otherwise those views keep the layout's visibility.
		if (job != null && job.isShowFlightNoUI() && (job.isAccepted() || job.isWaitingForPassenger())) {
			final ImageView imageFlight = (ImageView) layout.findViewById(R.id.imageviewFlight);
			final TextView textFlight = (TextView) layout.findViewById(R.id.textviewFlight);
			final TextView linkFlight = (TextView) layout.findViewById(R.id.linkFlight);
			final View dividerFlight = layout.findViewById(R.id.dividerFlight);
			
			// With a flight number, it is shown as an underlined link; without one, a tinted
			// placeholder text and icon take its place.
			if (job.hasFlightNo()) {
				imageFlight.setVisibility(View.VISIBLE);
				textFlight.setVisibility(View.VISIBLE);
				dividerFlight.setVisibility(View.VISIBLE);
				
				final String flightNo = job.getFlightNo();
				final SpannableString str = new SpannableString(flightNo);
				// Underlining the whole string, from 0 to its length, makes the number look
				// tappable.
				str.setSpan(new UnderlineSpan(), 0, str.length(), 0);
				linkFlight.setText(str);
				linkFlight.setVisibility(View.VISIBLE);
				linkFlight.setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {
						// See if we can open the flight info in a web view.
						if (job.hasFlightNoUrl()) {
							startActivity(new Intent(getActivity(), WebviewActivity.class)
									.putExtra("extra_key_url", job.getFlightNoUrl()).putExtra(
											"extra_key_activity_title", R.string.flight_details).putExtra(
											"extra_key_activity_load_once", true).putExtra("extra_key_activity_closable", false));
						} else {
							// If not, copy flight info to the clip board.
							if (ClipBoardManagerCompat.copyText(getActivity(), flightNo)) {
								Toast.makeText(getActivity(), R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
			} else {
				imageFlight.setColorFilter(getResources().getColor(R.color.text_flight));
				imageFlight.setVisibility(View.VISIBLE);
				textFlight.setTextColor(getResources().getColor(R.color.text_flight));
				textFlight.setText(R.string.flight_no_appears_if_available);
				textFlight.setVisibility(View.VISIBLE);
				dividerFlight.setVisibility(View.VISIBLE);
			}
		}
		
		return layout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		final HailoJob job = getCurrentJob();
		// If the job ended before the activity was ready, the dialog closes at once; the slide-up
		// window animation is set only when a job is present.
		if (job == null) {
			dismissAllowingStateLoss();
		} else {
			getDialog().getWindow().getAttributes().windowAnimations = R.style.Animations_Window_BottomToTop;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		final HailoJob job = getCurrentJob();
		// Re-checking on resume closes the dialog if the job ended while it was in the background.
		if (job == null) {
			dismissAllowingStateLoss();
		}
	}
	
	/**
	 * Does nothing without a job. The cancel dialog's message joins two strings with a newline,
	 * and three color resources are passed as given; its non-null listeners, in order, call the
	 * customer, confirm a customer-requested cancellation and confirm a cancellation chosen by the
	 * driver.
	 */
	protected void onCancelJobClicked() {
		final HailoJob job = getCurrentJob();
		if (job != null) {
			final Resources res = getResources();
			DialogUtils.showFourButtonsDialog(
					getChildFragmentManager(),
                    getString(R.string.cancel_job_text),
                    getString(R.string.please_call_customer_before_cancel) + "\n" + getString(R.string.all_cancellations_are_monitored), 
                    getString(R.string.call_customer),
                    getString(R.string.customer_requested), 
                    getString(R.string.i_want_to_cancel), 
                    getString(R.string.dismiss), 
                    res.getColor(2131558413),
                    res.getColor(2131558502),
                    res.getColor(2131558551),
                    null, 
                    new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(android.view.View v) {
                        	PhoneUtils.callPhoneAndSendEvents(getActivity(), getChildFragmentManager(), getCurrentJob());
                        }
                    }, 
                    new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(android.view.View v) {
                        	// Only the positive button of this confirmation sends the
                        	// cancellation; the negative button has no listener and just closes.
                        	DialogUtils.showTwoButtonsDialog(
        	                        getActivity(),
        	                        getChildFragmentManager(),
        	                        R.string.customer_requested_to_cancel_job,
        	                        R.string.only_cancel_when_customer_requested_no_hailo,
        	                        R.string.cancel_job_text, R.string.no,
        	                        new android.view.View.OnClickListener() {
        	                            @Override
        	                            public void onClick(android.view.View v) {
        	                            	// customer requested cancellation
        	                            	sendJobCancellation(5007);
        	                            }
        	                        }, null, true, false);
                        }
                    },
                    new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(android.view.View v) {
                        	DialogUtils.showTwoButtonsDialog(
        	                        getActivity(),
        	                        getChildFragmentManager(),
        	                        R.string.are_you_sure_you_want_to_cancel,
        	                        R.string.the_customer_may_not_get_another_hailo_stranded,
        	                        R.string.yes, R.string.no,
        	                        new android.view.View.OnClickListener() {
        	                            @Override
        	                            public void onClick(android.view.View v) {
        	                            	// driver confirmed cancellation
        	                            	sendJobCancellation(5003);
        	                            }
        	                        }, null, true, false);
                        }
                    }, null, null, true);
		}
	}
	
	/**
	 * Runs its steps in order: analytics event with the job state, decline count increment,
	 * background task, listener notification, dismissal. With no job or no listener, the dialog
	 * only closes.
	 */
	protected void sendJobCancellation(final int reason) {
		final HailoJob job = getCurrentJob();
		if (job == null || listener == null) {
			dismissAllowingStateLoss();
			return;
		}
		
		final JSONObject props = new JSONObject();
		// A JSONException here only drops the State property; the event is still sent.
		try {
			props.put("State", job.getMixpanelState());
		} catch (final JSONException e) {
		}
		MixPanelUtils.sendEvent(app, "Cancel Job", props);
		
		MixPanelUtils.incrementNumberOfDeclines(app);
	
		// With no known location, latitude, longitude and accuracy are all passed as null instead
		// of strings.
		final Location currentLocation = app.getHailoLocationClient().getLastLocation();
		// The reason code from the chosen confirmation is passed through unchanged, together with
		// the short city name.
		TransactionManagerService.scheduleNonBlockingTask(new JobScrubTaskNonBlockingTask(
				app,
				driver.getDriverId(),
				driver.getCurrentJob().getJobId(),
				reason, 
				"",
				currentLocation == null ? null : String.valueOf(currentLocation.getLatitude()),
				currentLocation == null ? null : String.valueOf(currentLocation.getLongitude()),
				currentLocation == null ? null : String.valueOf(currentLocation.getAccuracy()), 
						I18nManager.getCity().getCityNameShort()),
		app);
		
		listener.jobCancelled();
		
		dismissAllowingStateLoss();
	}
	
	/**
	 * Notified once a cancellation has been sent, just before the dialog dismisses.
	 */
	public static interface DialogFragmentJobOptionsListener {
		void jobCancelled();
	}
}
