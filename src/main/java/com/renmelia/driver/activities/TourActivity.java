/*
 * Shows a swipeable tour of paired title and image pages with a row of tappable indicators and one
 * draggable "current" indicator that tracks the pager and can drag it. The register button fetches
 * a registration config, using the last known location if there is one and otherwise a city list
 * from which the user picks. Two local broadcast receivers, registered in onCreate and removed in
 * onDestroy, carry the task results back and move on to registration or city selection. While
 * resumed, the activity keeps location updates running and jumps straight home if a driver and
 * token already exist.
 */
package com.renmelia.driver.activities;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.activities.home.HomeActivity;
import com.renmelia.driver.activities.registration.ListSelectionActivity;
import com.renmelia.driver.activities.registration.RegistrationActivity;
import com.renmelia.driver.activities.signin.SignInActivity;
import com.renmelia.driver.analytics.AppboyUtils;
import com.renmelia.driver.constants.BroadcastActions;
import com.renmelia.driver.constants.ErrorCodes;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.persistence.responses.ConfigurationResponse;
import com.renmelia.driver.persistence.responses.GetCitiesResponse;
import com.renmelia.driver.services.blocking_tasks.GetCitiesTask;
import com.renmelia.driver.services.blocking_tasks.GetRegistrationFlowConfigTask;
import com.renmelia.driver.utils.DialogUtils;
import com.renmelia.driver.utils.LocationUtils;
import com.renmelia.location.HailoLocationListener;
import com.renmelia.utils.Log;

import java.util.Map;

public class TourActivity extends BaseActivity {

    // page count = minimum between number of titles and images found
    private static final int[] titleStrings = {
            R.string.the_app_for_licensed_drivers_generic,
            R.string.get_extra_fares_from_hailo_customers,
            R.string.founded_by_drivers_we_know_the_business };

    private static final int[] images = { R.drawable.tour_slide_01, R.drawable.tour_slide_02,
            R.drawable.tour_slide_03 };

    /**
     * With three titles and three images this gives three pages; extra entries in either array are
     * never shown.
     */
    private static final int pageCount = Math.min(titleStrings.length, images.length);

    /**
     * Read by both the touch listener and the page change listener, so it must be assigned in
     * onCreate before either can fire.
     */
    private ViewPager viewPager;

    /**
     * Starts false and is only set true by page change callbacks, so indicator taps do nothing
     * until the pager has reported scrolling or an idle state.
     */
    private boolean pageIndicatorOnClickEnabled;
    /**
     * Moved sideways by one indicator width per page, so its translation divided by its width
     * gives the page position.
     */
    private View pageIndicatorCurrent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tour);

        // Records the registration start attributes before fetching the config, so they are set
        // even if the fetch later fails.
        findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppboyUtils.setAttribute(app, "began_registration", true);
                AppboyUtils.setAttributeDateToNow(app, "date_began_registration");
                getRegistrationConfig();
            }
        });

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "Starting SignInActivity as the result of login button click");
                // Request code 2 is handled in onActivityResult, where a successful sign-in also
                // closes the tour.
                startActivityForResult(new Intent(getApplicationContext(), SignInActivity.class),
                        2);
            }
        });

        // Set up the page indicator buttons with their page indexes and onClickListeners
        View.OnClickListener pageIndicatorListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (pageIndicatorOnClickEnabled) {
                    // The tag must be an Integer: the indicator's page index, set in the loop
                    // below.
                    viewPager.setCurrentItem((Integer) v.getTag(), true);
                }
            }
        };
        ImageView[] pageIndicatorImages = new ImageView[pageCount];
        ViewGroup pageIndicators = (ViewGroup) findViewById(R.id.page_indicators);
        for (int i = 0; i < pageCount; i++) {
            View pageIndicator = getLayoutInflater().inflate(
                    R.layout.component_tour_page_indicator_button, null);
            // The tag is the page index that the shared click listener casts back to Integer and
            // passes to setCurrentItem.
            pageIndicator.setTag(i);
            pageIndicator.setOnClickListener(pageIndicatorListener);

            pageIndicators.addView(pageIndicator);

            pageIndicatorImages[i] = (ImageView) pageIndicator.findViewById(R.id.button_image);
        }
        // Set the current page indicator, which "moves" with the view pager to the left of the first
        // regular page indicator
        pageIndicatorCurrent = findViewById(R.id.page_indicator_current);

        viewPager = (ViewPager) findViewById(R.id.tour_pager);
        viewPager.setAdapter(new TourPagerAdapter());

        ((ImageView) pageIndicatorCurrent.findViewById(R.id.button_image))
                .setImageResource(R.drawable.tour_page_indicator_background_selected);
        pageIndicatorCurrent.setVisibility(View.VISIBLE);
        // The adapter must be set before the touch listener is attached, because a fake drag needs
        // an adapter with pages.
        pageIndicatorCurrent.setOnTouchListener(new PageIndicatorOnTouchListener());

        viewPager.setOnPageChangeListener(new TourOnPageChangeListener());

        // Keeping every page alive means swipes and fake drags never re-inflate a page and lose
        // its state.
        viewPager.setOffscreenPageLimit(pageCount);

        // Listen for downloaded registration config
        localBroadcastManager.registerReceiver(registrationConfigReciever, new IntentFilter(
                BroadcastActions.LOAD_REGISTRATION_CONFIG));

        // We need to listen for this action in case the device is not able to obtain its
        // location
        // and the city needs to be chosen via a separate page.
        localBroadcastManager.registerReceiver(getCitiesReceiever, new IntentFilter(
                BroadcastActions.GET_CITIES));
    }

    @Override
    protected void onDestroy() {
        // Matches the two registrations in onCreate; the receivers stay active while the activity
        // is paused, so results that arrive in the background are still handled.
        localBroadcastManager.unregisterReceiver(registrationConfigReciever);
        localBroadcastManager.unregisterReceiver(getCitiesReceiever);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Driver driver = cache.getDriver();
        // A cached driver together with a non-empty token means the user is already signed in, so
        // the tour is skipped.
        if (driver != null && !TextUtils.isEmpty(prefs.getApiToken())) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        }

        // Updates are requested even when the redirect above has just called finish; onPause
        // removes them again, so they only run between resume and pause.
        LocationUtils.requestLocationUpdatesWithDefaultParams(getApplicationContext(),
                locationListener);
    }

    @Override
    protected void onPause() {
        LocationUtils.removeUpdates(getApplicationContext(), locationListener);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each case matches a request code: 2 is sign-in, 1 is city selection from the list
        // screen, and 4 is a login result that clears the stored token unless it succeeded with
        // data.
        switch (requestCode) {
            case 2:
                // login finished successfully, return result to parent activity
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
            case 1:
                if (resultCode == RESULT_OK) {
                    String cityKey = data
                            .getStringExtra("com.renmelia.driver.activities.configurable.SELECTED_EXTRA");
                    // The chosen city key goes to the registration config request alongside
                    // whatever location is known.
                    getRegistrationConfig(cityKey);
                }
                break;
            case 4:
                if (resultCode == RESULT_OK && data != null) {
                    onSuccessfulLogin(app, null);
                } else {
                    prefs.setApiToken(null);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void getRegistrationConfig() {
        DialogUtils.showWorkingDialog(this, R.string.loading_please_wait);
        Location location = app.getHailoLocationClient().getLastLocation();
        // Without a last known location the config request is not sent; the user picks a city from
        // the downloaded list instead, and the working dialog stays up until the cities receiver
        // removes it.
        if (location != null) {
            new GetRegistrationFlowConfigTask(app, BroadcastActions.LOAD_REGISTRATION_CONFIG, String
                    .valueOf(location.getLatitude()), String.valueOf(location.getLongitude()),
                    String.valueOf(location.getAccuracy()), null).execute();
        } else {
            getCities();
        }
    }

    private void getCities() {
        new GetCitiesTask(app, BroadcastActions.GET_CITIES).execute();
    }

    /**
     * Used after a city has been chosen, so a missing location sends nulls for all three
     * coordinates and the server can rely on the city key.
     */
    private void getRegistrationConfig(String cityKey) {
        DialogUtils.showWorkingDialog(this, R.string.loading_please_wait);
        Location location = app.getHailoLocationClient().getLastLocation();
        new GetRegistrationFlowConfigTask(app, BroadcastActions.LOAD_REGISTRATION_CONFIG,
                location != null ? String.valueOf(location.getLatitude()) : null,
                location != null ? String.valueOf(location.getLongitude()) : null,
                location != null ? String.valueOf(location.getAccuracy()) : null, cityKey)
                .execute();
    }

    /*
     * ============================================================================================
     * Inner classes
     * ============================================================================================
     */

    private class TourPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Fixed at the value computed from the two arrays, so position never goes past either
            // array.
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key object, so identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            return instantiateItem((ViewGroup) container, position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page is inflated without a parent and then added by hand, which is why it is
            // added to the container explicitly below.
            View screen = getLayoutInflater().inflate(R.layout.view_tour_screen, null, false);
            ((TextView) screen.findViewById(R.id.title)).setText(titleStrings[position]);
            ((ImageView) screen.findViewById(R.id.image)).setImageResource(images[position]);

            container.addView(screen, 0);

            return screen;
        }

        /**
         * Undoes instantiateItem by removing the page view that was returned there as the key
         * object.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
    }

    // A listener for when the user clicks or taps on the current page indicator "button";
    // when this happens, the button grows in size, and on move events, its x-position is moved
    // to facilitate dragging in the ViewPager
    private class PageIndicatorOnTouchListener implements View.OnTouchListener {

        /**
         * Raw screen x from the previous event, so each move event gives the distance moved since
         * the last event.
         */
        private float previousTouchX;
        private PropertyValuesHolder scaleXHolder, scaleYHolder;
        private ObjectAnimator animator;

        public PageIndicatorOnTouchListener() {
            // Both holders start at 1 to 1 and get real start and end values on each touch, so a
            // single animator is reused for growing and shrinking.
            scaleXHolder = PropertyValuesHolder.ofFloat("scaleX", 1f, 1f);
            scaleYHolder = PropertyValuesHolder.ofFloat("scaleY", 1f, 1f);
            animator = ObjectAnimator.ofPropertyValuesHolder(pageIndicatorCurrent, scaleXHolder,
                    scaleYHolder).setDuration(100);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The fake drag lets finger movement on the indicator scroll the pager as if
                    // the page itself were being dragged.
                    viewPager.beginFakeDrag();

                    previousTouchX = event.getRawX();

                    // Scale animation up
                    final float scaleStartX = pageIndicatorCurrent.getScaleX();
                    final float scaleStartY = pageIndicatorCurrent.getScaleY();

                    // Ending a running animation jumps it to its end value before the new range is
                    // read from the current scale.
                    if (animator.isRunning()) animator.end();

                    // Scale so that the padding area is filled by the icon
                    float scaleEndX = pageIndicatorCurrent.getWidth();
                    // Width divided by content width: a 48 px wide view with 8 px left and right
                    // padding scales to 48 / 32 = 1.5.
                    scaleEndX /= scaleEndX - pageIndicatorCurrent.getPaddingLeft()
                            - pageIndicatorCurrent.getPaddingRight();
                    float scaleEndY = pageIndicatorCurrent.getHeight();
                    scaleEndY /= scaleEndY - pageIndicatorCurrent.getPaddingTop()
                            - pageIndicatorCurrent.getPaddingBottom();

                    scaleXHolder.setFloatValues(scaleStartX, scaleEndX);
                    scaleYHolder.setFloatValues(scaleStartY, scaleEndY);

                    animator.start();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Positive when the finger moves left, since it is the previous x minus the
                    // current x.
                    float translation = previousTouchX - event.getRawX();
                    previousTouchX = event.getRawX();

                    if (viewPager.isFakeDragging()) {
                        // Prevent current page indicator from dragging off the left of the "first"
                        // regular page
                        if (pageIndicatorCurrent.getTranslationX() - translation < 0) {
                            translation = Math.max(
                                    pageIndicatorCurrent.getTranslationX(), 0);
                        }

                        // Translations for the view pager have to be weighted according to the
                        // pager's width, to compensate for the weight difference in the current
                        // page indicator
                        viewPager.fakeDragBy(viewPager.getWidth() * translation
                                / pageIndicatorCurrent.getWidth());
                    }

                    break;
                case MotionEvent.ACTION_UP:
                    // A drag may have stopped already, so endFakeDrag is only called while one is
                    // active.
                    if (viewPager.isFakeDragging()) {
                        viewPager.endFakeDrag();
                    }

                    // Scale animation back to size at rest
                    float scaleStartX2 = pageIndicatorCurrent.getScaleX();
                    float scaleStartY2 = pageIndicatorCurrent.getScaleY();

                    if (animator.isRunning()) animator.end();

                    // Shrinks from whatever scale the grow animation reached back to 1, which also
                    // works if the finger lifts mid-animation.
                    scaleXHolder.setFloatValues(scaleStartX2, 1f);
                    scaleYHolder.setFloatValues(scaleStartY2, 1f);

                    animator.start();
                    break;
            }

            // Return true so that onTouch events keep getting called until the ACTION_UP event gets
            // called
            return true;
        }
    }

    private class TourOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // Reposition the current page indicator to match the page position. This will
                // reset any drift due to multiple onPageScrolled() calls before the page in
                // focus is actually changed.
                int position = viewPager.getCurrentItem();

                // Re-enable the on-click listeners for the page indicator "buttons"
                pageIndicatorOnClickEnabled = true;

                // Sets the indicator to exactly one width per page, for example 40 px times page 2
                // gives 80 px.
                pageIndicatorCurrent.setTranslationX(pageIndicatorCurrent.getWidth() * position);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Follows the scroll continuously: with a 40 px indicator at position 1 and offset
            // 0.5, the translation is 40 × 1.5 = 60 px.
            pageIndicatorCurrent.setTranslationX(pageIndicatorCurrent.getWidth()
                    * (position + positionOffset));

            pageIndicatorOnClickEnabled = true;
        }

        @Override
        public void onPageSelected(int position) {
            // no-op
        }

    }

    /**
     * A broadcast receiver that will listen for downloaded registration config, and if success, it
     * will move to the registration activity.
     */
    private BroadcastReceiver registrationConfigReciever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the action this receiver was registered for is acted on, and any other intent
            // is ignored.
            if (BroadcastActions.LOAD_REGISTRATION_CONFIG.equals(intent.getAction())) {
                DialogUtils.removeWorkingDialog(TourActivity.this);
                // An intent without an error extra reads as -1, which falls through to the generic
                // error dialog.
                int errorCode = intent.getIntExtra("broadcast_error_key", -1);
                ConfigurationResponse response = intent
                        .getParcelableExtra("broadcast_object_key");

                // Success needs error code 0 and a parsed response; the config is handed to the
                // registration screen as a parcelable extra.
                if (errorCode == 0 && response != null) {
                    startActivity(new Intent(getApplicationContext(), RegistrationActivity.class)
                            .putExtra("extra_config", response));
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else if (errorCode == 5000) {
                    // Error 5000 switches to manual city selection rather than showing an error.
                    getCities();
                } else {
                    // The error code is mapped to a string resource, so every non-success code
                    // other than 5000 gets its own message.
                    DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.error,
                            ErrorCodes.getErrorDescriptionResource(errorCode), null, null, true);
                }
            }
        }
    };

    /**
     * A broadcast receiver that will listen for downloaded city list.
     */
    private BroadcastReceiver getCitiesReceiever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The working dialog is removed for both outcomes, so the spinner from
            // getRegistrationConfig never stays behind.
            if (BroadcastActions.GET_CITIES.equals(intent.getAction())) {
                GetCitiesResponse response = intent
                        .getParcelableExtra("broadcast_object_key");
                int errorCode = intent.getIntExtra("broadcast_error_key", -1);
                DialogUtils.removeWorkingDialog(TourActivity.this);
                if (response != null && errorCode == 0) {
                    Map<String, String> citiesResult = response.getCities();
                    Intent getCityIntent = new Intent(TourActivity.this, ListSelectionActivity.class);
                    // Keys and values are sent as two arrays made from the same map, so index i in
                    // one pairs with index i in the other.
                    getCityIntent.putExtra(
                            "com.renmelia.driver.activities.configurable.KEYS_EXTRA",
                            citiesResult.keySet().toArray(new String[citiesResult.size()]));
                    getCityIntent.putExtra(
                            "com.renmelia.driver.activities.configurable.VALUES_EXTRA",
                            citiesResult.values().toArray(new String[citiesResult.size()]));
                    // Request code 1 brings the chosen key back to onActivityResult, which then
                    // runs the city-based config request.
                    startActivityForResult(getCityIntent, 1);
                } else {
                    DialogUtils.showOkDialog(app, getSupportFragmentManager(), R.string.error,
                            ErrorCodes.getErrorDescriptionResource(errorCode), null, null, true);
                }
            }
        }
    };

    /**
     * Ignores every fix; it exists so that requesting updates while resumed keeps the location
     * client's last location fresh for the registration request.
     */
    private HailoLocationListener locationListener = new HailoLocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // no-op
        }
    };

}
