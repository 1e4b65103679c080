/*
 * Saves the object; owned elements and singletons announce their saves on the hub.
 */
package com.melsatix.mission.base.interfaces;

public interface ISave {
    void save();
}
