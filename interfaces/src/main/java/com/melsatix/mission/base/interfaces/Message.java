/*
 * A plain message with a fixed type, hashtag, publisher id and payload; only the response changes
 * after construction.
 */
package com.melsatix.mission.base.interfaces;

import java.io.Serializable;

public class Message implements IMessage {
    private static final long serialVersionUID = 1L;

    protected final String type;
    protected final String hashtag;
    protected final String publisherId;
    protected final Serializable payload;
    /**
     * Set by a follower through respondWith and read by the publisher from the same object.
     */
    protected Serializable response;

    /**
     * Type "Publish" goes to followers; type "Send" marks a message to be sent.
     */
    public Message(String type, String hashtag, ISend publisher, Serializable payload) {
        this.type = type;
        this.hashtag = hashtag;
        // Only the publisher's id is kept, so a null publisher fails here with a
        // NullPointerException.
        this.publisherId = publisher.getPublisherId();
        this.payload = payload;
    }

    @Override
    public String getType() { return type; }

    @Override
    public String getHashtag() { return hashtag; }

    @Override
    public String getPublisherId() { return publisherId; }

    @Override
    public Serializable getPayload() { return payload; }

    /**
     * Case-sensitive: any type other than exactly Send, including Publish, gives false.
     */
    @Override
    public boolean isSend() { return "Send".equals(type); }

    @Override
    public void respondWith(Serializable response) { this.response = response; }

    @Override
    public Serializable getResponse() { return response; }
}
