/*
 * Describes an HTTP request carried as a serializable message payload.
 */
package com.melsatix.mission.base.http;

import java.io.Serializable;

public interface IHttpPayload  extends Serializable {
    String getType();

    String getPath();

    Serializable getBody();

    boolean isGet();
}
