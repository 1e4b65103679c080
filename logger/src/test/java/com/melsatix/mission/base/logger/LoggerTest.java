/*
 * Checks that the local logger writes what a service publishes under the log hashtags, at each
 * level, through a log4j2 configuration file that the test writes. It also checks that the
 * profiler logs its block and then a timing line.
 */
package com.melsatix.mission.base.logger;

import com.melsatix.mission.base.microservice.MicroServiceBuilder;
import com.melsatix.mission.base.relatedobjects.OwnedService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class LoggerTest {

    static class Builder extends MicroServiceBuilder<Builder> implements ILoggerSupport<Builder> {
    }

    public static class Talker extends OwnedService {
    }

    @Test
    void logsWhatServicesPublishWithTheGivenConfiguration(@TempDir Path dir) throws Exception {
        Path log = dir.resolve("test.log");
        // Debug level and a level-then-message pattern, so every published line lands in the file
        // in order.
        Path configuration = Files.writeString(dir.resolve("my-log4j2.xml"), "<Configuration><Appenders>"
                + "<File name=\"file\" fileName=\"" + log + "\"><PatternLayout pattern=\"%level %msg%n\"/></File>"
                + "</Appenders><Loggers><Root level=\"debug\"><AppenderRef ref=\"file\"/></Root></Loggers></Configuration>");
        Talker talker = new Talker();
        Builder builder = new Builder().withService(talker).withSimpleProfiler().withLocalLogger(configuration.toString());
        // Added last yet found first: the logger goes in at the front, which moves the profiler to
        // index 2.
        assertInstanceOf(Logger.class, builder.getServices().get(0));
        builder.start();

        talker.logDebug("debug text");
        talker.logInfo("info text");
        // ILog has no warn method, so the hashtag is published directly.
        talker.publish("LogWarn", "warn text");
        talker.logError("error text");
        // The first element is a format whose {} is filled by the second, giving "error with
        // argument".
        talker.publish("LogErrorEx", new Serializable[] {"error with {}", "argument"});
        SimpleProfiler profiler = (SimpleProfiler) builder.getServices().get(2);
        profiler.log(() -> talker.logInfo("block ran"));

        String logged = Files.readString(log);
        // Uses startsWith because the figure on the timing line varies.
        assertTrue(logged.startsWith("DEBUG debug text\nINFO info text\nWARN warn text\nERROR error text\n"
                + "ERROR error with argument\nINFO block ran\nINFO Time - "), logged);
    }
}
