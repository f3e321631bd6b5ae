// Stand-in for the Appboy SDK's Appboy client: keeps its users (the current one, starting
// anonymous), the session (a new one opens unless another activity holds it or one closed less than
// ten seconds ago), opened push campaigns, each user's news feed cards and the feed's subscribers in
// memory, one client per application. There is no Appboy server: postCard does what a campaign does
// there, and no in-app message arrives.
package com.appboy;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.appboy.events.FeedUpdatedEvent;
import com.appboy.events.IEventSubscriber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Appboy implements IAppboy {

    private static final long SESSION_TIMEOUT_MILLIS = 10000L;

    private static Appboy instance;

    /** A news feed card; it counts as unread until the feed has shown it. */
    public static final class Card {
        public final String title;
        public final String description;
        boolean read;

        Card(String title, String description) {
            this.title = title;
            this.description = description;
        }
    }

    private final Context application;
    private final Map<String, List<Card>> feeds = new HashMap<String, List<Card>>();

    private final Map<String, AppboyUser> users = new HashMap<String, AppboyUser>();
    private final Set<Activity> sessionActivities = new HashSet<Activity>();
    private final List<IEventSubscriber<FeedUpdatedEvent>> feedSubscribers =
            new ArrayList<IEventSubscriber<FeedUpdatedEvent>>();
    private AppboyUser currentUser = new AppboyUser(null);
    private IAppboyNavigator navigator;
    private long lastSessionClose = -1;

    private Appboy(Context application) {
        this.application = application;
    }

    public static synchronized Appboy getInstance(Context context) {
        if (instance == null || instance.application != context.getApplicationContext()) {
            instance = new Appboy(context.getApplicationContext());
        }
        return instance;
    }

    /** What a news feed campaign does on Appboy's server: the card joins the current user's feed. */
    public synchronized void postCard(String title, String description) {
        feed().add(new Card(title, description));
    }

    /** The current user's cards, newest first; showing them marks them read. */
    public synchronized List<Card> showFeed() {
        List<Card> cards = new ArrayList<Card>(feed());
        java.util.Collections.reverse(cards);
        for (Card card : cards) {
            card.read = true;
        }
        return cards;
    }

    private List<Card> feed() {
        List<Card> feed = feeds.get(String.valueOf(currentUser.getUserId()));
        if (feed == null) {
            feed = new ArrayList<Card>();
            feeds.put(String.valueOf(currentUser.getUserId()), feed);
        }
        return feed;
    }

    /** True when this opens a new session. */
    @Override
    public synchronized boolean openSession(Activity activity) {
        boolean resumes = !sessionActivities.isEmpty() || (lastSessionClose >= 0
                && SystemClock.elapsedRealtime() - lastSessionClose < SESSION_TIMEOUT_MILLIS);
        sessionActivities.add(activity);
        if (resumes) {
            return false;
        }
        return true;
    }

    @Override
    public synchronized boolean closeSession(Activity activity) {
        if (!sessionActivities.remove(activity)) {
            return false;
        }
        if (sessionActivities.isEmpty()) {
            lastSessionClose = SystemClock.elapsedRealtime();
        }
        return true;
    }

    /** False when the user is already the current one. */
    @Override
    public synchronized boolean changeUser(String userId) {
        if (userId == null || userId.equals(currentUser.getUserId())) {
            return false;
        }
        AppboyUser user = users.get(userId);
        if (user == null) {
            user = new AppboyUser(userId);
            users.put(userId, user);
        }
        currentUser = user;
        return true;
    }

    @Override
    public synchronized AppboyUser getCurrentUser() {
        return currentUser;
    }

    @Override
    public synchronized void setAppboyNavigator(IAppboyNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public synchronized boolean logPushNotificationOpened(String campaignId) {
        if (campaignId == null || campaignId.isEmpty()) {
            return false;
        }
        return true;
    }

    @Override
    public void requestInAppMessageRefresh() {
        // No Appboy server: no in-app message arrives.
    }

    @Override
    public synchronized void subscribeToFeedUpdates(IEventSubscriber<FeedUpdatedEvent> subscriber) {
        feedSubscribers.add(subscriber);
    }

    @Override
    public synchronized <T> void removeSingleSubscription(IEventSubscriber<T> subscriber, Class<T> eventClass) {
        if (eventClass == FeedUpdatedEvent.class) {
            feedSubscribers.remove(subscriber);
        }
    }

    /** Tells every subscriber the feed's unread count. */
    @Override
    public void requestFeedRefresh() {
        List<IEventSubscriber<FeedUpdatedEvent>> subscribers;
        FeedUpdatedEvent event;
        synchronized (this) {
            subscribers = new ArrayList<IEventSubscriber<FeedUpdatedEvent>>(feedSubscribers);
            int unread = 0;
            for (Card card : feed()) {
                unread += card.read ? 0 : 1;
            }
            event = new FeedUpdatedEvent(unread);
        }
        for (IEventSubscriber<FeedUpdatedEvent> subscriber : subscribers) {
            subscriber.trigger(event);
        }
    }
}
