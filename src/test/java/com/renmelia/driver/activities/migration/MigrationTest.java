package com.renmelia.driver.activities.migration;

import static com.renmelia.driver.StandIn.dialog;
import static com.renmelia.driver.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;
import com.renmelia.driver.activities.LauncherActivity;
import com.renmelia.driver.activities.home.HomeActivity;
import com.renmelia.driver.fragments.home.OnShift;
import com.renmelia.standin.host.SystemHost;
import com.renmelia.utils.MyTaxiUtils;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    /** The partner app and its migration service, as MyTaxiUtils addresses them. */
    private static final String PARTNER = "taxi.android.driver";
    private static final String PARTNER_SERVICE = "com.mytaxi.driver.feature.migration.service.MigrationService";

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void aDriverWithoutCarPicksItAndIsMigrated() {
        standIn.server.setProfileValue("1002", "migration", "soft");
        standIn.server.setProfileValue("1002", "manufacturer", "");
        standIn.server.setProfileValue("1002", "model", "");
        standIn.signIn("+447700900002", "bob-pass");

        Activity tour = openDeepLink("soft_migrate");
        assertEquals(MigrationInfoActivity.class, tour.getClass());
        assertEquals(3, ((ViewPager) tour.findViewById(R.id.migration_info_view_pager)).getAdapter().getCount());
        tour.findViewById(R.id.migration_info_migrate_button).performClick();

        Activity terms = standIn.openStarted();
        assertEquals(MigrateTCActivity.class, terms.getClass());
        assertTrue(((TextView) terms.findViewById(R.id.migration_message)).getText().length() > 0);
        terms.findViewById(R.id.migration_tc_continue).performClick();

        Activity cars = standIn.openStarted();
        assertEquals(CarSelectionActivity.class, cars.getClass());
        ListView list = cars.findViewById(R.id.car_selection_list);
        assertEquals("[Toyota, Ford, Skoda]", names(list));
        tap(list, 1);
        assertEquals("[Galaxy, Mondeo]", names(list));
        tap(list, 1);

        Activity migrate = standIn.openStarted();
        assertEquals(MigrateActivity.class, migrate.getClass());
        StandIn.runUntil(() -> "migrated".equals(standIn.server.profileValue("1002", "migration")));
        assertEquals("Ford", standIn.server.profileValue("1002", "manufacturer"));
        assertEquals("Mondeo", standIn.server.profileValue("1002", "model"));
        StandIn.runUntil(() -> migrate.findViewById(R.id.migration_install_open_button).isShown());
        assertEquals(migrate.getString(R.string.install_my_taxi),
                ((TextView) migrate.findViewById(R.id.migration_install_open_button)).getText().toString());
        assertTrue(standIn.app.getCache().getDriver().isMigrated(standIn.app));
        StandIn.runUntil(() -> events().contains("migrationCompleted"));
        assertTrue(events().containsAll(java.util.Arrays.asList("viewMigrationTour", "viewTermsPage",
                "migrationInProgress")));
    }

    @Test
    public void aDriverWhoPutsTheMoveOffAtTheTermsGetsJobOffersBack() {
        standIn.server.setProfileValue("1001", "migration", "soft");
        OnShift driver = new OnShift(standIn);
        driver.start();
        driver.click(R.id.migration_layout);
        assertEquals("reason_in_migration", standIn.app.getPreferences().getAutoRejectOffersReason());

        Activity tour = standIn.openStarted();
        assertEquals(MigrationInfoActivity.class, tour.getClass());
        tour.findViewById(R.id.migration_info_migrate_button).performClick();
        Activity terms = standIn.openStarted();
        assertEquals(MigrateTCActivity.class, terms.getClass());
        terms.findViewById(R.id.migrate_tc_cancel).performClick();
        assertTrue(terms.isFinishing());
        assertNull(standIn.app.getPreferences().getAutoRejectOffersReason());
    }

    @Test
    public void theServerRefusesADriverItDoesNotMigrateOrHasMigratedAlready() {
        // The server does not migrate Alice: a permanent failure, which offers a new account.
        standIn.signIn("+447700900001", "alice-pass");
        Activity migrate = migrateFromDeepLink();
        DialogFragment failed = dialog(migrate, "failed_mytaxi_dialog");
        assertEquals(migrate.getString(R.string.transfer_failed_dots), text(failed, R.id.tv_title));
        TextView newAccount = failed.getDialog().findViewById(R.id.group_vertical_buttons).findViewById(R.id.button_one);
        assertEquals(migrate.getString(R.string.new_mytaxi_account), newAccount.getText().toString());
        newAccount.performClick();
        Intent store = shadowOf(standIn.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("market://details?id="));
        assertEquals("", standIn.server.profileValue("1001", "migration") == null ? ""
                : standIn.server.profileValue("1001", "migration"));

        // Bob has moved already: no migration is needed, he logs in to the new app.
        standIn.server.setProfileValue("1002", "migration", "migrated");
        standIn.signIn("+447700900002", "bob-pass");
        migrate = migrateFromDeepLink();
        DialogFragment already = dialog(migrate, "migrated_dialog");
        assertEquals(migrate.getString(R.string.migration_not_required), text(already, R.id.tv_title));
        assertEquals(migrate.getString(R.string.login_to_mytaxi),
                ((TextView) already.getDialog().findViewById(R.id.button_one)).getText().toString());
    }

    @Test
    public void aTerminatedDriverIsSentToTheNewApp() {
        standIn.server.setProfileValue("2001", "migration", "terminated");
        standIn.signIn("+353870000001", "ciara-pass");
        Activity home = standIn.launch();
        assertEquals(HomeActivity.class, home.getClass());

        Activity blocked = standIn.openStarted();
        assertEquals(MigrationDriverTerminatedActivity.class, blocked.getClass());
        DialogFragment dialog = dialog(blocked, "migrate_terminated");
        TextView button = dialog.getDialog().findViewById(R.id.button);
        assertEquals(blocked.getString(R.string.install_my_taxi), button.getText().toString());
        assertTrue(text(dialog, R.id.description).length() > 0);
        button.performClick();
        assertTrue(shadowOf(standIn.app).getNextStartedActivity().getDataString().startsWith("market://details?id="));
        // Offers stay off while the driver is blocked.
        assertEquals("reason_in_migration", standIn.app.getPreferences().getAutoRejectOffersReason());
    }

    @Test
    public void thePartnerAppHandsTheTokenBackAndTheDriverIsSignedInOnShift() throws Exception {
        standIn.server.setProfileValue("1001", "migration", "migrated");
        standIn.signIn("+447700900001", "alice-pass");
        // The partner app holds the token that it was handed; this app has lost its own.
        String token = standIn.app.getPreferences().getApiToken();
        standIn.app.getPreferences().setApiToken(null);
        standIn.app.getCache().setDriver(null);
        installPartnerApp();
        standIn.app.getPreferences().setSkipTour(true);

        standIn.launch();
        Intent check = sentToPartner();
        assertEquals("taxi.android.driver.action.CHECK", check.getAction());
        assertFalse(check.hasExtra("taxi.android.driver.extra.TOKEN"));

        standIn.app.startService(new Intent("com.renmelia.driver.action.CHECK_RESPONSE")
                .setClass(standIn.app, com.renmelia.driver.services.MigrationService.class)
                .putExtra("taxi.android.driver.extra.TOKEN", MyTaxiUtils.encryptToken(token))
                .putExtra("taxi.android.driver.extra.FREE", true));
        StandIn.runUntil(() -> standIn.app.getCache().getDriver() != null
                && standIn.app.getCache().getDriver().isOnShift());
        assertEquals("1001", standIn.app.getCache().getDriver().getDriverId());
        assertEquals(standIn.server.shiftId("1001"), standIn.app.getCache().getDriver().getShiftId());
        // The messaging bridge carries the new session: a message reaches the app, which acknowledges it.
        String id = standIn.server.push("1001", new JSONObject().put("type", "ping"));
        StandIn.runUntil(() -> standIn.server.acks("1001").contains(id));

        // On shift and migrated, the driver's state and new token go to the partner app.
        Intent sync = sentToPartner();
        assertEquals("taxi.android.driver.action.SYNC", sync.getAction());
        assertEquals(standIn.app.getPreferences().getApiToken(),
                MyTaxiUtils.decryptToken(sync.getStringExtra("taxi.android.driver.extra.TOKEN")));
        assertEquals("+447700900001", sync.getStringExtra("taxi.android.driver.extra.USER"));
        assertTrue(sync.getBooleanExtra("taxi.android.driver.extra.FREE", false));
    }

    /** The partner app as this device's package manager knows it, with its migration service. */
    private void installPartnerApp() {
        PackageInfo partner = new PackageInfo();
        partner.packageName = PARTNER;
        partner.applicationInfo = new ApplicationInfo();
        partner.applicationInfo.packageName = PARTNER;
        ServiceInfo service = new ServiceInfo();
        service.name = PARTNER_SERVICE;
        service.packageName = PARTNER;
        service.applicationInfo = partner.applicationInfo;
        service.exported = true;
        partner.services = new ServiceInfo[] {service};
        shadowOf(standIn.app.getPackageManager()).installPackage(partner);
    }

    /** The one intent that this app sent to the partner app's service. */
    private static Intent sentToPartner() {
        List<Intent> sent = new ArrayList<>();
        StandIn.runUntil(() -> sent.addAll(SystemHost.takeStartedElsewhere()) || !sent.isEmpty());
        assertEquals(1, sent.size());
        assertEquals(new ComponentName(PARTNER, PARTNER_SERVICE), sent.get(0).getComponent());
        return sent.get(0);
    }

    /** Deep link, tour, terms: the migration screen of a driver whose car is in the profile. */
    private Activity migrateFromDeepLink() {
        Activity tour = openDeepLink("soft_migrate");
        tour.findViewById(R.id.migration_info_migrate_button).performClick();
        Activity terms = standIn.openStarted();
        terms.findViewById(R.id.migration_tc_continue).performClick();
        Activity migrate = standIn.openStarted();
        assertEquals(MigrateActivity.class, migrate.getClass());
        return migrate;
    }

    /** The driver taps a deep link (as a push notification carries it); returns the screen it opens. */
    private Activity openDeepLink(String authority) {
        Uri uri = Uri.parse(standIn.app.getString(R.string.crm_deep_link_schema) + "://" + authority);
        standIn.open(Robolectric.buildActivity(LauncherActivity.class, new Intent(Intent.ACTION_VIEW, uri)));
        Activity home = standIn.openStarted();
        assertEquals(HomeActivity.class, home.getClass());
        return standIn.openStarted();
    }

    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (JSONObject event : standIn.server.records("event")) {
            events.add(event.optString("event"));
        }
        return events;
    }

    private static String names(ListView list) {
        StandIn.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return names.toString();
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(null, position, position);
    }
}
