package com.melsatix.mission.base.interfaces;

import java.io.Serializable;

/**
 * A message on the hub. A follower may respond on it; the publisher reads the response from the
 * message that publish returned.
 */
public interface IMessage extends Serializable {
    String getType();

    String getHashtag();

    String getPublisherId();

    Serializable getPayload();

    boolean isSend();

    void respondWith(Serializable response);

    Serializable getResponse();
}
