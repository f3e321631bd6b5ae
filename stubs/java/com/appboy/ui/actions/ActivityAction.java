// Stand-in for the Appboy SDK's ActivityAction: starts an activity from any context.
package com.appboy.ui.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class ActivityAction {

    private final Intent intent;

    public ActivityAction(Intent intent) {
        this.intent = intent;
    }

    public void execute(Context context) {
        Intent start = new Intent(intent);
        if (!(context instanceof Activity)) {
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(start);
    }
}
