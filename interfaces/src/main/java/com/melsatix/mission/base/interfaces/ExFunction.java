package com.melsatix.mission.base.interfaces;

/**
 * A function that may throw any exception.
 */
public interface ExFunction<T, R> {
    R apply(T t) throws Exception;
}
