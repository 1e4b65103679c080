/*
 * Gives container-owned services a no-op start, an identifier such as "LogService(7)" built from
 * class simple name and id, and false logger and schedule-connector flags.
 */
package com.melsatix.mission.base.relatedobjects;

import com.melsatix.mission.base.interfaces.IOwnedN;

public interface IOwnedService extends IOwnedN<IOwnedService, OwningContainer> {
	default public void start() throws Exception{}
	default public String getServiceIdentifier() {
		return this.getClass().getSimpleName() + "(" + this.getId() + ")";
	}
	default boolean isLogger() {
		return false;
	}
	default boolean isScheduleConnector() {
		return false;
	}
}
