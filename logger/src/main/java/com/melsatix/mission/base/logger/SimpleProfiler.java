/*
 * Times a caller-supplied block and reports the elapsed milliseconds through logInfo; start does
 * nothing, so log works without setup.
 */
package com.melsatix.mission.base.logger;

import com.melsatix.mission.base.interfaces.Block;
import com.melsatix.mission.base.relatedobjects.OwnedService;

import java.time.Duration;
import java.time.Instant;

/**
 * время выполнения блока
 */
public class SimpleProfiler extends OwnedService {
    private static final long serialVersionUID = 1L;

    @Override
    public void start() {
    }

    public void log(Block block){
        Instant start = Instant.now();
        block.doIt();
        Instant finish = Instant.now();
        // Milliseconds are truncated, so 1.9 ms reports "Time - 1"; if doIt throws, nothing is
        // logged.
        logInfo("Time - " + Duration.between(start, finish).toMillis());
    }
}
