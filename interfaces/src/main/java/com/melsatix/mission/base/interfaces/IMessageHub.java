/*
 * Declares the hub contract: publish and send each either take a built message or build one from a
 * sender, hashtag and payload, and return that message. Followers register by hashtag or by
 * publisher, and matching calls remove them.
 */
package com.melsatix.mission.base.interfaces;

import java.io.Serializable;

/**
 * Carries messages from publishers to the followers of a hashtag or of a publisher.
 */
public interface IMessageHub {
    IMessage publish(IMessage message);

    IMessage publish(ISend publisher, String hashtag, Serializable payload);

    IMessage send(IMessage message);

    IMessage send(ISend sender, String hashtag, Serializable payload);

    void subscribeHashtag(ListenRequest<IMessage> listenRequest);

    void subscribePublisher(ListenRequest<IMessage> listenRequest);

    void unsubscribeHashtag(ListenRequest<IMessage> listenRequest);

    void unsubscribePublisher(ListenRequest<IMessage> listenRequest);

    void listenHashtag(ListenRequest<IMessage> listenRequest);

    void listenPublisher(ListenRequest<IMessage> listenRequest);

    void stopListeningHashtag(ListenRequest<IMessage> listenRequest);

    void stopListeningPublisher(ListenRequest<IMessage> listenRequest);

    /**
     * Does nothing by default, so a hub needs no start call unless it overrides this.
     */
    default void start() {
    }
}
