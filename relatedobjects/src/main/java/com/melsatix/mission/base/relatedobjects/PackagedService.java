/*
 * Declares an empty class with no fields or methods.
 */
package com.melsatix.mission.base.relatedobjects;

public class PackagedService {

}
