package com.melsatix.mission.base.interfaces;

import java.io.Serializable;

/**
 * A publisher on a message hub. Each default hands the message on to the hub and returns it, so
 * that the publisher can read a follower's response from it.
 */
public interface ISend {
    IMessageHub getMessageHub();

    String getPublisherId();

    default IMessage publish(String hashtag, Serializable payload) {
        return getMessageHub().publish(this, hashtag, payload);
    }

    default IMessage publish(IMessage message) {
        return getMessageHub().publish(message);
    }

    default IMessage send(IMessage message) {
        return getMessageHub().send(message);
    }
}
