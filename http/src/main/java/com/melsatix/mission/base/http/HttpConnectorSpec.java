/*
 * Sends GET and POST requests relative to a fixed JAX-RS WebTarget, attaching the same header map
 * to every request. The two-argument get and post read each response body into a String and return
 * a detached copy, because the underlying Response is closed as soon as the handler returns.
 * Callers who need other handling pass their own function to the four-argument forms.
 */
package com.melsatix.mission.base.http;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

public class HttpConnectorSpec {
    protected final WebTarget target;
    protected final MultivaluedMap<String, Object> headers;

    public HttpConnectorSpec(WebTarget target, MultivaluedMap<String, Object> headers) {
        this.target = target;
        this.headers = headers;
    }

    /**
     * Starts with no headers, and a new JAX-RS client is built for each spec.
     */
    public HttpConnectorSpec(String baseUrl) {
        headers = new MultivaluedHashMap<>();
        target = ClientBuilder.newClient().target(baseUrl);
    }

    public HttpConnectorSpec(String baseUrl, Map<String, List<Object>> headers) {
        // The given map is copied, each header keeping its list of values, so later changes to the
        // caller's map are not seen here.
        this.headers = new MultivaluedHashMap<>();
        this.headers.putAll(headers);
        target = ClientBuilder.newClient().target(baseUrl);
    }

    public Response getJson(String location) {
        return get(location, MediaType.APPLICATION_JSON);
    }

    public <BODY> Response postJson(String location, BODY body) {
        return post(location, MediaType.APPLICATION_JSON, Entity.json(body));
    }

    public <BODY> Response postForm(String location, Form formData) {
        return post(location, MediaType.APPLICATION_FORM_URLENCODED, Entity.form(formData));
    }

    public <BODY> Response postForm(String location, MultivaluedMap<String, String> formData) {
        return post(location, MediaType.MULTIPART_FORM_DATA, Entity.form(formData));
    }

    public Response get(final String location, final String mediaType) {
        return get(location, mediaType, response -> {
            // Reads the whole body into memory, as text, before the response is closed on return.
            response.bufferEntity();
            // Copies the status and headers of the original response but swaps in the String body,
            // so the result stays readable after the original is closed.
            return Response.fromResponse(response).entity(response.readEntity(String.class)).build();
        });
    }

    public Response post(final String location, final String mediaType, Entity<?> entity) {
        return post(location, mediaType, entity, response -> {
            response.bufferEntity();
            return Response.fromResponse(response).entity(response.readEntity(String.class)).build();
        });
    }

    public <RESULT> RESULT get(final String location, final String mediaType, Function<Response, RESULT> doWithResponse) {

        // The try-with-resources block closes the response after doWithResponse, so the function
        // must read anything it needs before returning. A result still pointing at the response
        // stream would no longer be readable.
        try (
                Response response = target.path(location).request().headers(headers).get()
                ) {
            return doWithResponse.apply(response);
        }
    }
    public <RESULT> RESULT post(final String location, final String mediaType, Entity<?> entity,
                                Function<Response, RESULT> doWithResponse) {
        // The media type here sets the accepted response type, while the entity carries its own
        // content type.
        try (
                Response response = target.path(location).request(mediaType).headers(headers).post(entity);
                ) {
            return doWithResponse.apply(response);
        }
    }

    public HttpStreamingOutput getOutputStream(String location ) throws Exception {
        return new HttpStreamingOutput(this, location);
    }
}
