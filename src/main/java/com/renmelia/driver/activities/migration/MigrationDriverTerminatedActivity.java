/*
 * Shows a blocking dialog for a terminated migrated driver and swallows the back key, so the
 * activity offers no exit of its own.
 */
package com.renmelia.driver.activities.migration;

import android.os.Bundle;
import android.view.KeyEvent;

import com.renmelia.driver.activities.BaseActivitySecure;
import com.renmelia.driver.ui.dialogs.MigratedBlockedDialogFragment;

public class MigrationDriverTerminatedActivity extends BaseActivitySecure {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MigratedBlockedDialogFragment migratedBlockedDialogFragment = new MigratedBlockedDialogFragment();
		migratedBlockedDialogFragment.show(getSupportFragmentManager(), "migrate_terminated");
	}

	@Override
	public void onBackPressed() {
		// Do nothing.
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Disable back button
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Returning true consumes the key, so the default back handling never runs.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
