package com.renmelia.driver.fragments.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.appboy.events.FeedUpdatedEvent;
import com.appboy.events.IEventSubscriber;
import com.renmelia.driver.R;
import com.renmelia.driver.activities.debug.DebugActivity;
import com.renmelia.driver.activities.job.StatsActivity;
import com.renmelia.driver.activities.jobs_list.JobsHistoryActivity;
import com.renmelia.driver.activities.jobs_list.PreBookJobsActivity;
import com.renmelia.driver.activities.news.NewsFeedActivity;
import com.renmelia.driver.activities.priority.PriorityActivity;
import com.renmelia.driver.activities.profile.GoingHomeMapActivity;
import com.renmelia.driver.activities.profile.ProfileActivity;
import com.renmelia.driver.activities.settings.SettingsActivity;
import com.renmelia.driver.analytics.MixPanelUtils;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.driver.i18n.I18nManager;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.persistence.responses.GetDriverProfileResponse;
import com.renmelia.driver.persistence.responses.GetStatsResponse;
import com.renmelia.driver.persistence.responses.PriorityDriversConfig;
import com.renmelia.driver.services.aux_tasks.GetImageTask;
import com.renmelia.driver.services.blocking_tasks.GetDriverProfileBlockingTask;
import com.renmelia.driver.services.blocking_tasks.GetStatsTask;
import com.renmelia.driver.services.blocking_tasks.GoOffShiftBlockingTask;
import com.renmelia.driver.services.blocking_tasks.PriorityStatusTask;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.driver.utils.PriorityUtils;
import com.renmelia.driver.utils.ProfileUtils;
import com.renmelia.tasks.asynctask.HailoAsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class NavigationDrawerFragment extends BaseFragmentSecure implements
    RefreshUiInterface {

  /**
   * The random suffix makes the action unique to this process, so only stats requested from this
   * class reach statsReceiver. Being static, it is shared by every instance of the fragment.
   */
  private static final String UNIQUE_STATS_BROADCAST = BroadcastActions.GET_STATS
      + UUID.randomUUID().toString();

  private GetDriverProfileBlockingTask getProfileTask;

  /**
   * Displays current driver's profile picture.
   */
  private ImageView profileImage;

  /**
   * Displays current driver name.
   */
  private TextView driverName;

  /**
   * Number of available prebook driver jobs.
   */
  private TextView availableJobsCount;

  /**
   * Navigation listener.
   */
  private NavigationDrawerListener listener;

  /**
   * Profile URI passed to the profile activity.
   */
  private Uri profileUri;

  /**
   * Unlike the stats action, this one is made per instance. A priority status result therefore
   * goes only to the fragment that started the request, which is why priorityStatusReceiver does
   * not check the action.
   */
  private final String UNIQUE_PRIORITY_STATUS_BROADCAST_RECEIVER = BroadcastActions.HAILO_PRIORITY_STATUS + UUID.randomUUID().toString();

  private View priorityLayout;
  private TextView priorityJobsDone;
  private TextView priorityJobsRequired;
  private ImageView priorityIcon;
  private TextView priorityDriverText;
  private View jobsSeparator;

  private View bookingsButton;
  private View goingHomeButton;
  private TextView goingHomeState;
  private ImageView goingHomeIcon;
  private IEventSubscriber<FeedUpdatedEvent> feedUpdatedSubscriber;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

    // init
    profileImage = (ImageView) view.findViewById(R.id.navdraw_image);
    driverName = (TextView) view.findViewById(R.id.navdraw_name);
    bookingsButton = view.findViewById(R.id.navdraw_item_bookings);
    // Restore profile uri.
    if (savedInstanceState != null) {
      // This key must match the one written in onSaveInstanceState.
      profileUri = savedInstanceState.getParcelable("profile_uri_key");
    }

    view.findViewById(R.id.navdraw_item_debug).setVisibility(View.GONE);

    // Set up the driver-specific items.
    if (driver != null) {

      goingHomeButton = view.findViewById(R.id.navdraw_item_goinghome);
      goingHomeState = (TextView) view.findViewById(R.id.navdraw_goinghome_goinghomestate);
      goingHomeIcon = (ImageView) view.findViewById(R.id.navdraw_goinghome_image);
      availableJobsCount = (TextView) view.findViewById(R.id.navdraw_job_count);

      priorityLayout = view.findViewById(R.id.navdraw_priority_wrapper);
      priorityJobsDone = (TextView) view.findViewById(R.id.navdraw_priority_donejobs);
      priorityJobsRequired = (TextView) view.findViewById(R.id.navdraw_priority_requiredjobs);
      priorityIcon = (ImageView) view.findViewById(R.id.navdraw_priority_icon);
      priorityDriverText = (TextView) view.findViewById(R.id.navdraw_priority_text);
      jobsSeparator = view.findViewById(R.id.priority_separator);

      setListeners(view); // set listeners for different controls
      setDriverImage(); // load driver photo
      updateGoingHomeView();
      // Initialize localBroadcastReceivers bound by fragment lifecycle.
      localBroadcastManager.registerReceiver(shiftEndReceiver, new IntentFilter(
          BroadcastActions.SHIFT_END));
      localBroadcastManager.registerReceiver(statsReceiver, new IntentFilter(
          NavigationDrawerFragment.UNIQUE_STATS_BROADCAST));
      
      localBroadcastManager.registerReceiver(priorityStatusReceiver, new IntentFilter(UNIQUE_PRIORITY_STATUS_BROADCAST_RECEIVER));
    }
    return view;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("profile_uri_key", profileUri);
  }

  /**
   * The block is shown when priority is enabled and the driver is either on priority or showing
   * progress. With progress it shows done and required counts, for example 3 and 10, in place of
   * the text. The badge always reflects on-priority.
   */
  private void updatePriorityView() {
    PriorityDriversConfig priorityDriversConfig = driver.getPriorityDriversConfig();
    boolean priorityEnabled = PriorityUtils.isPriorityEnabled(driver)
        && (priorityDriversConfig.isOnPriority() || priorityDriversConfig.isShowProgress());
    priorityLayout.setVisibility(priorityEnabled ? View.VISIBLE : View.GONE);
    if(priorityEnabled) {
      if(priorityDriversConfig.isShowProgress()) {
        priorityJobsRequired.setText(String.valueOf(priorityDriversConfig.getJobsRequired()));
        priorityJobsRequired.setVisibility(View.VISIBLE);
        jobsSeparator.setVisibility(View.VISIBLE);
        priorityJobsDone.setText(String.valueOf(priorityDriversConfig.getJobsCompleted()));
        priorityJobsDone.setVisibility(View.VISIBLE);
        priorityDriverText.setVisibility(View.GONE);
      } else {
        priorityJobsRequired.setVisibility(View.GONE);
        jobsSeparator.setVisibility(View.GONE);
        priorityJobsDone.setVisibility(View.GONE);
        priorityDriverText.setVisibility(View.VISIBLE);
      }
      
      priorityIcon.setImageResource(priorityDriversConfig.isOnPriority() ? R.drawable.menu_pri_badge_on : R.drawable.menu_pri_badge_off);
    }
  }

  private void turnOffGoingHomeIfOn() {
    // If going home is still enabled by the driver, turn it off. When the
    // profile value can't be read, it is treated as enabled.
    boolean isGhEnabled = true;
    try {
      // parseBoolean returns false for null or for any text other than "true" (case ignored). So
      // only a stored "true" keeps isGhEnabled set and leads to the flag being switched off.
      isGhEnabled = Boolean
          .parseBoolean(driver.getProfileItem("going_home_enabled")
              .getValue());
    } finally {
      if (isGhEnabled) {
        ProfileUtils.setGoingHomeEnabled(app, false);
      }
    }
  }

  private void updateGoingHomeView() {
    // A shift id of "0" counts as no shift. Without an active shift the button is hidden and going
    // home is forced off, so the flag cannot stay enabled with no way to toggle it.
    if(driver.isGoingHomeActivated() && !"0".equals(driver.getShiftId())) {
      goingHomeButton.setVisibility(View.VISIBLE);

      // Update text and icon.
      boolean isGhEnabled = false;
      // If reading fails here, the display defaults to off. turnOffGoingHomeIfOn starts from true
      // instead.
      try { 
        isGhEnabled = Boolean.parseBoolean(driver.getProfileItem("going_home_enabled").getValue());
      } catch (Exception e) {
        // Keep goingHomeEnabled as false
      }
      goingHomeState.setVisibility(isGhEnabled ? View.VISIBLE : View.GONE);
      goingHomeIcon.setImageResource(isGhEnabled ? R.drawable.ic_going_home_on
          : R.drawable.ic_going_home_off);
    } else {
      goingHomeButton.setVisibility(View.GONE);
      turnOffGoingHomeIfOn();
    }
  }

  /**
   * Load the driver's image.
   */
  private void setDriverImage() {
    String status = driver.getProfileItem("photo").getStatus();
    // Any status other than REJECTED or PENDING leaves the stroke colour at 0.
    int strokeColor = 0;
    if ("REJECTED".equals(status)) {
      strokeColor = NavigationDrawerFragment.this.app.getResources().getColor(
          R.color.hailo_red);
    } else if ("PENDING".equals(status)) {
      strokeColor = NavigationDrawerFragment.this.app.getResources().getColor(
          R.color.hailo_orange);
    }

    // A weak reference keeps the image task from holding the ImageView, and with it the view tree,
    // after the view is destroyed.
    GetImageTask task = new GetImageTask(NavigationDrawerFragment.this.app, null,
        driver.getDriverPhotoUrl(), new WeakReference<ImageView>(profileImage),
        (int) app.getResources().getDimension(R.dimen.navdrawer_driver_photo_size), true, strokeColor);
    task.execute();
  }

  /**
   * Attach listeners to different controls.
   * 
   * @param view
   */
  private void setListeners(View view) {
    // Control text view.
    view.findViewById(R.id.navdraw_name).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Show Profile.
        showProfile(null);
      }
    });

    // Control image.
    view.findViewById(R.id.navdraw_image).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Show Profile.
        showProfile(null);
      }
    });

    // End shift.
    view.findViewById(R.id.navdraw_item_offduty).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        goOffShift();
      }
    });

    // View job statistics or list of past jobs, depending on city.
    view.findViewById(R.id.navdraw_item_stats).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        NavigationDrawerFragment.this.showJobStats();
      }
    });

    // Shortcut to prebook jobs.
    bookingsButton = view.findViewById(R.id.navdraw_item_bookings);
    bookingsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showPrebooks();
      }
    });

    // Debug data.
    view.findViewById(R.id.navdraw_item_debug).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        startActivity(new Intent(NavigationDrawerFragment.this.getActivity(), DebugActivity.class));
      }
    });

    // News Feed.
    view.findViewById(R.id.navdraw_item_newsfeed).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        showNewsFeed();
      }
    });

    // Settings.
    view.findViewById(R.id.navdraw_item_settings).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(getActivity(), SettingsActivity.class));
      }
    });

    // Setup handler for App Boy updates.
    feedUpdatedSubscriber = new IEventSubscriber<FeedUpdatedEvent>() {

      // The trigger is not assumed to run on the UI thread. updateNewsFeedCount posts the change
      // to the view.
      @Override
      public void trigger(FeedUpdatedEvent feedUpdatedEvent) {
        updateNewsFeedCount(view, feedUpdatedEvent.getUnreadCardCount());
      }
    };
    app.getAppboy().subscribeToFeedUpdates(feedUpdatedSubscriber);

    // goingHomeButton and priorityLayout are looked up in onCreateView before setListeners is
    // called. This method must keep running after those lookups.
    goingHomeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        goHome();
      }
    });
    
    priorityLayout.setOnClickListener(new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        PriorityDriversConfig priorityDriversConfig = driver.getPriorityDriversConfig();
        if(priorityDriversConfig != null) {
          // Cached priority data that is out of date is fetched again first. The result comes back
          // through priorityStatusReceiver, which then opens PriorityActivity. Otherwise the
          // activity opens straight away.
          if(priorityDriversConfig.mustRefreshInformation(prefs.getServerTimeDeltaSeconds())) {
            DialogUtils.showWorkingDialog(getActivity(), R.string.loading_please_wait);
            PriorityStatusTask priorityStatusTask = new PriorityStatusTask(app, UNIQUE_PRIORITY_STATUS_BROADCAST_RECEIVER);
            priorityStatusTask.execute();
          } else {
            showPriorityActivity();
          }
        }
      }
    });
  }
  
  public void showPriorityActivity() {
    startActivity(new Intent(getActivity(), PriorityActivity.class));
  }

  private void updateNewsFeedCount(View view, int unreadCardCount) {
    final int unreadCount = unreadCardCount;
    final TextView newsFeedCount = (TextView) view.findViewById(R.id.navdraw_newsfeed_count);
    newsFeedCount.post(new Runnable() {
      @Override
      public void run() {
        // A count of zero hides the badge instead of showing "0".
        if (unreadCount == 0) {
          newsFeedCount.setVisibility(View.GONE);
        } else {
          newsFeedCount.setVisibility(View.VISIBLE);
          newsFeedCount.setText(String.valueOf(unreadCount));
        }
      }
    });
  }

  /**
   * Open the newsfeed activity.
   */
  public void showNewsFeed() {
    startActivity(new Intent(getActivity(), NewsFeedActivity.class));
  }

  /**
   * With no home location set, the driver is sent to the map to choose one instead of toggling.
   */
  private void goHome() {
    if (!driver.isHomeLocationSet()) {
      startActivity(new Intent(app, GoingHomeMapActivity.class));
    } else {
      // Toggle going home; when the current value can't be read, enable it.
      boolean isGhEnabled = true;
      try { 
        // The stored value is negated to toggle it. A missing or unreadable value parses as false,
        // so it flips to enabled.
        isGhEnabled = !Boolean.parseBoolean(driver.getProfileItem("going_home_enabled").getValue());
      } finally {
        goingHomeState.setVisibility(isGhEnabled ? View.VISIBLE : View.GONE);
        goingHomeIcon.setImageResource(isGhEnabled ? R.drawable.ic_going_home_on
            : R.drawable.ic_going_home_off);
        ProfileUtils.setGoingHomeEnabled(app, isGhEnabled);
      }
    }
  }

  /**
   * Show the profile.
   */
  public void showProfile(Uri uri) {
    // The uri is kept so profileBroadcastReciever can attach it once the profile has loaded. It is
    // also saved across recreation. A null uri means the profile was opened from the drawer, and
    // only that case is tracked.
    profileUri = uri;
    if (uri == null) {
      // Track Profile view event.
      MixPanelUtils.sendEvent(app, "View Profile", null);
    }
    showProfile();
  }

  /**
   * The result is sent as "private_profile_load_broadcast". It is only received between
   * onDrawerOpened and onDrawerClosed.
   */
  public void showProfile() {
    DialogUtils.showWorkingDialog(getActivity(), R.string.loading_please_wait);

    // Load the driver profile.
    getProfileTask = new GetDriverProfileBlockingTask(
        app,
        "private_profile_load_broadcast",
        app.getCache().getDriver().getDriverId());
    getProfileTask.execute();
  }

  /**
   * Navigate to the stats screen.
   */
  private void showJobStats() {
    // Cities without stats show the past jobs list instead.
    if (!I18nManager.getCity().isStatsEnabled()) {
      // Stats disabled for this location, go to jobs list instead.
      MixPanelUtils.sendEvent(app, "View Jobs", null);
      startActivity(new Intent(getActivity(), JobsHistoryActivity.class));
    } else {
      // Stats enabled, attempt to connect to server.
      try {
        MixPanelUtils.sendEvent(app, "View Stats",
            new JSONObject().put("Source", "Menu"));
      } catch (JSONException e) {
        // Key is non-null, so this cannot fail.
      }
      DialogUtils.showWorkingDialog(getActivity(), R.string.loading_please_wait);
      // The result is delivered to statsReceiver through UNIQUE_STATS_BROADCAST.
      GetStatsTask getStatsTask = new GetStatsTask(app, driver.getDriverId(), UNIQUE_STATS_BROADCAST);
      getStatsTask.execute();
    }
  }

  public void showPrebooks() {
    startActivity(new Intent(getActivity(), PreBookJobsActivity.class));
  }

  /**
   * Attempt to end the driver's shift
   */
  private void goOffShift() {
    // The cached driver is read here, not the field. With no cached driver the click does nothing.
    final Driver driverCache = app.getCache().getDriver();
    if (driverCache != null) {
      // Going off shift is refused while on a job.
      if (driverCache.isOnJob()) {
        DialogUtils.showOkDialog(app, getActivity().getSupportFragmentManager(), R.string.error,
            R.string.cant_offduty_onjob, null, null, false);
      } else {
        int stringId = R.string.going_off_shift_confirmation_message;
        // A different confirmation text is used when the next-job banner is showing.
        if(prefs.isNextJobBannerDisplayed()) {
          stringId = R.string.going_off_shift_confirmation_message_upcoming_prebook_job;
        }
        // Ask a confirmation from Driver.
        DialogUtils.showTwoButtonsDialog(app, getActivity().getSupportFragmentManager(),
            R.string.going_off_shift_confirmation_title, stringId, R.string.yes, R.string.no,
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // Show working dialog.
                DialogUtils.showWorkingDialog(getActivity(), R.string.going_off_shift_duty);
                // The shift id is the one cached when the dialog was shown. The end time is sent
                // in whole seconds, e.g. 12,345 ms becomes 12 s.
                new GoOffShiftBlockingTask(app, BroadcastActions.SHIFT_END, driverCache.getShiftId(),
                    TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())).execute();
              }
            }, null, true, false);
      }
    }
  }

  private final BroadcastReceiver shiftEndReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (BroadcastActions.SHIFT_END.equals(intent.getAction())) {
        DialogUtils.removeWorkingDialog(getActivity());

        // A missing extra reads as -1 and is handled as a failure. Only 0 means success, and the
        // same code selects the error text.
        int errorCode = intent.getIntExtra("broadcast_error_key", -1);
        if (errorCode == 0) {
          // Track Off duty event.
          MixPanelUtils.sendEvent(app, "Go Off Duty Success", null);
          if (listener != null) {
            listener.onEndShift();
          }
        } else {
          // Track Off duty fail event.
          JSONObject props = new JSONObject();
          try {
            props.put("Code", errorCode);
          } catch (JSONException e) {
            // Key is non-null, so this cannot fail.
          }
          MixPanelUtils.sendEvent(app, "Go Off Duty Fail", props);
          DialogUtils.showOkDialog(
              app,
              getActivity().getSupportFragmentManager(),
              R.string.error,
              ErrorCodes.getErrorDescriptionResource(errorCode),
              NavigationDrawerFragment.this.logoutUserIfNeededOnClick(),
              null, false);
        }
      }
    }
  };

  private final BroadcastReceiver profileBroadcastReciever = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // The broadcast can arrive after the fragment has been detached. In that case getActivity()
      // is null and nothing is shown.
      if ("private_profile_load_broadcast".equals(action)
          && getActivity() != null) {
        // Remove the working dialog at first.
        DialogUtils.removeWorkingDialog(getActivity());

        int errorCode = intent.getIntExtra("broadcast_error_key", -1);
        GetDriverProfileResponse response = intent
            .getParcelableExtra("broadcast_object_key");

        // Both a zero code and a response are needed. Request code 1 makes onActivityResult reload
        // the photo when the profile screen returns.
        if (errorCode == 0 && response != null) {
          // Go to profile activity.
          startActivityForResult(new Intent(getActivity(), ProfileActivity.class)
              .setData(profileUri)
              .putExtra("extra_config",
                  response.getConfigurationResponse())
              .putExtra("extra_service_types",
                  response.getServiceTypesResponse()), 1);
        } else {
          DialogUtils.showOkDialog(
              app,
              getActivity().getSupportFragmentManager(),
              R.string.error,
              ErrorCodes.getErrorDescriptionResource(errorCode),
              NavigationDrawerFragment.this.logoutUserIfNeededOnClick(),
              null, false);
        }
      }
    }
  };

  /**
   * Registered in onResume and unregistered in onPause under the same condition, so both calls
   * must stay in step.
   */
  private final Driver.PrebookedJobsUpdatedObserver prebookedJobsUpdatedObserver = new Driver.PrebookedJobsUpdatedObserver() {

    @Override
    public void jobsUpdated(int numJobs, boolean newJobs) {
      updateNumberOfJobs(numJobs);
    };
  };

  @Override
  public void onResume() {
    super.onResume();

    refreshUi();

    // Register jobs updates listener.
    if (I18nManager.getCity().isPrebookEnabled() && driver != null) {
      driver.registerPrebookedJobsUpdatedObserver(app, prebookedJobsUpdatedObserver);
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // Unregister jobs updates listener.
    if (I18nManager.getCity().isPrebookEnabled() && driver != null) {
      driver.unregisterPrebookedJobsUpdatedObserver(app, prebookedJobsUpdatedObserver);
    }
  }

  @Override
  public void refreshUi() {
    // Fill driver name.
    driverName.setText(driver != null ? driver.getProfileItem("prefname").getValue() : "");
    bookingsButton.setVisibility(I18nManager.getCity().isPrebookEnabled() ? View.VISIBLE
        : View.GONE);
    app.getAppboy().requestFeedRefresh();

    // If working dialog is shown and task has finished -> remove working
    // dialog.
    if (getProfileTask == null || getProfileTask.getStatus() != HailoAsyncTask.Status.RUNNING) {
      DialogUtils.removeWorkingDialog(getActivity());
    }

    Driver driverCache = cache.getDriver();
    if (driverCache != null) {
      // While the activity is finishing, the view updates below are skipped.
      if (getActivity().isFinishing()) {
        return;
      }

      // Show End shift button depending of driver on/off shift state.
      getView().findViewById(R.id.navdraw_item_offduty)
          .setVisibility(driverCache.isOnShift() ? View.VISIBLE : View.GONE);
      updatePriorityView();
      updateGoingHomeView();
    }
  }

  /**
   * Update the number of available prebook jobs and display/hide counter.
   * 
   * @param numJobs
   *          the number of pre book jobs
   */
  private void updateNumberOfJobs(int numJobs) {
    // Zero hides the counter, just as for the news feed count.
    if (numJobs == 0) {
      availableJobsCount.setVisibility(View.GONE);
    } else {
      availableJobsCount.setVisibility(View.VISIBLE);
      availableJobsCount.setText(String.valueOf(numJobs));
    }
  }

  /**
   * These receivers were registered only when a driver was present. LocalBroadcastManager ignores
   * unregistering a receiver it does not hold.
   */
  @Override
  public void onDestroyView() {
    // Unregister localBroadcastReceivers bound by fragment lifecycle.
    localBroadcastManager.unregisterReceiver(shiftEndReceiver);
    localBroadcastManager.unregisterReceiver(statsReceiver);
    
    localBroadcastManager.unregisterReceiver(priorityStatusReceiver);
    
    app.getAppboy().removeSingleSubscription(feedUpdatedSubscriber, FeedUpdatedEvent.class);
    super.onDestroyView();
  }

  /**
   * Reloads the driver photo when returning from the profile screen.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
    // Request code 1 is the one used when ProfileActivity is started.
    case 1:
      setDriverImage(); // load driver photo
      break;
    }
  }

  /**
   * Sets the {@link NavigationDrawerListener} from the parent activity.
   * 
   * @param listener
   */
  public void setListener(NavigationDrawerListener listener) {
    this.listener = listener;
  }

  /**
   * On NavDrawer opened callback.
   */
  public void onDrawerOpened() {
    // Register profile localBroadcastReceiver.
    localBroadcastManager.registerReceiver(profileBroadcastReciever, new IntentFilter(
        "private_profile_load_broadcast"));
  }

  /**
   * On NavDrawer closed callback.
   */
  public void onDrawerClosed() {
    // Unregister profile localBroadcastReceiver.
    localBroadcastManager.unregisterReceiver(profileBroadcastReciever);
  }

  /**
   * The callback to interact with parent activity.
   */
  public interface NavigationDrawerListener {
    /**
     * To be called when end shift operation.
     */
    public void onEndShift();
  }
  
  private final BroadcastReceiver priorityStatusReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Remove the working dialog at first.
      DialogUtils.removeWorkingDialog(getActivity());

      // A missing extra reads as -1 and counts as a failure.
      int errorCode = intent.getIntExtra("broadcast_error_key", -1);

      if(errorCode == 0) {
        updatePriorityView();
        showPriorityActivity();
      } else {
        // The error dialog is shown through the child fragment manager.
        DialogUtils.showOkDialog(app, getChildFragmentManager(), 
            R.string.sorry, ErrorCodes.getErrorDescriptionResource(errorCode), null, null, true);
      }
    }
  };
  
  /**
   * StatsActivity is always opened, with the error code passed on. The stats list is only added
   * when the code is 0 and a response arrived.
   */
  private final BroadcastReceiver statsReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (getActivity() != null) {
        DialogUtils.removeWorkingDialog(getActivity());

        int errorCode = intent.getIntExtra("broadcast_error_key", -1);
        GetStatsResponse stats = intent.getParcelableExtra("broadcast_object_key");

        Intent statsIntent = new Intent(getActivity(), StatsActivity.class);
        statsIntent.putExtra("extra_error_code", errorCode);
        if (errorCode == 0 && stats != null) {
          statsIntent.putParcelableArrayListExtra("extra_stats",
              stats != null ? stats.getStats() : new ArrayList<>());
        }
        startActivity(statsIntent);
      }
    }
  };
}
