/*
 * Tests the message hub, owned collections and the builder through recorder services in one
 * container. The hub test checks delivery by hashtag and by publisher, that one failing follower
 * does not stop the others, and unsubscribing. The collection tests run the same checks on a hash
 * map and on a list, following the events each change publishes. The builder test checks start
 * order, a service added after start, and a follower's response read from the returned message.
 */
package com.melsatix.mission.base.microservice;

import com.melsatix.mission.base.interfaces.IMessage;
import com.melsatix.mission.base.interfaces.IMessageHub;
import com.melsatix.mission.base.interfaces.IOwnedCollection;
import com.melsatix.mission.base.interfaces.ListenRequest;
import com.melsatix.mission.base.relatedobjects.OwnedHashMap;
import com.melsatix.mission.base.relatedobjects.OwnedList;
import com.melsatix.mission.base.relatedobjects.OwnedObject;
import com.melsatix.mission.base.relatedobjects.OwnedService;
import com.melsatix.mission.base.relatedobjects.OwnedSingleton;
import com.melsatix.mission.base.relatedobjects.OwningContainer;
import org.junit.jupiter.api.Test;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

class MicroServiceTest {

    static class Builder extends MicroServiceBuilder<Builder> {
    }

    /** A caller's service that records its start and what it hears. */
    public static class Recorder extends OwnedService {
        /**
         * Shared by all recorders in a test, so the order in which they start can be read from one
         * list.
         */
        final List<String> log;
        final List<IMessage> heard = new ArrayList<>();

        Recorder(String id, List<String> log) {
            setId(id);
            this.log = log;
        }

        @Override
        public void start() {
            log.add("start " + getId());
        }

        void follow(String hashtag) {
            // Keeps the whole message, so tests can check its hashtag, payload and publisher.
            subscribe(hashtag, heard::add);
        }

        List<String> hashtags() {
            return heard.stream().map(IMessage::getHashtag).toList();
        }
    }

    public static class Item extends OwnedObject<Item, OwningContainer> {
        public String name;

        @Override
        public Item initializeFromStrings(Iterator<String> cells) {
            name = cells.next();
            return this;
        }
    }

    /**
     * Made with its owner directly rather than through a collection.
     */
    public static class Settings extends OwnedSingleton<Settings, OwningContainer> {
        Settings(OwningContainer owner) {
            super(owner);
        }
    }

    final List<String> log = new ArrayList<>();

    @Test
    void hubDeliversByHashtagAndByPublisherUntilUnsubscribed() throws Exception {
        Recorder publisher = new Recorder("publisher", log), first = new Recorder("first", log),
                second = new Recorder("second", log), thrower = new Recorder("thrower", log);
        OwningContainer container = new Builder().withService(publisher).withService(thrower)
                .withService(first).withService(second).start();
        IMessageHub hub = container.getMessageHub();
        // This follower subscribes first and throws; the assertions below show that the others
        // still receive the message.
        thrower.subscribe("#news", message -> { throw new IllegalStateException("follower fails"); });
        first.follow("#news");
        second.follow("#news");
        // A null hashtag, so this request matches every message published by the service whose id
        // is publisher.
        ListenRequest<IMessage> byPublisher = new ListenRequest<>(null, "publisher", second, second.heard::add);
        hub.subscribePublisher(byPublisher);

        publisher.publish("#news", "one");
        assertEquals(List.of("#news"), first.hashtags());
        // second hears #news twice: once as a hashtag follower, then as a publisher follower.
        assertEquals(List.of("#news", "#news"), second.hashtags(), "by hashtag, then by publisher");
        publisher.publish("#other", "two");
        assertEquals(List.of("#news"), first.hashtags());
        // #other reaches second only through the publisher request, as its third message.
        assertEquals("two", second.heard.get(2).getPayload());

        // A new request with the same hashtag and follower, and no action, is enough to
        // unsubscribe first.
        hub.unsubscribeHashtag(new ListenRequest<>("#news", null, first, null));
        hub.unsubscribePublisher(byPublisher);
        publisher.publish("#news", "three");
        assertEquals(1, first.heard.size());
        // Still 4: the 3 earlier messages plus #news by hashtag, now that the publisher request is
        // gone.
        assertEquals(4, second.heard.size());
    }

    @Test
    void ownedCollectionsAnnounceTheirChanges() throws Exception {
        Recorder events = new Recorder("events", log);
        OwningContainer container = new Builder().withService(events).start();
        List.of("#CREATED", "#UPDATED", "#DELETED").forEach(events::follow);
        OwnedHashMap<String, Item, OwningContainer> map = new OwnedHashMap<>(Item.class, container);
        checkCollection(container, events, map, map::saveAll, map::deleteAll);
        OwnedList<Item, OwningContainer> list = new OwnedList<>(Item.class, container);
        checkCollection(container, events, list, list::saveAll, list::deleteAll);

        new Settings(container).save();
        // A singleton's save is announced as #UPDATED.
        assertEquals("#UPDATED", events.heard.get(events.heard.size() - 1).getHashtag());
    }

    void checkCollection(OwningContainer container, Recorder events, IOwnedCollection<Item, OwningContainer> collection,
                         Consumer<List<Item>> saveAll, Consumer<List<Item>> deleteAll) {
        events.heard.clear();
        // create gives an element that does not exist until it is saved.
        Item item = collection.create();
        assertFalse(item.exists());
        item.save();
        assertTrue(item.exists());
        assertTrue(item.hasBeenSaved());
        assertSame(container, item.getRoot());
        // A second save of the same element is announced as #UPDATED, not #CREATED.
        item.save();
        assertSame(item, collection.atId(item.getId()));
        item.delete();
        assertFalse(item.exists());
        assertEquals(List.of("#CREATED", "#UPDATED", "#DELETED"), events.hashtags());
        // The event carries the element itself.
        assertSame(item, events.heard.get(0).getPayload());

        // An unknown id gives a new, unsaved element with that id rather than null.
        Item unknown = collection.atId("unknown");
        assertEquals("unknown", unknown.getId());
        assertFalse(unknown.exists());

        Item known = collection.create();
        known.save();
        events.heard.clear();
        // A mixed list is split: new elements are announced under #CREATED and existing ones under
        // #UPDATED, each event carrying a list.
        saveAll.accept(List.of(known, unknown));
        assertTrue(unknown.exists());
        assertTrue(events.heard.stream().anyMatch(m -> m.getHashtag().equals("#CREATED") && List.of(unknown).equals(m.getPayload())));
        assertTrue(events.heard.stream().anyMatch(m -> m.getHashtag().equals("#UPDATED") && List.of(known).equals(m.getPayload())));
        deleteAll.accept(List.of(known, unknown));
        assertFalse(known.exists() || unknown.exists());
        // deleteAll announces once, with the whole list as its payload.
        assertEquals(List.of(known, unknown), events.heard.get(events.heard.size() - 1).getPayload());
    }

    @Test
    void builderStartsServicesInOrderAndLaterOnesAtOnce() throws Exception {
        Recorder one = new Recorder("one", log), two = new Recorder("two", log), late = new Recorder("late", log);
        Builder builder = new Builder().withService(one).withService(two);
        // Nothing starts until start is called.
        assertTrue(log.isEmpty());
        OwningContainer container = builder.start();
        assertEquals(List.of("start one", "start two"), log);
        assertTrue(one.exists() && two.exists());
        assertSame(container, two.getOwner());

        // A service added after start is started at once and joins the tree.
        container.addService(late);
        assertEquals("start late", log.get(2));
        assertTrue(late.exists());

        // The answer is written into the message, and publish returns that same message to the
        // asker.
        two.subscribe("#ask", message -> message.respondWith("answer to " + message.getPayload()));
        IMessage asked = one.publish("#ask", (Serializable) "question");
        assertEquals("answer to question", asked.getResponse());
        // The publisher id is the service's own id.
        assertEquals("one", asked.getPublisherId());
    }
}
