// Stand-in for the Appboy SDK's IAppboyNavigator: where news feed and link taps lead.
package com.appboy;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

public interface IAppboyNavigator {

    void gotoNewsFeed(Context context, Bundle extras);

    void gotoURI(Context context, Uri uri, Bundle extras);
}
