package com.melsatix.mission.base.interfaces;

/**
 * A collection that owns its elements. The basic variants change contents without events.
 */
public interface IOwnedCollection<TYPE, OWNER> extends ICreate<TYPE> {
    TYPE atId(String id);

    TYPE basicAtId(String id);

    void save(TYPE element);

    void basicSave(TYPE element);

    void delete(TYPE element);

    OWNER getOwner();

    boolean contains(Object element);
}
