package com.melsatix.mission.base.interfaces;

import java.util.Iterator;

/**
 * Fills an element from the cells of one row and returns it.
 */
public interface Initializable<TYPE> {
    TYPE initializeFromStrings(Iterator<String> iterator);

    TYPE initializeFromObjects(Object[] objects);
}
