/*
 * Abstract base for services owned by a container, plus a helper that loads a service class by
 * name from a jar resource.
 */
package com.melsatix.mission.base.relatedobjects;

import java.net.URL;
import java.net.URLClassLoader;

public abstract class OwnedService extends OwnedObject<IOwnedService, OwningContainer> implements IOwnedService {

	private static final long serialVersionUID = 1L;

	static public Class<? extends OwnedService> loadClassFromJar(String className, String jarName) throws Exception {
		// getResource resolves jarName against this class's package unless it begins with a slash.
		URL url = OwnedService.class.getResource(jarName);
		URLClassLoader cl = URLClassLoader.newInstance(new URL[] { url });
		return (Class<? extends OwnedService>) cl.loadClass(className);
	}
}
