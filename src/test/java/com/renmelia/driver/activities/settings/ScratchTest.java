package com.renmelia.driver.activities.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.renmelia.driver.R;
import com.renmelia.driver.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Rule
    public StandIn standIn = new StandIn();

    static void dump(FragmentActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            System.out.println("FRAG " + f.getClass() + " " + f.getTag());
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                View v = ((DialogFragment) f).getDialog().getWindow().getDecorView();
                dumpView(v, "  ");
            }
        }
    }
    static void dumpView(View v, String ind) {
        String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        String id = v.getId() > 0 ? safeName(v) : "";
        System.out.println(ind + v.getClass().getSimpleName() + " " + id + t + (v.getVisibility()==View.VISIBLE?"":" (hidden)"));
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dumpView(g.getChildAt(i), ind + "  ");
        }
    }
    static String safeName(View v) { try { return v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { return "#" + v.getId(); } }

    @Test
    public void systemStatus() {
        new com.renmelia.driver.services.blocking_tasks.LoginTask(standIn.app, true, com.renmelia.driver.constants.BroadcastActions.LOGIN, null, "+447700900001", "alice-pass", standIn.app.getPreferences().getDeviceId(),
                "51.5308", "-0.1238", "10", null, true).execute();
        StandIn.runUntil(() -> standIn.app.getCache().getDriver() != null);
        System.out.println("SHIFT " + standIn.app.getCache().getDriver().getShiftId());
        standIn.app.getPreferences().setHmsEndpoint("http://127.0.0.1:1");
        com.renmelia.utils.Log.setShowLogsInSystemConsole(true); org.robolectric.shadows.ShadowLog.stream = System.out;
        android.location.LocationManager lm = (android.location.LocationManager) standIn.app.getSystemService(android.content.Context.LOCATION_SERVICE);
        android.location.Location l = new android.location.Location("gps"); l.setLatitude(51.5308); l.setLongitude(-0.1238); l.setAccuracy(5); l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        Activity home = standIn.launch();
        System.out.println("SCREEN " + home.getClass());
        System.out.println("LAST " + standIn.app.getHailoLocationClient().getLastLocation() + " enabled " + lm.isProviderEnabled("gps") + " " + lm.getProviders(true));
        try { StandIn.runUntil(() -> { shadowOf(lm).simulateLocation(l); return standIn.server.records("event").size() > 0; }); } catch (Throwable t) {
          try { java.lang.reflect.Field f = com.renmelia.driver.services.TransactionManagerService.class.getDeclaredField("runnablesThread"); f.setAccessible(true); Thread th = (Thread) f.get(null);
            System.out.println("RT " + th + " " + (th == null ? "" : th.getState() + " alive " + th.isAlive()));
            if (th != null) for (StackTraceElement e : th.getStackTrace()) System.out.println("   " + e);
          } catch (Exception e) { throw new RuntimeException(e); }
          throw t; }
        System.out.println("EVENTS " + standIn.server.records("event"));
        Activity next = standIn.openStarted();
        System.out.println("SCREEN " + next.getClass());
        dump((FragmentActivity) next);
    }

    public void profileLogout() {
        standIn.signIn("+447700900001", "alice-pass");
        Activity home = standIn.launch();
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.LEFT, false); System.out.println("OPEN " + drawer.isDrawerOpen(Gravity.LEFT));
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.navdraw_name).performClick();
        Activity profile = standIn.openStarted();
        System.out.println("SCREEN " + profile.getClass());
        profile.findViewById(R.id.logout).performClick();
        ShadowLooper.idleMainLooper();
        dump((FragmentActivity) profile);
        DialogFragment d = (DialogFragment) ((FragmentActivity) profile).getSupportFragmentManager().findFragmentByTag("standard_two_buttons_dialog");
        d.getDialog().findViewById(R.id.button_one).performClick();
        StandIn.runUntil(() -> profile.isFinishing());
        System.out.println("TOKEN " + standIn.app.getPreferences().getApiToken() + " driver " + standIn.app.getCache().getDriver());
        org.robolectric.Robolectric.buildActivity(home.getClass()); 
        // resume home
        Activity next = null;
        try { next = standIn.openStarted(); } catch (Throwable t) { System.out.println("NONE " + t); }
        System.out.println("SCREEN " + (next == null ? null : next.getClass()));
    }
}
