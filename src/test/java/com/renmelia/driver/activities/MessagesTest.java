/*
 * Checks what reaches the driver from outside the app: news cards counted in the drawer and listed
 * in the feed, push messages shown as dialogs, and upgrade prompts raised at sign-in. A push goes
 * in as a broadcast and comes out as one notification, whose saved intent tapPush opens as the tap
 * would. Each later screen is opened from the intent the app started, through StandIn.openStarted,
 * or by hand where the test needs its controller.
 */
package com.renmelia.driver.activities;

import static com.renmelia.driver.StandIn.dialog;
import static com.renmelia.driver.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.appboy.Appboy;
import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.driver.activities.home.HomeActivity;
import com.renmelia.driver.activities.news.NewsFeedActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void theDrawerCountsUnreadNewsWhichTheFeedShows() {
        standIn.signIn("+447700900001", "alice-pass");
        // The two cards are posted before home opens, so the drawer's count has them both when it
        // is first filled in.
        Appboy appboy = Appboy.getInstance(standIn.app);
        appboy.postCard("Airport queue", "Heathrow T5 is short of drivers");
        appboy.postCard("New tariff", "Fares change on Monday");
        Activity home = standIn.launch();
        TextView count = home.findViewById(R.id.navdraw_newsfeed_count);
        // The count is checked only once it shows, after runUntil has let the app set it.
        StandIn.runUntil(() -> count.getVisibility() == View.VISIBLE);
        assertEquals("2", count.getText().toString());

        Activity news = standIn.openFromDrawer(home, R.id.navdraw_item_newsfeed, NewsFeedActivity.class);
        ListView cards = news.findViewById(android.R.id.list);
        assertEquals(2, cards.getAdapter().getCount());
        // The card posted last comes first, and each item is its title and its text joined by a
        // newline.
        assertEquals("New tariff\nFares change on Monday", cards.getAdapter().getItem(0));

        // Pausing and resuming home after the feed has been seen makes the app count again; with
        // both cards read, the count is hidden.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        StandIn.runUntil(() -> count.getVisibility() == View.GONE);
    }

    @Test
    public void aPushMessageShowsItsTextAndOpensItsLink() {
        standIn.signIn("+447700900001", "alice-pass");
        // tapPush delivers this as a Cloud Messaging receive broadcast and opens the one
        // notification that results.
        Activity dialogScreen = tapPush(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", "Road closed")
                .putExtra("message", "Oxford Street is closed until 6pm")
                .putExtra("link", "https://www.site.example/news/oxford-street"));
        assertEquals(PushNotificationDialogActivity.class, dialogScreen.getClass());
        DialogFragment dialog = dialog(dialogScreen, "standard_two_buttons_dialog");
        assertEquals("Road closed", text(dialog, R.id.tv_title));
        assertEquals("Oxford Street is closed until 6pm", text(dialog, R.id.tv_body));

        // The second button opens the push's link in WebviewActivity.
        dialog.getDialog().findViewById(R.id.button_two).performClick();
        Activity web = standIn.openStarted();
        assertEquals(WebviewActivity.class, web.getClass());
        // The WebView is the first child of the view with id webview, not that view itself.
        WebView webView = (WebView) ((android.view.ViewGroup) web.findViewById(R.id.webview)).getChildAt(0);
        assertEquals("https://www.site.example/news/oxford-street", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aPushWithADeepLinkOpensTheNewsFeedFromTheStart() {
        standIn.signIn("+447700900001", "alice-pass");
        // The uri is the app's own deep-link scheme plus "://newsfeed". The app goes through the
        // launcher and home before the feed, and each openStarted opens the next of these in the
        // order they were started.
        Activity first = tapPush(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "Read the news")
                .putExtra("uri", standIn.app.getString(R.string.crm_deep_link_schema) + "://newsfeed"));
        assertEquals(PushNotificationDialogActivity.class, first.getClass());
        assertEquals(LauncherActivity.class, standIn.openStarted().getClass());
        assertEquals(HomeActivity.class, standIn.openStarted().getClass());
        assertEquals(NewsFeedActivity.class, standIn.openStarted().getClass());
    }

    @Test
    public void anOutdatedAppIsSentToUpgradeWhenSigningIn() throws Exception {
        // With the last flag false, tapping update leads to the store below; the next test sets it
        // true and gets a download instead.
        standIn.server.requireVersion("2.0", "https://www.site.example/driver-app",
                "https://www.site.example/driver-app.apk", false);
        standIn.locate(51.5308, -0.1238);
        StandIn.signInOnScreen(standIn.openSignIn(), "+447700900001", "alice-pass");

        Activity upgrade = standIn.openStarted();
        assertEquals(ErrorDialogUpgradeActivity.class, upgrade.getClass());
        assertEquals("https://www.site.example/driver-app", upgrade.getIntent().getStringExtra("extra_upgrade_url"));
        // The app marks that it needs an update and keeps no API token, so the driver is left
        // signed out.
        assertTrue(standIn.app.getCache().needsUpdate());
        DialogFragment dialog = dialog(upgrade, "one_button_dialog");
        assertEquals(upgrade.getString(R.string.update_avail), text(dialog, R.id.tv_title));
        TextView update = dialog.getDialog().findViewById(R.id.button_one);
        assertEquals(upgrade.getString(R.string.update), update.getText().toString());
        update.performClick();
        Intent store = shadowOf(standIn.app).getNextStartedActivity();
        // The store link uses the app's package id, not the upgrade URL passed in the extra.
        assertEquals("market://details?id=com.renmelia.driver", store.getDataString());
        assertEquals(null, standIn.app.getPreferences().getApiToken());
    }

    @Test
    public void theDownloadedUpgradeIsInstalledAfterTheScreenIsRecreated() throws Exception {
        standIn.server.requireVersion("2.0", "https://www.site.example/driver-app",
                "https://www.site.example/driver-app.apk", true);
        standIn.locate(51.5308, -0.1238);
        StandIn.signInOnScreen(standIn.openSignIn(), "+447700900001", "alice-pass");
        // peekNextStartedActivity waits without taking the intent, so getNextStartedActivity can
        // take it below. The controller is built by hand so that the test can call recreate on it,
        // which openStarted would not allow.
        StandIn.runUntil(() -> shadowOf(standIn.app).peekNextStartedActivity() != null);
        ActivityController<ErrorDialogUpgradeActivity> upgrade = Robolectric.buildActivity(
                ErrorDialogUpgradeActivity.class, shadowOf(standIn.app).getNextStartedActivity());
        standIn.open(upgrade);
        dialog(upgrade.get(), "one_button_dialog").getDialog().findViewById(R.id.button_one).performClick();

        // The device turns while the APK downloads; the system's download manager then finishes it.
        upgrade.recreate();
        DownloadManager downloads = (DownloadManager) standIn.app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request after recreate shows that the rebuilt screen did not queue the
        // download again.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        Cursor request = downloads.query(new DownloadManager.Query());
        assertTrue(request.moveToFirst());
        // The request is found by the id from the query's cursor and marked successful, as the
        // download manager would mark it on finishing.
        shadowOf(shadowOf(downloads).getRequest(request.getLong(request.getColumnIndex(DownloadManager.COLUMN_ID))))
                .setStatus(DownloadManager.STATUS_SUCCESSFUL);
        request.close();
        standIn.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // getNextStartedActivity takes each started intent in turn, so any other intents are
        // passed over until one has the APK's package-archive type, which is the install.
        StandIn.runUntil(() -> {
            Intent next = shadowOf(standIn.app).getNextStartedActivity();
            return next != null && "application/vnd.android.package-archive".equals(next.getType());
        });
    }

    /** Google Cloud Messaging delivers the push; the driver taps its notification. */
    private Activity tapPush(Intent push) {
        // setPackage limits the broadcast to the app's own receivers.
        standIn.app.sendBroadcast(push.setPackage(standIn.app.getPackageName()));
        NotificationManager notifications = (NotificationManager) standIn.app.getSystemService(Context.NOTIFICATION_SERVICE);
        StandIn.runUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        // Exactly one notification must result from the push, so get(0) is the one the driver
        // taps.
        assertEquals(1, shown.size());
        // The notification's PendingIntent is read for its saved intent, and building the screen
        // from it stands for the system handling the tap.
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(PushNotificationDialogActivity.class.getName(), open.getComponent().getClassName());
        return standIn.open(Robolectric.buildActivity(PushNotificationDialogActivity.class, open));
    }
}
