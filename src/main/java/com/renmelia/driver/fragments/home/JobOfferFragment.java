/*
 * Shows one incoming job offer from an HmsMessage passed in the fragment arguments. It fills the
 * pickup, destination, distance, fare and banner views, and starts and binds JobOfferService while
 * the offer is on screen. A one-second Handler tick counts down the offer's remaining seconds, and
 * the accept and reject buttons, the accept callback and timer expiry all end it. Every ending
 * stops the timer and the service. Most endings also clear the offering order id in preferences
 * and report back through JobOfferFragmentListener, so the host decides what screen and HUD
 * message come next.
 */
package com.renmelia.driver.fragments.home;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.analytics.MixPanelUtils;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.persistence.ExperimentPreferences;
import com.renmelia.driver.persistence.responses.HmsMessage;
import com.renmelia.driver.services.JobOfferService;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.driver.utils.JobUtils;
import com.renmelia.driver.utils.LocationUtils;
import com.renmelia.driver.utils.MyTaxiUtils;
import com.renmelia.driver.utils.SystemEventUtils;
import com.renmelia.driver.utils.ViewUtils;
import com.renmelia.utils.Log;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays job offer screen
 */
public class JobOfferFragment extends BaseFragmentSecure implements FragmentSizeInterface {

    /**
     * Used only as the fallback value when restoring jobValidSeconds from a saved Bundle; a fresh
     * offer takes its countdown from the HmsMessage instead.
     */
    private static final int DEFAULT_JOB_EXPIRATION_MILLIS = (int) TimeUnit.SECONDS.toMillis(20);

    /**
     * Receives the result of jobOffer.accept, which the accept button starts after the working
     * dialog is shown, so both paths here first remove that dialog.
     */
    private HmsMessage.JobAcceptedCallback jobAcceptedCallback = new HmsMessage.JobAcceptedCallback() {

        @Override
        public void jobAccepted() {
            // Dismisses the "accepting" dialog shown by the accept button before leaving the offer
            // screen.
            DialogUtils.removeWorkingDialog(getActivity());

            // Finished with job offers
            JobUtils.onHailoJobsOff(app, "driver_on_job");

            // RESULT_OK is passed as the HUD code, the same value used for a plain reject.
            clearAndStartHomeActivity(Activity.RESULT_OK);
        }

        @Override
        public void jobNotAccepted(int errorCode) {
            // getActivity() may be null or its fragment manager unusable in the background. No
            // dialog is shown then; the offer is dismissed and job offers are switched back on.
            try {
                DialogUtils.removeWorkingDialog(getActivity());
                // Only after the driver presses OK is the offer cleared, the fragment dismissed
                // and job offers switched back on, so nothing moves on while the error is on
                // screen.
                DialogUtils.showOkDialog(app, getActivity().getSupportFragmentManager(),
                        ErrorCodes.getErrorHeaderResource(errorCode, R.string.sorry),
                        ErrorCodes.getErrorDescriptionResource(errorCode),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                clearAndFinish();
                                if (listener != null) {
                                    listener.dismissFragment(jobOffer);
                                }

                                JobUtils.onHailoJobsOn(app);
                            }
                        }, null, false);
            } catch (Exception e) {
                // The catch path repeats the OK button's steps so the offer ends the same way with
                // or without a visible dialog.
                Log.w(TAG, "Failed to show the dialog. We are probably in the background");
                clearAndFinish();
                if (listener != null) {
                    listener.dismissFragment(jobOffer);
                }
                JobUtils.onHailoJobsOn(app);
            }
        }
    };

    /**
     * Host callback; every use is null-checked, so the fragment works without one but then never
     * tells anyone it has finished.
     */
    private JobOfferFragmentListener listener;

    private HmsMessage jobOffer;

    private PowerManager.WakeLock wakeLock;

    /**
     * Seconds left before the offer lapses; TimerHandler takes one off per tick and ends the offer
     * at zero.
     */
    private int jobValidSeconds;

    /**
     * Seconds the offer has been on screen; the expiry path only counts the offer as ignored when
     * this exceeds 10.
     */
    private int jobOfferVisibileSec;
   
    /**
     * Set when the accept button is pressed and saved across recreation, so onStart does not
     * restart the countdown for an offer already being accepted.
     */
    private boolean offerAccepted;

    /**
     * Posts and handles message 1, which is the only message this fragment uses for its one-second
     * tick.
     */
    private Handler timerHandler = new TimerHandler();

    private JobOfferService offerService;

    /**
     * Result of bindService; stopJobOfferService uses it so unbind and stop run at most once.
     */
    private boolean serviceBound;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.job_offer_fragment, container, false);

        Log.i(TAG, "onCreateView");

        // The offer arrives as a Parcelable under "extra_job_offer_visible_sec_key"'s sibling key
        // "extra_job_offer"; the later code dereferences it without a null check.
        jobOffer = (HmsMessage)getArguments().getParcelable("extra_key_job_offer");

        // When myTaxi is installed we should send notify it whenever a Hailo job is offered
        if (jobOffer != null && MyTaxiUtils.isMyTaxiInstalled(app)) {
            MyTaxiUtils.sendSyncForJobOffer(app);
        }

        // After recreation the countdown, visible time and accepted flag are taken from the Bundle
        // written by onSaveInstanceState, so the timer resumes instead of restarting.
        if (savedInstanceState != null) {
            jobValidSeconds = savedInstanceState.getInt(
                    "extra_job_valid_seconds_key", DEFAULT_JOB_EXPIRATION_MILLIS);
            jobOfferVisibileSec = savedInstanceState.getInt(
                    "extra_job_offer_visible_sec_key", 15);
            offerAccepted = savedInstanceState.getBoolean("extra_job_offer_accepted_key", false);
        } else {
            // A fresh offer starts with the expiry the message reports and zero visible seconds.
            jobValidSeconds = jobOffer.expirationInSeconds(app);
            jobOfferVisibileSec = 0;
        }

        updateUi(layout);

        setListeners(layout);

        // Keep the screen on
        wakeLock = ((PowerManager)app.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");

        // The same Intent both starts and binds the service; stopJobOfferService builds a matching
        // one to stop it.
        Intent serviceIntent = new Intent(app, JobOfferService.class);

        // Started as well as bound, so the service keeps running after unbind until
        // stopJobOfferService stops it.
        app.startService(serviceIntent);
        // The connection may arrive later than this call, so offerService stays null until
        // onServiceConnected runs.
        serviceBound = app.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // dim the system bars
        layout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        return layout;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so stopJobOfferService does not call stopPlaying on a service that has gone
            // away.
            offerService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Casts the binder to the service's local binder, which works only because the service
            // runs in this process.
            offerService = ((JobOfferService.JobOfferBinder)service).getService();
        }
    };

    /**
     * Fills every view from jobOffer; it needs jobOffer set and the layout inflated, so
     * onCreateView calls it before the listeners are attached.
     */
    private void updateUi(View layout) {
        ExperimentPreferences xPrefs = app.getExperimentPreferences();

        // Set pickup
        List<String> pickupAddresses = jobOffer.getPickupAddressStrings();
        final TextView addressLine1 = ((TextView)layout.findViewById(R.id.job_offer_pickup_line_1));
        final TextView addressLine2 = ((TextView)layout.findViewById(R.id.job_offer_pickup_line_2));
        addressLine1.setText(pickupAddresses.size() > 0 ? pickupAddresses.get(0) : "");
        addressLine1.setVisibility(pickupAddresses.size() > 0 ? View.VISIBLE : View.GONE);
        addressLine2.setText(pickupAddresses.size() > 1 ? pickupAddresses.get(1) : "");
        addressLine2.setVisibility(pickupAddresses.size() > 1 ? View.VISIBLE : View.GONE);

        // Set destination
        boolean showDestination = false;
        List<String> destinationAddresses = jobOffer.getDestinationAddressStrings();
        // The destination block shows only when the offer has at least one destination string and
        // the current city allows it; otherwise its icon, label and dividers are hidden.
        if (destinationAddresses.size() > 0 && I18nManager.getCity().isShowDestinationOnOffer()) {
            showDestination = true;
        }

        if (showDestination) {
            layout.findViewById(R.id.job_icon_2).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.dropoff_label).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.job_divider_2).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.job_divider_3).setVisibility(View.VISIBLE);
            TextView destLine1 = (TextView)layout.findViewById(R.id.job_offer_dest_line_1);
            TextView destLine2 = (TextView)layout.findViewById(R.id.job_offer_dest_line_2);
            destLine1.setVisibility(View.VISIBLE);
            destLine1.setText(destinationAddresses.get(0));

            boolean showLine2 = showDestination && destinationAddresses.size() > 1;
            destLine2.setVisibility(showLine2 ? View.VISIBLE : View.GONE);
            destLine2.setText(showLine2 ? destinationAddresses.get(1) : "");
        } else {
            layout.findViewById(R.id.job_icon_2).setVisibility(View.GONE);
            layout.findViewById(R.id.dropoff_label).setVisibility(View.GONE);
            layout.findViewById(R.id.job_divider_2).setVisibility(View.GONE);
            layout.findViewById(R.id.job_divider_3).setVisibility(View.GONE);
        }

        // Set distance
        ((TextView)layout.findViewById(R.id.job_offer_distance)).setText(getString(
                LocationUtils.getDistanceUnitResourceId(), LocationUtils.DISTANCE_FORMAT
                        .format(jobOffer.getDistance())));

        // Set number of passengers, if available
        if (jobOffer.hasPassengersCount()) {
            // The passenger count view is only ever made visible here, so without a count it keeps
            // whatever visibility the layout gives it.
            TextView numberOfPaxView = ((TextView)layout.findViewById(R.id.job_offer_nop));
            numberOfPaxView.setText(String.valueOf(jobOffer.getPassengersCount()));
            numberOfPaxView.setVisibility(View.VISIBLE);
        }

        // Render banner text as needed.
        final View bannerLayout = layout.findViewById(R.id.offer_header);
        final ImageView bannerImage = (ImageView)layout.findViewById(R.id.offer_fixed_fare_icon);
        final TextView bannerLeftText = (TextView)layout.findViewById(R.id.offer_prebooked_text);
        final TextView bannerRightText = (TextView)layout.findViewById(R.id.offer_fixed_price_text);
        final TextView bannerCenteredText = (TextView)layout.findViewById(R.id.offer_normal_job_text);
        final View bannerPointer = layout.findViewById(R.id.banner_pointer);
        // The pointer's background must be a LayerDrawable whose first layer is a RotateDrawable,
        // as setBannerBackgroundColor casts it that way.
        final LayerDrawable bannerPointerBackground = (LayerDrawable)bannerPointer.getBackground();

        final Resources res = getResources();

        // The banner branches are checked in order and only the first match applies: prebook time,
        // then a display or experiment message, then airport with fare, then fare, then business,
        // else no banner.
        if (!TextUtils.isEmpty(jobOffer.getTime())) {
            // Prebook banner
            bannerImage.setVisibility(View.GONE);

            // A prebook with a fare shows the time on the left and the fare on the right; without
            // a fare the left says prebook and the right shows the time.
            final boolean hasFare = jobOffer.getFare() > 0;

            bannerLeftText.setText(hasFare ? getString(R.string.prebook_time, jobOffer.getTime())
                    .toUpperCase(Locale.getDefault()) : getString(R.string.prebook).toUpperCase(
                    Locale.getDefault()));
            bannerLeftText.setTextColor(res.getColor(R.color.background_color_white));
            bannerRightText.setText(hasFare ? getFormattedFare() : jobOffer.getTime() != null ? jobOffer
                    .getTime().toUpperCase(Locale.getDefault()) : "");
            bannerRightText.setTextColor(res.getColor(R.color.background_color_super_light_blue));
            bannerCenteredText.setVisibility(View.GONE);
            setBannerBackgroundColor(bannerPointerBackground,
                    res.getColor(R.color.background_color_super_dark_blue));
            bannerLayout.setBackgroundColor(res.getColor(R.color.background_color_super_dark_blue));
        } else if ((jobOffer.getDisplayMessage() != null && jobOffer.getDisplayMessage().length() > 0)
                || xPrefs.getJobOfferBannerText().length() > 0) {

            // Look for the experiment text, and if absent, then get the display
            // message. Render as a full-width banner text, centered.

            final String banner;
            {
                // The experiment banner text wins over the offer's own display message; the
                // message is used only when the experiment text is empty.
                String b = xPrefs.getJobOfferBannerText();

                if (b.length() == 0) {
                    b = jobOffer.getDisplayMessage();
                }

                banner = b;
            }

            final int textColor;
            {
                // Experiment colours replace the defaults unless they equal
                // ExperimentPreferences.UNDEFINED_COLOR.
                int t = xPrefs.getJobOfferBannerTextColor();

                if (t != ExperimentPreferences.UNDEFINED_COLOR) {
                    textColor = t;
                } else {
                    textColor = res.getColor(R.color.background_color_white);
                }
            }

            final int backgroundColor;
            {
                int b = xPrefs.getJobOfferBannerTextBackgroundColor();

                if (b != ExperimentPreferences.UNDEFINED_COLOR) {
                    backgroundColor = b;
                } else {
                    backgroundColor = res.getColor(R.color.background_color_super_dark_blue);
                }
            }

            bannerImage.setVisibility(View.GONE);
            bannerLeftText.setVisibility(View.GONE);
            bannerRightText.setVisibility(View.GONE);
            bannerCenteredText.setText(banner);
            bannerCenteredText.setTextColor(textColor);
            setBannerBackgroundColor(bannerPointerBackground, backgroundColor);
            bannerLayout.setBackgroundColor(backgroundColor);
        } else if (jobOffer.isAirportRide() && jobOffer.getFare() > 0) {
            // Fixed fare prioritized over normal display.
            // Priority Airport job banner
            bannerImage.setImageResource(R.drawable.ic_airport_small);
            // An airport ride with a fare keeps the icon and uses the dark blue style, checked
            // before the green fixed-fare style below.
            bannerLeftText.setText(getString(R.string.fixed_fare).toUpperCase(Locale.getDefault()));
            bannerLeftText.setTextColor(res.getColor(R.color.background_color_white));
            bannerRightText.setText(getFormattedFare());
            bannerRightText.setTextColor(res.getColor(R.color.background_color_super_light_blue));
            bannerCenteredText.setVisibility(View.GONE);
            setBannerBackgroundColor(bannerPointerBackground,
                    res.getColor(R.color.background_color_super_dark_blue));
            bannerLayout.setBackgroundColor(res.getColor(R.color.background_color_super_dark_blue));
        } else if (jobOffer.getFare() > 0) {
            // Fixed-price job banner
            bannerImage.setVisibility(View.GONE);
            // A non-airport fare above zero gets the light green style with the left label and the
            // fare on the right.
            bannerLeftText.setText(getActivity().getString(R.string.fixed_fare).toUpperCase(
                    Locale.getDefault()));
            bannerLeftText.setTextColor(res.getColor(R.color.background_color_super_dark_grey));
            bannerRightText.setText(getFormattedFare());
            bannerRightText.setTextColor(res.getColor(R.color.background_color_super_dark_green));
            bannerCenteredText.setVisibility(View.GONE);
            setBannerBackgroundColor(bannerPointerBackground,
                    res.getColor(R.color.background_color_super_light_green));
            bannerLayout.setBackgroundColor(res.getColor(R.color.background_color_super_light_green));
        } else if (jobOffer.isHailoForBusiness()) {
            // A business job with no fare and no message shows a centred label and keeps the
            // business icon.
            bannerImage.setImageResource(R.drawable.ic_business_small);
            bannerLeftText.setVisibility(View.GONE);
            bannerRightText.setVisibility(View.GONE);
            bannerCenteredText.setText(R.string.business_uppercase);
            bannerCenteredText.setTextColor(res.getColor(R.color.background_color_super_dark_green));
            setBannerBackgroundColor(bannerPointerBackground,
                    res.getColor(R.color.background_color_off_white));
            bannerLayout.setBackgroundColor(res.getColor(R.color.background_color_off_white));
        } else {
            // With no banner case matching, the header is hidden but the pointer stays visible in
            // light grey.
            bannerLayout.setVisibility(View.GONE);
            bannerPointer.setVisibility(View.VISIBLE);
            setBannerBackgroundColor(bannerPointerBackground,
                    res.getColor(R.color.background_color_light_grey));
        }

        // In the single-fragment layout the pointer is always hidden and both root views turn
        // light grey, overriding the pointer visibility chosen above.
        if (!res.getBoolean(R.bool.twoFragments)) {
            bannerPointer.setVisibility(View.GONE);
            layout.findViewById(com.renmelia.R.id.root_layout).setBackgroundColor(
                    res.getColor(R.color.background_color_light_grey));
            layout.findViewById(R.id.root).setBackgroundColor(
                    res.getColor(R.color.background_color_light_grey));
        }

        // Prebook offers hide the expiry section and relabel the accept button; the countdown
        // itself still runs.
        if (jobOffer.isPreBookingOffer()) {
            // No expires in ~X for prebooked jobs
            layout.findViewById(R.id.job_offer_expiry_wrapper).setVisibility(View.GONE);

            TextView acceptButton = (TextView)layout.findViewById(R.id.job_offer_take_this_job_text);
            acceptButton.setText(R.string.activate_prebook);
        }

        // Any fare above zero is also shown in the main fare field, separate from the banner.
        if (jobOffer.getFare() > 0) {
            // Show the fixed fare
            final TextView fixedFareText = (TextView)layout.findViewById(R.id.job_offer_fare);
            fixedFareText.setVisibility(View.VISIBLE);
            fixedFareText.setText(getFormattedFare());
            layout.findViewById(R.id.job_offer_fixed_label).setVisibility(View.VISIBLE);
        }

        layout.findViewById(R.id.job_offer_priority_job_logo).setVisibility(
                jobOffer.isGrantingPriority() ? View.VISIBLE : View.GONE);

        // If the order has an H4B booking fee, add H4B-specific text
        layout.findViewById(R.id.job_offer_fee_wrapper).setVisibility(
                jobOffer.hasH4bBookingFee() ? View.VISIBLE : View.GONE);
        // With a fare the fee text states the fee is already added with its formatted amount; with
        // no fare it asks for a booking fee instead.
        if (jobOffer.hasH4bBookingFee()) {
            final TextView feeText = (TextView)layout.findViewById(R.id.job_offer_fee);
            feeText.setText(jobOffer.getFare() > 0 ? getString(R.string.book_fee_already_added_currency_amount,
                    I18nManager.getCity().getCurrencySymbol(), com.renmelia.driver.utils.TextUtils.formatAmount(jobOffer
                            .getH4bBookingFee())) : getString(R.string.add_booking_fee));
        }
    }

    /**
     * Whole fares drop the decimals: a fare of 12.0 is formatted without decimals and 12.5 with
     * them, both after the city's currency symbol.
     */
    private String getFormattedFare() {
        double fare = jobOffer.getFare();

        return getResources().getString(
                R.string.currency_money,
                I18nManager.getCity().getCurrencySymbol(),
                (fare == Math.floor(fare)) ? com.renmelia.driver.utils.TextUtils.formatAmountNoDecimals(fare)
                        : com.renmelia.driver.utils.TextUtils.formatAmount(fare));
    }

    private void setBannerBackgroundColor(LayerDrawable currentBackground, int color) {
        // Tints only the first, rotated layer, which the banner views never cover.
        RotateDrawable shape = (RotateDrawable)currentBackground.getDrawable(0);
        // SRC mode replaces the shape's colour with the given one instead of blending it.
        shape.setColorFilter(color, PorterDuff.Mode.SRC);
    }

    /**
     * Marks the offer as current in preferences, restarts the tick and keeps the screen on while
     * the fragment is visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        app.getPreferences().setOfferingJobOrderid(jobOffer.getOrderId());

        // Removing any pending tick first keeps a stop and start from leaving two ticks queued,
        // which would count down twice per second.
        timerHandler.removeMessages(1);
        
        // Do not cancel an offer that has already been accepted
        if (!offerAccepted) {
            // The first tick fires one second later; for example with 3 seconds left the offer
            // lapses on the third tick.
            timerHandler.sendEmptyMessageDelayed(1, 1000);
        }

        // Paired with the release in onStop, so the lock is held only between start and stop.
        wakeLock.acquire();
    }

    @Override
    public void onStop() {
        super.onStop();

        wakeLock.release();
    }

    /**
     * Stops the tick and the service before the view goes, so no tick runs against a destroyed
     * view.
     */
    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView");
        timerHandler.removeMessages(1);
        stopJobOfferService();
        super.onDestroyView();
    }

    /**
     * Writes the three keys onCreateView reads back when recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("extra_job_valid_seconds_key", jobValidSeconds);
        outState.putInt("extra_job_offer_visible_sec_key", jobOfferVisibileSec);
        outState.putBoolean("extra_job_offer_accepted_key", offerAccepted);
    }

    /**
     * Runs the countdown on the Handler's thread, each tick scheduling the next until
     * jobValidSeconds reaches zero.
     */
    private class TimerHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                jobOfferVisibileSec++;

                jobValidSeconds--;

                // At 2 seconds left a tick leaves 1 and schedules another; at 1 left it leaves 0
                // and ends the offer.
                if (jobValidSeconds > 0) {
                    timerHandler.sendEmptyMessageDelayed(1, 1000);
                } else {
                    // Expiry always stops the timer and service and clears the offering id, even
                    // when the offer was shown 10 seconds or less.
                    clearAndFinish();
                    // Job offer ignored
                    if (jobOfferVisibileSec > 10) {
                        JSONObject jobOfferDelayedProperties = new JSONObject();
                        try {
                            jobOfferDelayedProperties.put("Time",
                                    jobOfferVisibileSec);
                        } catch (JSONException e) {

                        }

                        // Only an offer visible more than 10 seconds counts as ignored: analytics,
                        // a system event and the driver's ignore count are updated.
                        MixPanelUtils.incrementNumberOfIgnores(app);
                        SystemEventUtils.sendJobOfferDelayedEvent(app,
                                jobOffer, "ignored");

                        driver.incrementIgnoredJobs(app);
                        
                        // An ignored prebook offer is also removed from the prebooked jobs
                        // database by its order id.
                        if(jobOffer.isPreBookingOffer()) 
                        	app.getPreBookedJobsDBHelper().remove(jobOffer.getOrderId());

                        // Only the ignored case reports back to the listener and switches job
                        // offers back on; shorter expiries end silently.
                        clearAndStartHomeActivity(Activity.RESULT_OK);

                        JobUtils.onHailoJobsOn(app);
                    }
                }
            }
        }
    }

    private void setListeners(View layout) {
        layout.findViewById(R.id.job_offer_take_this_job_btn).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Set before anything else so a later onStart will not restart the
                        // countdown while the accept request is running.
                        offerAccepted = true;
                        // Stops the timer and service but keeps the offering order id, since the
                        // result is still pending in jobAcceptedCallback.
                        clearButWait();

                        DialogUtils.showWorkingDialog(getActivity(),
                                R.string.job_offer_accepting);

                        jobOffer.accept(app, jobAcceptedCallback);
                    }
                });

        layout.findViewById(R.id.job_offer_cancel_btn).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Rejecting reports RESULT_OK as the HUD code, the same as a successful
                        // accept.
                        jobOffer.reject(app);
                        clearAndStartHomeActivity(Activity.RESULT_OK);
                    }
                });

        // Tells the listener the offer is shown once onFragmentDisplayed runs the Runnable for
        // this layout.
        onFragmentDisplayed(layout, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFragmentDisplayed(jobOffer);
                }
            }
        });
    }

    /**
     * Unbinds and stops the service even if onServiceConnected has not arrived yet. Once stopped,
     * further calls are no-ops.
     */
    private void stopJobOfferService() {
        // Stops the service's playback first if the binding has already connected.
        if (offerService != null) {
            offerService.stopPlaying();
        }
        if (serviceBound) {
            app.unbindService(serviceConnection);
            serviceBound = false;
            app.stopService(new Intent(app, JobOfferService.class));
        }
        // Cleared in every case, so a late check after stopping finds no service.
        offerService = null;
    }

    /**
     * Sends the "another driver accepted" string id as the HUD code only when the job went to
     * another driver and the city shows that message; otherwise RESULT_OK.
     */
    public void scrubJob(boolean isAllocatedToAnotherDriver) {
        clearAndStartHomeActivity((isAllocatedToAnotherDriver && I18nManager.getCity().isShowJobTakenByAnotherDriver()) ? R.string.another_driver_accepted_the_job_faster
                : Activity.RESULT_OK);
    }

    /**
     * Ends the countdown and the service without clearing preferences or telling the listener.
     */
    private void clearButWait() {
        timerHandler.removeMessages(1);

        stopJobOfferService();
    }

    /**
     * Adds clearing of the offering order id that onStart stored.
     */
    private void clearAndFinish() {
        clearButWait();

        prefs.setOfferingJobOrderid(null);
    }

    /**
     * The int is passed through as the listener's hudCode; callers pass either Activity.RESULT_OK
     * or a string resource id.
     */
    private void clearAndStartHomeActivity(int hudMessageId) {
        clearAndFinish();

        if (listener != null) {
            listener.finishedAndHudNeeded(hudMessageId, jobOffer);
        }
    }

    public void setListener(JobOfferFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Host callbacks: finishedAndHudNeeded for normal endings, dismissFragment after a failed
     * accept, onFragmentDisplayed once shown.
     */
    public static interface JobOfferFragmentListener {
        void finishedAndHudNeeded(int hudCode, HmsMessage jobOffer);

        void dismissFragment(HmsMessage jobOffer);

        void onFragmentDisplayed(HmsMessage jobOffer);
    }

    @Override
    public int getTopHeight() {
        // Measures from the banner pointer when it is visible and from the top section otherwise,
        // both relative to the root layout.
        return ViewUtils.getViewDistanceToTop(getView(), getView().findViewById(R.id.banner_pointer).getVisibility() != View.VISIBLE ? R.id.job_offer_top : R.id.banner_pointer, com.renmelia.R.id.root_layout);
    }

    @Override
    public int getBottomHeight() {
        // Measures down from the cancel button to the root layout's bottom; needs the view to
        // exist.
        return ViewUtils.getViewDistanceToBottom(getView(), R.id.job_offer_cancel_btn, com.renmelia.R.id.root_layout);
    }
}
