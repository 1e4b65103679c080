package com.melsatix.mission.base.interfaces;

import java.util.function.Consumer;

/**
 * A follower on a message hub. The hub holds followers as weak keys, so a follower hears
 * messages only while something else keeps it alive.
 */
public interface IFollow {
    IMessageHub getMessageHub();

    default void subscribe(String hashtag, Consumer<IMessage> action) {
        getMessageHub().subscribeHashtag(new ListenRequest<>(hashtag, null, this, action));
    }
}
