/*
 * Tests the HTTP connector against a JDK HttpServer on a free loopback port that echoes each
 * request back as text. One test reaches the connector through a builder and reads replies from
 * hub messages or from the log. One calls the connector and its spec directly for JSON, payload,
 * form and streaming requests, and for a 404. One points the connector at a port where nothing
 * listens.
 */
package com.melsatix.mission.base.http;

import com.melsatix.mission.base.interfaces.IMessage;
import com.melsatix.mission.base.interfaces.Message;
import com.melsatix.mission.base.microservice.MicroServiceBuilder;
import com.melsatix.mission.base.relatedobjects.OwnedService;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.Response;

import static org.junit.jupiter.api.Assertions.*;

class HttpConnectorTest {

    static class Builder extends MicroServiceBuilder<Builder> implements IHttpSupport<Builder> {
    }

    /**
     * Keeps every LogInfo payload, so a test can see what the connector logged.
     */
    public static class Caller extends OwnedService {
        final List<Serializable> logged = new ArrayList<>();

        @Override
        public void start() {
            subscribe("LogInfo", message -> logged.add(message.getPayload()));
        }
    }

    HttpServer server;
    String baseUrl;

    /** Answers every request with what it saw: method, path, body and the X-Token header; 404 for paths ending "missing". */
    @BeforeEach
    void serve() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The echo is method, path, body and token, separated by spaces: an empty body leaves
            // two spaces together, and a missing header prints as null.
            byte[] reply = (exchange.getRequestMethod() + " " + path + " " + new String(exchange.getRequestBody().readAllBytes())
                    + " " + exchange.getRequestHeaders().getFirst("X-Token")).getBytes();
            // Paths ending in missing get 404 with the same echo body, so error statuses can be
            // tested.
            exchange.sendResponseHeaders(path.endsWith("missing") ? 404 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        // Ends in a slash, so request paths such as hello are given without one.
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void aRegisteredConnectorRespondsToMessagesWithTheBody() throws Exception {
        Caller caller = new Caller();
        // The connector is added after the caller, which is why it sits at index 1.
        Builder builder = new Builder().withService(caller).withHttpConnector("web", baseUrl);
        builder.start();
        HttpConnector connector = (HttpConnector) builder.getServices().get(1);

        // A null payload; the connector stores the reply body as the message's response.
        IMessage get = new Message("Publish", "#web", caller, null);
        connector.get("hello", get);
        // No body and no X-Token header, so the reply is GET /hello, two spaces, then null.
        assertEquals("GET /hello  null", get.getResponse());
        // Copied into a HashMap because the payload must be Serializable; it goes out as the JSON
        // {"a":"b"}.
        IMessage post = new Message("Publish", "#web", caller, new HashMap<>(Map.of("a", "b")));
        connector.post("echo", post);
        assertEquals("POST /echo {\"a\":\"b\"} null", post.getResponse());
        // Without a message, the reply body is logged, and the caller's LogInfo follower picks it
        // up.
        connector.get("logged");
        assertEquals(List.of("GET /logged  null"), caller.logged);
    }

    @Test
    void specAndConnectorCallsGiveBodyAndStatus() throws Exception {
        // Headers set on the spec go with each request below, so those replies end in secret.
        HttpConnectorSpec spec = new HttpConnectorSpec(baseUrl, Map.of("X-Token", List.of("secret")));
        HttpConnector connector = new HttpConnector("web", spec);
        assertEquals("GET /json  secret", connector.getJson("json").getEntity());
        // A String body is sent as written, not quoted as JSON.
        assertEquals("POST /json text secret", connector.postJson("json", "text").getEntity());
        // The int array is sent as the JSON [1,2].
        assertEquals("POST /payload [1,2] secret", connector.post(new HttpPayload("post", "payload", new int[] {1, 2})).getEntity());
        Response got = connector.get(new HttpPayload("get", "payload", null));
        assertEquals(200, got.getStatus());
        assertEquals("GET /payload  secret", got.getEntity());
        // Form fields are URL-encoded in the order they were added.
        assertEquals("POST /form a=1&b=2 secret", spec.postForm("form", new Form("a", "1").param("b", "2")).getEntity());

        // A 404 comes back as a Response with its status and body, not as an exception.
        Response missing = connector.getJson("missing");
        assertEquals(404, missing.getStatus());
        assertEquals("GET /missing  secret", missing.getEntity());

        HttpStreamingOutput output = spec.getOutputStream("stream");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        output.write(out);
        // The expected reply ends in null, so no X-Token header goes with this request.
        assertEquals("GET /stream  null", out.toString());
        // contentLength equals the number of bytes written.
        assertEquals(out.size(), output.contentLength);
    }

    @Test
    void aServerThatIsNotListeningGivesTheException() throws Exception {
        int closedPort;
        // Binding and then closing a socket gives a port on which nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        IMessage message = new Message("Publish", "#web", new Caller(), null);
        // The connector is in no container; the connection failure is caught and left as the
        // message's response.
        new HttpConnector("down", new HttpConnectorSpec("http://127.0.0.1:" + closedPort + "/")).get("hello", message);
        assertInstanceOf(ProcessingException.class, message.getResponse());
    }
}
