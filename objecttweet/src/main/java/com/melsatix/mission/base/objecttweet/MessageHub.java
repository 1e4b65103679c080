/*
 * Routes messages to followers registered by hashtag or by publisher id. Subscribing files a
 * callback under the topic key and then under the follower. Publishing looks the message up in
 * both registries and runs every callback found with it. Followers are held as weak keys, so one
 * no longer referenced elsewhere may drop out without being unsubscribed.
 */
package com.melsatix.mission.base.objecttweet;

import com.melsatix.mission.base.interfaces.IFollow;
import com.melsatix.mission.base.interfaces.IMessage;
import com.melsatix.mission.base.interfaces.IMessageHub;
import com.melsatix.mission.base.interfaces.ISend;
import com.melsatix.mission.base.interfaces.ListenRequest;
import com.melsatix.mission.base.interfaces.Message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

public class MessageHub implements IMessageHub {

    /**
     * Hashtag followers run before publisher followers, and the same message instance is returned;
     * a follower registered under both matching keys receives it twice.
     */
    public IMessage publish (IMessage msg)
    {
        hashTagPublish(msg);
        publisherPublish(msg);
        return msg;
    }

    @Override
    public IMessage send(IMessage msg) { return null; }

    public IMessage publish (ISend publisher, String hashtag, Serializable  payload)
    {
        // Builds a Message from the fixed "Publish" label, hashtag, publisher and payload, then
        // delivers it through the same two-registry path.
        return publish(new Message("Publish",hashtag,publisher,payload));
    }

    @Override
    public IMessage send(ISend sender, String hashtag, Serializable payload) {
        return null;
    }

    /**
     * Maps hashtag to follower to that follower's callbacks in registration order; hashtag keys
     * are held strongly.
     */
    protected final Map<String, WeakHashMap<IFollow, List<Consumer<IMessage>>>> hashTagRegistry =
                new HashMap<>();

        /**
         * Publisher id keys are held weakly as well, so a follower table can be cleared once its
         * id string has no other references.
         */
        protected final WeakHashMap<String, WeakHashMap<IFollow, List<Consumer<IMessage>>>> publisherRegistry =
                new WeakHashMap<>();


        public void hashTagPublish(IMessage msg) {
            var subscribers = hashTagRegistry.get(msg.getHashtag());
            if (subscribers != null)
                for (var actions : subscribers.values())
                    try {
                        for (var action : actions)
                            action.accept(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
        }

        public void publisherPublish(IMessage msg) {
            // Same delivery as the hashtag path, keyed by the message's publisher id.
            var subscribers = publisherRegistry.get(msg.getPublisherId());
            if (subscribers != null)
                for (var actions : subscribers.values())
                    try {
                        for (var action : actions)
                            action.accept(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
        }





    public void subscribeHashtag(ListenRequest<IMessage> listenRequest) {

        WeakHashMap<IFollow, List<Consumer<IMessage>>> subscribers =
                hashTagRegistry.get(listenRequest.getHashtag());

        if (subscribers == null) {
            subscribers = new WeakHashMap<>();
            // The empty list seeded here is found by computeIfAbsent below, so the action is still
            // added exactly once.
            subscribers.put(listenRequest.getSubscriber(), new ArrayList<>());
            hashTagRegistry.put(listenRequest.getHashtag(), subscribers);
        }

        // Registering the same action again appends a second entry, so it then runs once per
        // registration.
        subscribers.computeIfAbsent(listenRequest.getSubscriber(), k -> new ArrayList<>())
                .add(listenRequest.getAction());
    }

    @Override
    public void subscribePublisher(ListenRequest<IMessage> listenRequest) {
        WeakHashMap<IFollow, List<Consumer<IMessage>>> subscribers = publisherRegistry.get(listenRequest.getPublisherId());
        if (subscribers == null) {
            subscribers = new WeakHashMap<>();
            subscribers.put(listenRequest.getSubscriber(), new ArrayList<>());
            publisherRegistry.put(listenRequest.getPublisherId(), subscribers);
        }
        subscribers.computeIfAbsent(listenRequest.getSubscriber(), k -> new ArrayList<>()).add(listenRequest.getAction());
    }

    @Override
    public void unsubscribeHashtag(ListenRequest<IMessage> listenRequest) {
        WeakHashMap<IFollow, List<Consumer<IMessage>>> subscribers = hashTagRegistry.get(listenRequest.getHashtag());
        // Drops every callback this follower has for the hashtag, not only the request's action;
        // the hashtag's table stays in the registry even when empty.
        if (subscribers != null) subscribers.remove(listenRequest.getSubscriber());
    }

    @Override
    public void unsubscribePublisher(ListenRequest<IMessage> listenRequest) {
        WeakHashMap<IFollow, List<Consumer<IMessage>>> subscribers = publisherRegistry.get(listenRequest.getPublisherId());
        if (subscribers != null) subscribers.remove(listenRequest.getSubscriber());
    }

    @Override
    public void listenHashtag(ListenRequest<IMessage> listenRequest) {

    }

    @Override
    public void listenPublisher(ListenRequest<IMessage> listenRequest) {

    }

    @Override
    public void stopListeningHashtag(ListenRequest<IMessage> listenRequest) {

    }

    @Override
    public void stopListeningPublisher(ListenRequest<IMessage> listenRequest) {

    }

}
