/*
 * Carries a request description, made of a type string, a path and a serializable body, in final
 * fields that are set once by the constructor and can be serialized.
 */
package com.melsatix.mission.base.http;

import java.io.Serializable;

public class HttpPayload implements IHttpPayload, Serializable {
    private final static long serialVersionUID = 1L;
    private final static String GET = "get";

    protected final String type;
    protected final String path;
    protected final Serializable body;

    public HttpPayload(String type, String path, Serializable body) {
        this.type = type;
        this.path = path;
        this.body = body;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public Serializable getBody() {
        return body;
    }

    /**
     * The match ignores case, so "GET" or "Get" counts, and a null type gives false instead of
     * throwing.
     */
    @Override
    public boolean isGet() { return GET.equalsIgnoreCase(type);
    }
}
