package com.melsatix.mission.base.interfaces;

/**
 * The root of an ownership tree: what getRoot() returns to every object under it.
 */
public interface IRoot extends IOwner {
}
