// Stand-in for the Appboy SDK's IAppboy: the marketing client's calls the app makes.
package com.appboy;

import android.app.Activity;

import com.appboy.events.FeedUpdatedEvent;
import com.appboy.events.IEventSubscriber;

public interface IAppboy {

    boolean openSession(Activity activity);

    boolean closeSession(Activity activity);

    boolean changeUser(String userId);

    AppboyUser getCurrentUser();

    void setAppboyNavigator(IAppboyNavigator navigator);

    boolean logPushNotificationOpened(String campaignId);

    void requestInAppMessageRefresh();

    void subscribeToFeedUpdates(IEventSubscriber<FeedUpdatedEvent> subscriber);

    <T> void removeSingleSubscription(IEventSubscriber<T> subscriber, Class<T> eventClass);

    void requestFeedRefresh();
}
