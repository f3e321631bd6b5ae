/*
 * Keeps the device and wifi awake while active and warns once when the battery runs low.
 * acquireLocks takes a partial wake lock, turns wifi on and takes a full wifi lock, and registers
 * a battery receiver. Each is created only when its field is null, so repeated calls do not stack.
 * releaseLocks releases each one and nulls its field, so a later acquire starts fresh.
 */
package com.renmelia.driver.power;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.renmelia.driver.HailoDriverApplication;
import com.renmelia.driver.R;
import com.renmelia.driver.activities.ErrorDialogActivity;
import com.renmelia.utils.Log;

/**
 * Manages the wake lock and wifi lock that keep the device awake, and warns about low battery
 */
public class HailoPowerManager {
	
	private static final String TAG = HailoPowerManager.class.getSimpleName();
	
	private final PowerManager powerManager;
	private final WifiManager wifiManager;
	private final HailoDriverApplication app;

	private PowerManager.WakeLock powerLock;
	private WifiManager.WifiLock wifiLock;
	
	private PowerLevelReceiver powerLevelReceiver;
	/**
	 * Set when the low-battery dialog is shown so that it appears once per discharge; the receiver
	 * clears it again while charging above the threshold.
	 */
	private boolean hasSeenLowBatteryWarning;

	public HailoPowerManager(HailoDriverApplication app) {
		this.hasSeenLowBatteryWarning = false;
		this.app = app;
		this.powerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		this.wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	}

	public void acquireLocks() {
		if (powerLock == null) {
			powerLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Hailo Driver PowerLock");
			powerLock.acquire();
		}
		
		if (wifiLock == null) {
			try {
				// If enabling wifi or taking the lock throws, wifiLock stays null and the next
				// acquireLocks call tries again.
				wifiManager.setWifiEnabled(true);
				wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Hailo Wifi Lock");
				wifiLock.acquire();
			} catch (Exception e) {
				Log.e(TAG, "Failed to enable wifi ", e);
			}
		}
		
		if (powerLevelReceiver == null) {
			powerLevelReceiver = new PowerLevelReceiver();
			// Battery-changed broadcasts are sticky, so registering also delivers the current
			// battery state right away.
			app.registerReceiver(powerLevelReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}
	}

	public void releaseLocks() {
		if (powerLock != null) {
			powerLock.release();
			powerLock = null;
		}
				
		if (wifiLock != null) {
			wifiLock.release();
			wifiLock = null;
		}
		
		if (powerLevelReceiver != null) {
			app.unregisterReceiver(powerLevelReceiver);
			powerLevelReceiver = null;
		}
	}
	
	private class PowerLevelReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			if (level != -1 && scale != -1) {
				float batteryPct = level / (float) scale;
				// Charging, full or a missing status rearms the warning only above 25.5%, a margin
				// over the 25% trigger so a level hovering at the limit does not flip the flag.
				// Example: 25 of 100 while discharging gives 0.25 and shows the dialog, and it
				// rearms only from 26 of 100 while charging.
				if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL || status == -1) {
					if (batteryPct > .255f) {
						hasSeenLowBatteryWarning = false;
					}
				} else {
					if (!hasSeenLowBatteryWarning && batteryPct <= .25f) {
						hasSeenLowBatteryWarning = true;
						// The receiver's context is not an activity, so the new-task flag is
						// needed to start the dialog activity.
						context.startActivity(new Intent(context, ErrorDialogActivity.class)
				        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				        .putExtra("extra_dialog_header", R.string.phone_battery_low)
				        .putExtra("extra_dialog_body", R.string.your_device_running_out_of_battery));
					}
				}
			}
		}
	}
}
