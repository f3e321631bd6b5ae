// Stand-in for the Appboy SDK's FeedUpdatedEvent: the news feed after a refresh.
package com.appboy.events;

public class FeedUpdatedEvent {

    private final int unreadCardCount;

    public FeedUpdatedEvent(int unreadCardCount) {
        this.unreadCardCount = unreadCardCount;
    }

    public int getUnreadCardCount() {
        return unreadCardCount;
    }
}
