package com.melsatix.mission.base.example;

import com.melsatix.mission.base.http.IHttpSupport;
import com.melsatix.mission.base.interfaces.Message;
import com.melsatix.mission.base.logger.ILoggerSupport;
import com.melsatix.mission.base.logger.SimpleProfiler;
import com.melsatix.mission.base.microservice.MicroServiceBuilder;
import com.melsatix.mission.base.relatedobjects.OwnedHashMap;
import com.melsatix.mission.base.relatedobjects.OwnedObject;
import com.melsatix.mission.base.relatedobjects.OwnedService;
import com.melsatix.mission.base.relatedobjects.OwningContainer;
import com.melsatix.mission.base.scheduler.ScheduleConnector;
import com.melsatix.mission.base.scheduler.ScheduleMessage;

import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

/**
 * Starts a microservice that loads the CSV file named on the command line, logs each row, then
 * logs a message that its scheduler sends every second, three times, and stops.
 */
public class Example {

    static class Builder extends MicroServiceBuilder<Builder> implements ILoggerSupport<Builder>, IHttpSupport<Builder> {
    }

    /** One row of the CSV file: a name and a colour. */
    public static class Fruit extends OwnedObject<Fruit, OwningContainer> {
        private static final long serialVersionUID = 1L;
        String name;
        String colour;

        @Override
        public Fruit initializeFromStrings(Iterator<String> cells) {
            name = cells.next();
            colour = cells.next();
            return this;
        }

        @Override
        public String getDescription() {
            return name + ", " + colour;
        }
    }

    /** Logs each scheduled message it hears, and counts three. */
    public static class Ticker extends OwnedService {
        private static final long serialVersionUID = 1L;
        final transient CountDownLatch ticks = new CountDownLatch(3);

        @Override
        public void start() {
            subscribe("#tick", message -> {
                logInfo("Tick " + (4 - ticks.getCount()) + " - " + message.getPayload());
                ticks.countDown();
            });
        }
    }

    public static void main(String[] args) throws Exception {
        ScheduleConnector scheduler = new ScheduleConnector();
        Ticker ticker = new Ticker();
        Builder builder = new Builder().withLocalLogger().withSimpleProfiler().withService(scheduler).withService(ticker);
        OwningContainer container = builder.start();
        // The logger went in at the front, so the profiler is second.
        SimpleProfiler profiler = (SimpleProfiler) builder.getServices().get(1);

        try {
            OwnedHashMap<String, Fruit, OwningContainer> fruits = new OwnedHashMap<>(Fruit.class, container);
            profiler.log(() -> fruits.initializeFromFilePath(args[0]));
            fruits.values().forEach(fruit -> ticker.logInfo("Loaded " + fruit));

            ticker.publish(ScheduleConnector.SCHEDULE_QUARTZ_JOB,
                    new ScheduleMessage("* * * * * ?", new Message("Publish", "#tick", ticker, "every second")));
            ticker.ticks.await();
        } finally {
            // Quartz's threads would keep the program alive, so the scheduler stops even when loading fails.
            scheduler.destroy();
        }
    }
}
