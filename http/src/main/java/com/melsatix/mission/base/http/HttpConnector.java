/*
 * Wraps an HttpConnectorSpec as an owned service that turns GET and POST calls on a path into JSON
 * requests. The message-based variants answer the incoming IMessage with the response body, or
 * with the exception raised.
 */
package com.melsatix.mission.base.http;

import com.melsatix.mission.base.interfaces.IMessage;
import com.melsatix.mission.base.relatedobjects.OwnedService;

import java.io.Serializable;

import javax.ws.rs.core.Response;

public class HttpConnector extends OwnedService {
    private final static long serialVersionUID = 1L;

    protected final String id;

    protected final HttpConnectorSpec httpConnectorSpec;

    public HttpConnector(String id, HttpConnectorSpec httpConnectorSpec) {
        this.id = id;
        this.httpConnectorSpec = httpConnectorSpec;
    }

    /**
     * Sends a GET asking for text and logs the body, which the spec's get has already read into a
     * String.
     */
    public void get(String path) {
        logInfo(httpConnectorSpec.get(path, "application/text").getEntity().toString());
    }

    /**
     * The entity is the String read by the spec, so the cast holds. Any failure, including in the
     * request itself, is sent back to the sender instead of thrown.
     */
    public void get(String path, IMessage publishMsg) {
        try {
            publishMsg.respondWith((Serializable) getJson(path).getEntity());
        } catch (Exception exc) {
            publishMsg.respondWith(exc);
        }
    }

    public void post(String path, IMessage publishMsg) {
        try {
            publishMsg.respondWith((Serializable) postJson(path, publishMsg.getPayload()).getEntity());
        } catch (Exception exc) {
            publishMsg.respondWith(exc);
        }
    }

    public Response postJson(String location, Serializable json) {
        return httpConnectorSpec.postJson(location, json);
    }

    public Response post(IHttpPayload httpMsg) {
        return httpConnectorSpec.postJson(httpMsg.getPath(), httpMsg.getBody());
    }

    public Response get(IHttpPayload httpMsg) {
        return getJson(httpMsg.getPath());
    }

    public Response getJson(String location) {
        return httpConnectorSpec.getJson(location);
    }

    protected IHttpPayload getHttpMessage(IMessage msg ) {
        return (IHttpPayload)msg.getPayload();
    }

    public String getId() {
        return id;
    }

}
