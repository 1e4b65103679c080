package com.melsatix.mission.base.interfaces;

/**
 * An owned object that lives in an owning collection and is read from rows.
 */
public interface IOwnedN<TYPE, OWNER extends IOwned<OWNER, ?>> extends IOwned<TYPE, OWNER>, Initializable<TYPE> {
    void setOwningCollection(IOwnedCollection<TYPE, OWNER> owningCollection);
}
