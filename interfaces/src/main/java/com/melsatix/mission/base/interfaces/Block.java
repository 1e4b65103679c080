package com.melsatix.mission.base.interfaces;

/**
 * A piece of work with no argument and no result, such as the block a profiler times.
 */
public interface Block {
    void doIt();
}
