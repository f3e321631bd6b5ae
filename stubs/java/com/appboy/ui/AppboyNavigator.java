// Stand-in for the Appboy SDK's default AppboyNavigator: a link opens whatever views it; there is
// no Appboy news feed screen in this build, so the feed leads nowhere.
package com.appboy.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.appboy.IAppboyNavigator;
import com.appboy.ui.actions.ActivityAction;

public class AppboyNavigator implements IAppboyNavigator {

    @Override
    public void gotoNewsFeed(Context context, Bundle extras) {
    }

    @Override
    public void gotoURI(Context context, Uri uri, Bundle extras) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (extras != null) {
            intent.putExtras(extras);
        }
        new ActivityAction(intent).execute(context);
    }
}
