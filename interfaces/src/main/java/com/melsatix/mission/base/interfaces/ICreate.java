package com.melsatix.mission.base.interfaces;

/**
 * Makes new elements, such as the rows a file is read into.
 */
public interface ICreate<TYPE> {
    TYPE create();
}
