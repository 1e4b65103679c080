package com.melsatix.mission.base.interfaces;

/**
 * A supplier that may throw any exception.
 */
public interface ExSupplier<T> {
    T get() throws Exception;
}
