/*
 * Base for the driver activities. onCreate copies the application's broadcast manager, cache,
 * preferences and current driver into fields and keeps the screen on. Toolbar helpers look up the
 * toolbar views lazily on first use and do nothing when the layout has no toolbar, so they only
 * take effect after setContentView. The start and stop callbacks open and close an Appboy session,
 * and in-app messages are registered only while the activity is resumed. A refresh is requested
 * once per newly opened session, and only when no job is in progress.
 */
package com.renmelia.driver.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.appboy.ui.inappmessage.AppboyInAppMessageManager;
import com.renmelia.HailoBaseActivity;
import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.R;
import com.renmelia.driver.activities.home.HomeActivity;
import com.renmelia.driver.model.Cache;
import com.renmelia.driver.model.Driver;
import com.renmelia.driver.persistence.DriverPreferences;
import com.renmelia.utils.Log;

public abstract class BaseActivity extends HailoBaseActivity {
    /**
     * Uses the runtime subclass name, so log lines identify the concrete screen.
     */
    protected final String TAG = getClass().getSimpleName();

    protected HailoDriverApplication app;
    /**
     * Set when onStart opens a new Appboy session, and cleared once onResume has requested a
     * refresh.
     */
    private boolean appboyInAppRefresh;

    protected LocalBroadcastManager localBroadcastManager;
    protected Cache cache;
    protected DriverPreferences prefs;
    protected Driver driver;

    private Toolbar toolbar;
    private TextView toolbarButton;
    private ImageView toolbarIconButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (HailoDriverApplication) getApplication();
        localBroadcastManager = app.getLocalBroadcastManager();
        cache = app.getCache();
        prefs = app.getPreferences();
        // A snapshot of the cached driver; onResume reloads it, so subclasses see changes made
        // while the activity was paused.
        driver = cache.getDriver();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void setToolbarTitle(int titleResourceId) {
        setToolbarTitle(getString(titleResourceId));
    }

    protected void setToolbarTitle(String title) {
        if (findToolbarViews()) {
            setSupportActionBar(toolbar);

            final ActionBar actionBar = getSupportActionBar();
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Subclasses that return false from isActivityHandlingBackButton make the Up
                    // arrow do nothing.
                    if (isActivityHandlingBackButton()) {
                        onBackPressed();
                    }
                }
            });
        }
    }

    /**
     * Returns whether a toolbar exists. The views are searched for only while toolbar is still
     * null, so a layout without a toolbar is searched again on each call. Once the toolbar is
     * found, the button and icon references are kept with it and not looked up again.
     */
    private boolean findToolbarViews() {
        boolean enabled = true;

        if (this.toolbar == null) {
            this.toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            this.toolbarButton = (TextView) findViewById(R.id.toolbar_action);
            this.toolbarIconButton = (ImageView) findViewById(R.id.toolbar_action_icon);

            if (this.toolbar == null) {
                enabled = false;
            }
        }

        return enabled;
    }

    protected void disableActionbarBack() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    protected void setToolbarButtonText(int textResourceId) {
        setToolbarButtonText(getString(textResourceId));
    }

    protected void setToolbarButtonText(String text) {
        if (findToolbarViews()) {
            toolbarButton.setText(text);
            toolbarButton.setVisibility(View.VISIBLE);
        }
    }

    protected void setToolbarButtonVisible(boolean visible) {
        if (findToolbarViews()) {
            toolbarButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected void setToolbarButtonEnabled(boolean enabled) {
        if (findToolbarViews()) {
            toolbarButton.setEnabled(enabled);
        }
    }

    protected void setToolbarButtonClickListener(View.OnClickListener onClickListener) {
        if (findToolbarViews()) {
            toolbarButton.setOnClickListener(onClickListener);
        }
    }

    protected void setToolbarIconButton(int iconResourceId) {
        if (findToolbarViews()) {
            toolbarIconButton.setImageResource(iconResourceId);
        }
    }

    protected void setToolbarIconButtonVisible(boolean visible) {
        if (findToolbarViews()) {
            toolbarIconButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected void setToolbarIconButtonClickListener(View.OnClickListener onClickListener) {
        if (findToolbarViews()) {
            toolbarIconButton.setOnClickListener(onClickListener);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (app.openAppboySession(this)) {
            appboyInAppRefresh = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        driver = cache.getDriver();
        AppboyInAppMessageManager.getInstance().registerInAppMessageManager(this);
        // If messages are not allowed yet because a job is in progress, the flag stays set, so a
        // later resume in the same session can still refresh.
        if (appboyInAppRefresh && isInAppMessageAllowed()) {
            Log.d(TAG, "Requesting Appboy in app message refresh");
            app.getAppboy().requestInAppMessageRefresh();
            appboyInAppRefresh = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppboyInAppMessageManager.getInstance().unregisterInAppMessageManager(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        app.getAppboy().closeSession(this);
    }

    /**
     * A null driver counts as allowed, so messages can appear before any driver is cached.
     */
    protected boolean isInAppMessageAllowed() {
        Driver driver = cache.getDriver();
        return driver == null || driver.getCurrentJob() == null;
    }

    protected boolean isActivityHandlingBackButton() {
        return true;
    }

    protected void removeFragment(int fragmentId) {
        removeFragment(fragmentId, this);
    }

    /**
     * Static so it works for any FragmentActivity; returns false when nothing is attached under
     * that id.
     */
    protected static boolean removeFragment(int fragmentId, FragmentActivity activity) {
        boolean removed = false;
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(fragmentId);
        if (fragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fragment);
            // commitAllowingStateLoss does not throw when state has already been saved, but the
            // removal may then be lost if the activity is restored.
            ft.commitAllowingStateLoss(); // remove fragment immediately
            removed = true;
        }
        return removed;
    }

    /**
     * Starts the services, stores the username for the next login, and syncs pre-booked jobs
     * before replacing this screen with HomeActivity.
     */
    protected void onSuccessfulLogin(HailoDriverApplication app, String loginUsername) {
        app.startServices(true);
        app.getPreferences().setDriverLastLoginUsername(loginUsername);
        app.syncPreBookedAcceptedJobs();
        finish();
        startActivity(new Intent(app, HomeActivity.class));
    }
}
