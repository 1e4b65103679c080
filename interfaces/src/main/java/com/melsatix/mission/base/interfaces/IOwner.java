package com.melsatix.mission.base.interfaces;

public interface IOwner {
    /**
     * True only for the root of an ownership tree.
     */
    boolean isRoot();
}
