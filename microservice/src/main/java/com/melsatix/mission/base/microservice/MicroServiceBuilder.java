package com.melsatix.mission.base.microservice;

import com.melsatix.mission.base.objecttweet.MessageHub;
import com.melsatix.mission.base.relatedobjects.IOwnedService;
import com.melsatix.mission.base.relatedobjects.OwningContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the services of a microservice and starts them in one container on a new message hub.
 * A caller's builder extends it, naming itself as TYPE, and adds support interfaces such as
 * ILoggerSupport and IHttpSupport.
 */
@SuppressWarnings("unchecked")
public class MicroServiceBuilder<TYPE extends MicroServiceBuilder<?>> {

    protected final List<IOwnedService> services = new ArrayList<>();

    public TYPE withService(IOwnedService service) {
        services.add(service);
        return (TYPE) this;
    }

    /**
     * The live list, in start order, so that a support interface can insert into it.
     */
    public List<IOwnedService> getServices() {
        return services;
    }

    public OwningContainer start() throws Exception {
        OwningContainer container = new OwningContainer(new MessageHub(), getServices());
        container.start();
        return container;
    }
}
