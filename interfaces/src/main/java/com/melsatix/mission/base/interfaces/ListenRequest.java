/*
 * An immutable request that ties a follower and its action to either a hashtag or a publisher id.
 */
package com.melsatix.mission.base.interfaces;

import java.util.function.Consumer;

/**
 * Asks the hub to run an action for a follower, by hashtag or by publisher.
 */
public class ListenRequest<T> {
    protected final String hashtag;
    /**
     * Null when following a hashtag, as IFollow.subscribe passes it; when following a publisher,
     * the hashtag is null instead.
     */
    protected final String publisherId;
    protected final IFollow subscriber;
    protected final Consumer<T> action;

    public ListenRequest(String hashtag, String publisherId, IFollow subscriber, Consumer<T> action) {
        this.hashtag = hashtag;
        this.publisherId = publisherId;
        this.subscriber = subscriber;
        // May be null when the request only names what to unsubscribe.
        this.action = action;
    }

    public String getHashtag() { return hashtag; }

    public String getPublisherId() { return publisherId; }

    public IFollow getSubscriber() { return subscriber; }

    public Consumer<T> getAction() { return action; }
}
