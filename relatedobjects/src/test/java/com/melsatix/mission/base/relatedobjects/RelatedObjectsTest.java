/*
 * Tests two relatedobjects features. The first reads a string-array table into read-only rows
 * owned by a container. The second compiles a subclass of OwnedService at run time, packs it into
 * a jar on the test classpath, and loads it by class name and jar resource path.
 */
package com.melsatix.mission.base.relatedobjects;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import javax.tools.ToolProvider;

import static org.junit.jupiter.api.Assertions.*;

class RelatedObjectsTest {

    @Test
    void readsARowTableUpToItsProperties() {
        OwningContainer owner = new OwningContainer(null, List.of());
        // The first array is the header. Rows are read until the "#Properties" marker, so the
        // gamma row after it is not a table row and the size is 2.
        RowList<OwningContainer> table = new RowList<>(owner).initializeFrom(Stream.of(
                new String[] {"Name", "Colour"}, new String[] {"alpha", " red "}, new String[] {"beta", "blue"},
                new String[] {"#Properties"}, new String[] {"gamma", "green"}).iterator());
        assertEquals(2, table.size());
        Row<OwningContainer> alpha = table.get(0);
        // The cell " red " comes back trimmed, and a column missing from the header reads as null.
        assertEquals("red", alpha.get("Colour"));
        assertNull(alpha.get("Size"));
        assertEquals("alpha", alpha.getName());
        // The proper name is the name with its first letter capitalised: "alpha" becomes "Alpha".
        assertEquals("Alpha", alpha.getProperName());
        assertEquals(Map.of("Name", "beta", "Colour", "blue").entrySet(), table.get(1).entrySet());
        // atId finds a row by its Name cell and returns the same instance that get returns.
        assertSame(table.get(1), table.atId("beta"));
        assertSame(owner, alpha.getOwner());
        // Rows and the table both reject writes with the message "Read Only".
        assertEquals("Read Only", assertThrows(UnsupportedOperationException.class, () -> alpha.put("Colour", "x")).getMessage());
        assertEquals("Read Only", assertThrows(UnsupportedOperationException.class, () -> table.add(alpha)).getMessage());
    }

    @Test
    void loadsAServiceClassFromAJarOnTheClasspath(@TempDir Path dir) throws Exception {
        Path source = Files.createDirectories(dir.resolve("jarred")).resolve("JarService.java");
        Files.writeString(source, "package jarred; public class JarService extends " + OwnedService.class.getName() + " {}");
        // The compiler gets the test classpath so that OwnedService resolves in the source; a
        // return of 0 means it compiled.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"), "-d", dir.toString(), source.toString()));
        // The jar goes at the root of the test classes directory, so the resource path "/some.jar"
        // finds it.
        Path jar = Path.of(getClass().getResource("/").toURI()).resolve("some.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("jarred/JarService.class"));
            out.write(Files.readAllBytes(dir.resolve("jarred/JarService.class")));
        }
        Class<? extends OwnedService> loaded = OwnedService.loadClassFromJar("jarred.JarService", "/some.jar");
        assertEquals("jarred.JarService", loaded.getName());
        assertTrue(OwnedService.class.isAssignableFrom(loaded));
        assertNotNull(loaded.getConstructor().newInstance());
    }
}
