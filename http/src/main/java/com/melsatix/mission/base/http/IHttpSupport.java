package com.melsatix.mission.base.http;

import com.melsatix.mission.base.microservice.MicroServiceBuilder;
import com.melsatix.mission.base.relatedobjects.IOwnedService;

public interface IHttpSupport<TYPE extends MicroServiceBuilder<?>> {

    /**
     * A default implementation of withHttpConnector to bind an http connector to your microservice
     * @param id id of the service
     * @param baseUrl base URL of the connector
     * @return the result of registering the connector with withService
     */
    default TYPE withHttpConnector(String id, String baseUrl) {
        // Every call creates a new spec and client with no extra headers.
        HttpConnectorSpec httpConnectorSpec = new HttpConnectorSpec(baseUrl);
        HttpConnector httpConnector = new HttpConnector(id, httpConnectorSpec);
        // What registration does, and what it returns, is left to the implementation of
        // withService.
        return withService(httpConnector);
    }

    TYPE withService(IOwnedService service);
}
