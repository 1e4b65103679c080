/*
 * Exercises S3ClientConnector against an S3Proxy server that each test gets fresh. The server uses
 * a transient blob store and the credentials "access"/"secret". Settings come from
 * s3-test.properties, and the URL is pointed at the proxy before each connector is built. The
 * tests cover uploads from several sources, listing and deleting by prefix and star pattern,
 * object versions, random-access read streams, loading classes from a stored jar, and how the
 * connector acts as a service in a container: it stores saved owned objects and answers S3_*
 * messages.
 */
package com.melsatix.mission.base.s3;

import com.amazonaws.services.s3.model.BucketVersioningConfiguration;
import com.amazonaws.services.s3.model.S3VersionSummary;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melsatix.mission.base.interfaces.IS3InputStream;
import com.melsatix.mission.base.microservice.MicroServiceBuilder;
import com.melsatix.mission.base.relatedobjects.OwnedHashMap;
import com.melsatix.mission.base.relatedobjects.OwnedList;
import com.melsatix.mission.base.relatedobjects.OwnedObject;
import com.melsatix.mission.base.relatedobjects.OwnedService;
import com.melsatix.mission.base.relatedobjects.OwningContainer;
import com.melsatix.mission.base.util.PositionableReadStream;
import org.gaul.s3proxy.junit.S3ProxyExtension;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

class S3ClientConnectorTest {
    @RegisterExtension
    final S3ProxyExtension s3Proxy = S3ProxyExtension.builder().withBlobStoreProvider("transient-nio2")
            .withCredentials("access", "secret").build();

    S3Properties properties;
    S3ClientConnector connector;

    @BeforeEach
    void connect() {
        properties = S3Properties.from("test");
        // The proxy's port is only known at run time, so the URL from the properties file is
        // replaced.
        properties.url = s3Proxy.getUri().toString();
        connector = new S3ClientConnector(properties);
    }

    String read(String key) throws Exception {
        return new String(connector.getObject(key).getObjectContent().readAllBytes());
    }

    /**
     * Keys are sorted so that comparisons do not depend on the order of the listing.
     */
    static List<String> keys(Stream<S3ObjectSummary> summaries) {
        return summaries.map(S3ObjectSummary::getKey).sorted().toList();
    }

    /**
     * Each object's content is its own key, so "other" holds 5 bytes.
     */
    void write(String... keys) {
        for (String key : keys) connector.createOrReplaceObject(key, key);
    }

    @Test
    void writesReadsAndDeletesObjects(@TempDir Path dir) throws Exception {
        assertTrue(connector.doesBucketExist());
        // The connector's own bucket is expected to have versioning enabled. A bucket made through
        // forBucket with false is not.
        assertEquals(BucketVersioningConfiguration.ENABLED, connector.s3Client.getBucketVersioningConfiguration("mission-test").getStatus());
        assertNotEquals(BucketVersioningConfiguration.ENABLED, S3ClientConnector.forBucket(properties, "plain", false)
                .s3Client.getBucketVersioningConfiguration("plain").getStatus());

        connector.createOrReplaceObject("text", "from a string");
        connector.createOrReplaceObject("bytes", "from bytes".getBytes());
        connector.createOrReplaceObject("file", Files.writeString(dir.resolve("f.txt"), "from a file").toFile());
        byte[] streamed = "from a stream".getBytes();
        // An IS3InputStream reports its length up front and serves bytes one at a time through
        // read.
        connector.createOrReplaceObject("stream", new IS3InputStream() {
            final ByteArrayInputStream in = new ByteArrayInputStream(streamed);
            public long getContentLength() { return streamed.length; }
            public int read() { return in.read(); }
        });
        assertEquals("from a string", read("text"));
        assertEquals("from bytes", read("bytes"));
        assertEquals("from a file", read("file"));
        assertEquals("from a stream", read("stream"));
        assertTrue(connector.exists("text"));
        connector.deleteObject("text");
        assertFalse(connector.exists("text"));
        // getUtcTime must fall within a minute of the local clock.
        assertTrue(Math.abs(connector.getUtcTime().getTime() - System.currentTimeMillis()) < 60_000);

        S3ClientConnector gone = S3ClientConnector.forBucket(properties, "gone", false);
        gone.deleteBucket();
        // Once its bucket is deleted, an upload through the connector fails with a
        // RuntimeException.
        assertThrows(RuntimeException.class, () -> gone.createOrReplaceObject("stream", new ByteArrayInputStream(streamed), streamed.length, true));
    }

    @Test
    void uploadsAsynchronously() throws Exception {
        CompletableFuture<String> done = new CompletableFuture<>();
        byte[] data = "later".getBytes();
        // The connector is given a supplier that opens the stream, plus the length. On success it
        // calls back with the key, and a failure fails the future, so the get below waits at most
        // 30 seconds.
        connector.createOrReplaceObjectAsync("async", () -> new ByteArrayInputStream(data), data.length, done::complete, done::completeExceptionally);
        assertEquals("async", done.get(30, SECONDS));
        assertEquals("later", read("async"));
    }

    @Test
    void listsByPrefixAndPattern() {
        write("logs/2020-01.txt", "logs/2020-02.log", "logs/2021-01.txt", "other.txt");
        assertEquals(4, connector.stream().count());
        assertEquals(3, connector.streamWithPrefix("logs/").count());
        // A star also matches "/". So "*.txt" picks every .txt key at any depth and leaves out the
        // .log key, while "logs/2020*.txt" matches one key.
        assertEquals(List.of("logs/2020-01.txt"), keys(connector.streamWithPattern("logs/2020*.txt")));
        assertEquals(List.of("logs/2020-01.txt", "logs/2021-01.txt", "other.txt"), keys(connector.streamWithPattern("*.txt")));
    }

    @Test
    void keepsAndReadsOlderVersions() throws Exception {
        connector.createOrReplaceObject("doc", "old");
        connector.createOrReplaceObject("doc", "new");
        // In a versioned bucket two writes to one key keep two versions, and the pattern listing
        // of versions finds both.
        List<S3VersionSummary> versions = connector.listVersions("doc");
        assertEquals(2, versions.size());
        assertEquals(2, connector.streamVersionsWithPattern("do*").count());
        // The version that is not latest holds the first write, "old".
        String old = versions.stream().filter(version -> !version.isLatest()).findFirst().get().getVersionId();
        assertEquals("old", new String(connector.getObject("doc", old).getObjectContent().readAllBytes()));
        assertEquals("old", new String(connector.openPositionableReadStream("doc", old).toByteArray()));
        assertEquals("new", read("doc"));
        connector.deleteObjectVersion("doc", old);
        assertEquals(1, connector.listVersions("doc").size());
    }

    @Test
    void deletesByPatternByPrefixAndAll() throws Exception {
        write("logs/a.txt", "logs/b.txt", "logs/keep.txt", "tmp/x", "tmp/keep", "other");
        Thread.sleep(1100);
        // The second argument excludes. "logs/a.txt" and "logs/b.txt" are deleted, "logs/keep.txt"
        // matches "*keep*" and stays, and keys outside "logs/" do not match the first pattern.
        connector.deleteAllWithPattern("logs/*.txt", "*keep*");
        assertEquals(List.of("logs/keep.txt", "other", "tmp/keep", "tmp/x"), keys(connector.stream()));
        // Under "tmp/", "tmp/x" is deleted and "tmp/keep" is kept because it ends in "keep".
        connector.deleteAllWithPrefix("tmp/", "*keep");
        assertEquals(List.of("logs/keep.txt", "other", "tmp/keep"), keys(connector.stream()));
        connector.deleteAllObjects();
        assertEquals(0, connector.stream().count());
    }

    @Test
    void readsObjectsAtRandom() throws Exception {
        connector.createOrReplaceObject("lines.txt", "abc\ndef\n");
        PositionableReadStream<S3File> stream = connector.openPositionableReadStream("lines.txt");
        assertEquals("abc\ndef\n", new String(stream.toByteArray()));
        // indexOf gives a byte offset: "abc\n" takes 4 bytes, so "def" starts at 4.
        assertEquals(4, stream.indexOf("def"));
        assertEquals(List.of("abc", "def"), stream.lines().toList());
        // Built straight from the metadata with the arguments 0 and 3, the stream still yields the
        // whole 8-byte object. So 3 does not limit how much it reads.
        assertEquals(List.of("abc", "def"), new PositionableS3ReadStream(connector, "lines.txt", connector.getObjectMetadata("lines.txt", null), 0, 3).lines().toList());
        // The range 2 to 5 covers offsets 2, 3 and 4, which are 'c', '\n' and 'd'. A read of 10
        // returns just those 3 bytes.
        assertEquals("c\nd", new String(connector.openPositionableReadStream("lines.txt", 2, 5).read(10)));
        assertEquals("abc", new BufferedReader(connector.openInputStreamReader("lines.txt")).readLine());
        PositionableS3ReadStream pages = new PositionableS3ReadStream(connector, "lines.txt", connector.getObjectMetadata("lines.txt", null), 0, 3);
        assertEquals("abc\ndef\n", new String(pages.toByteArray()));
        assertEquals(4, pages.indexOf("def"));
        // Offset 5 is 'e', so the read returns the last 3 bytes, "ef\n".
        pages.setPosition(5);
        assertEquals("ef\n", new String(pages.read(10)));
    }

    @Test
    void takesTheExtensionFromTheFileName() {
        // The extension comes from the last path segment only. The dot in "archive.v2" does not
        // count, so "README" has none.
        assertEquals("", new S3File(connector, "random/archive.v2/README", null).getExtension());
        assertEquals("csv", new S3File(connector, "a/b/report.csv", null).getExtension());
    }

    public static class Stored {
    }

    @Test
    void definesTheMainClassOfAStoredJar() throws Exception {
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(jar)) {
            // The entry name is the binary class name with slashes, including the "$" of the
            // nested class.
            out.putNextEntry(new JarEntry(Stored.class.getName().replace('.', '/') + ".class"));
            out.write(getClass().getResourceAsStream("S3ClientConnectorTest$Stored.class").readAllBytes());
        }
        connector.createOrReplaceObject("jars/stored.jar", jar.toByteArray());
        // S3ClassLoader reads the jar from the stored object and exposes the named class as
        // mainClass. The class is not the test's own Stored, so it was defined from the jar's
        // bytes rather than taken from the test's loader.
        Class<?> defined = new S3ClassLoader(connector, Stored.class.getName(), "jars/stored.jar").mainClass;
        assertEquals(Stored.class.getName(), defined.getName());
        assertNotSame(Stored.class, defined);
    }

    static class Builder extends MicroServiceBuilder<Builder> {
    }

    /**
     * Collects the payloads of LogInfo and LogDebug messages so that tests can inspect what the
     * connector logs.
     */
    public static class Listener extends OwnedService {
        final List<Serializable> logged = new ArrayList<>();

        @Override
        public void start() {
            subscribe("LogInfo", message -> logged.add(message.getPayload()));
            subscribe("LogDebug", message -> logged.add(message.getPayload()));
        }
    }

    /**
     * The fields and their defaults make up the JSON the connector stores, together with the id.
     */
    public static class Fruit extends OwnedObject<Fruit, OwningContainer> {
        String name = "apple";
        int count = 2;
    }

    @Test
    void storesTheOwnedObjectsThatCollectionsAnnounce() throws Exception {
        OwningContainer container = new Builder().withService(connector).start();
        OwnedHashMap<String, Fruit, OwningContainer> fruits = new OwnedHashMap<>(Fruit.class, container);
        Fruit fruit = fruits.create();
        fruit.setId("f1");
        fruit.save();
        ObjectMapper json = new ObjectMapper();
        // The saved object is stored under "Fruit(f1)", the simple class name with the id in
        // brackets, and its content is its JSON.
        assertEquals(json.readTree("{\"id\":\"f1\",\"name\":\"apple\",\"count\":2}"), json.readTree(read("Fruit(f1)")));
        Fruit other = new Fruit();
        other.setId("f2");
        new OwnedList<>(Fruit.class, container).saveAll(List.of(other));
        // Saving through an OwnedList stores a JSON array under a key that wraps the element keys
        // in square brackets.
        assertEquals(json.readTree("[{\"id\":\"f2\",\"name\":\"apple\",\"count\":2}]"), json.readTree(read("[Fruit(f2)]")));
    }

    @Test
    void servesMessagesInAContainer() throws Exception {
        Listener listener = new Listener();
        connector.setId("store");
        new Builder().withService(connector).withService(listener).start();
        listener.publish("#CREATED", new HashMap<>(Map.of("a", "b")));
        // A "#CREATED" message with a map payload is stored as JSON under the map's toString,
        // "{a=b}".
        assertEquals("{\"a\":\"b\"}", read("{a=b}"));
        write("other");
        listener.publish("S3_LIST", "");
        // The S3_LIST log lines start with four spaces, the key and the size. {"a":"b"} is 9
        // bytes.
        assertTrue(listener.logged.stream().anyMatch(line -> line.toString().startsWith("    {a=b} 9 ")), listener.logged::toString);
        listener.publish("S3_LIST_VERSIONS", null);
        assertTrue(listener.logged.stream().anyMatch(line -> line.toString().startsWith("other ")), listener.logged::toString);

        Thread.sleep(1100);
        listener.publish("S3_DELETE_ALL", "another-bucket");
        listener.publish("S3_DELETE", new String[] {"elsewhere", "*", ""});
        // An S3_DELETE_ALL for another bucket and an S3_DELETE for the id "elsewhere" leave every
        // object. Only the connector's id "store" and its own bucket name take effect below.
        assertEquals(List.of("other", "{a=b}"), keys(connector.stream()));
        listener.publish("S3_DELETE", new String[] {"store", "{*", ""});
        assertEquals(List.of("other"), keys(connector.stream()));
        listener.publish("S3_DELETE_ALL", "mission-test");
        assertEquals(0, connector.stream().count());
    }
}
