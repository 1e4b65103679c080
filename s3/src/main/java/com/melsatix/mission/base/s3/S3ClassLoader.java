/*
 * Builds a class loader from a jar stored in S3: the whole jar is read into memory, each .class
 * entry's bytes are kept by binary class name, and the named main class is defined at
 * construction. Other classes from the jar are defined later through findClass, when loading
 * reaches this loader.
 */
package com.melsatix.mission.base.s3;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public class S3ClassLoader extends ClassLoader {

    public final Class<?> mainClass;
    /**
     * The bytes of each class in the jar, by class name.
     */
    protected final Map<String, byte[]> classBytes = new HashMap<>();

    public S3ClassLoader(S3ClientConnector s3Connector, String mainClassName, String jarName) {
        // The whole jar is buffered as one byte array before it is parsed as a jar.
        byte[] jarBytes = s3Connector.openPositionableReadStream(jarName).toByteArray();
        try (JarInputStream jar = new JarInputStream(new ByteArrayInputStream(jarBytes))) {
            for (JarEntry entry; (entry = jar.getNextJarEntry()) != null; )
                if (entry.getName().endsWith(".class"))
                    classBytes.put(entry.getName().replace(".class", "").replace('/', '.'), jar.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        byte[] mainBytes = classBytes.get(mainClassName);
        // If mainClassName is not in the jar, mainBytes is null and this line throws a
        // NullPointerException.
        mainClass = defineClass(mainClassName, mainBytes, 0, mainBytes.length);
    }

    /**
     * Defines the other classes of the jar as the main class needs them.
     */
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        // loadClass asks the parent loader first, so this runs only for names the parent cannot
        // find.
        byte[] bytes = classBytes.get(name);
        if (bytes == null)
            throw new ClassNotFoundException(name);
        return defineClass(name, bytes, 0, bytes.length);
    }
}
