package com.melsatix.mission.base.interfaces;

import java.io.Serializable;

/**
 * An object in an ownership tree. It reaches the message hub through its owner, and publishes,
 * logs and follows there.
 */
public interface IOwned<TYPE, OWNER extends IOwned<OWNER, ?>>
        extends ISend, ILog, IFollow, ISave, IOwner, Serializable {
    String getId();

    void setId(String id);

    OWNER getOwner();

    IRoot getRoot();

    boolean exists();

    void delete();

    /**
     * Releases what the object holds outside the tree; nothing by default.
     */
    default void destroy() {
    }

    /**
     * The owner's hub; none for an object outside an ownership tree.
     */
    @Override
    default IMessageHub getMessageHub() {
        return getOwner() == null ? null : getOwner().getMessageHub();
    }
}
