/*
 * Tests PositionableReadStream over NioFile files written to a temporary directory. The tests
 * cover whole-file reads, lines and zip reads, searches and reads that depend on the current
 * position, and bounded windows with clones that keep their own position. After reading, no file
 * descriptor may still point at the data file.
 */
package com.melsatix.mission.base.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class PositionableReadStreamTest {
    static final byte F = (byte) 0xFF;
    /** 0xFF pairs at the start, the middle (overlapping in a run of three) and the end. */
    static final byte[] DATA = {F, F, 'a', 'b', F, F, F, 'c', F, F};
    static final byte[] PAIR = {F, F};

    @TempDir
    Path dir;

    PositionableReadStream<NioFile> open(byte[] content) throws Exception {
        // The file name carries the content length, so DATA is always written to "data10", which
        // the descriptor check looks for.
        Path path = Files.write(dir.resolve("data" + content.length), content);
        return new PositionableReadStream<>(new NioFile(path));
    }

    @Test
    void readsAWholeFile() throws Exception {
        byte[] text = "abc\ndef".getBytes();
        assertArrayEquals(text, open(text).toByteArray());
        assertEquals(List.of("abc", "def"), open(text).lines().toList());

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("inner.bin"));
            out.write(DATA);
        }
        // asZipInputStream reads the file as a zip archive, and the single entry gives back DATA.
        ZipInputStream in = open(zip.toByteArray()).asZipInputStream();
        assertEquals("inner.bin", in.getNextEntry().getName());
        assertArrayEquals(DATA, in.readAllBytes());
    }

    @Test
    void findsAndReadsAtTheStartMiddleAndEnd() throws Exception {
        PositionableReadStream<NioFile> stream = open(DATA);
        assertArrayEquals(DATA, stream.toByteArray());
        assertEquals(0, stream.indexOf(PAIR));
        assertTrue(stream.nextMatches(PAIR));
        assertArrayEquals(PAIR, stream.peekFor(2));
        // nextMatches and peekFor look ahead without moving the position.
        assertEquals(0, stream.getPosition());
        assertEquals(4, stream.occurrences(PAIR), "the run of three holds two overlapping pairs");
        assertEquals(-1, stream.indexOf("cb"));

        stream.setPosition(2);
        // indexOf searches from the current position but returns an offset from the start of the
        // file.
        assertEquals(4, stream.indexOf(PAIR));
        assertArrayEquals(new byte[] {'a', 'b', F}, stream.read(3));
        assertTrue(stream.nextMatches(PAIR));
        // After read(3) the position is 5, which leaves the pairs at 5 and 8.
        assertEquals(2, stream.occurrences(PAIR));

        stream.setPosition(7);
        assertEquals(8, stream.indexOf(PAIR));
        // In the string "cF" the F is the letter, not byte 0xFF, so there is no match.
        assertFalse(stream.nextMatches("cF"));
        // From offset 7 only 3 bytes remain, so read(5) returns 3.
        assertArrayEquals(new byte[] {'c', F, F}, stream.read(5));
        assertEquals(-1, stream.read());
        assertFalse(stream.nextMatches(PAIR));
    }

    @Test
    void readsAWindowAndItsClone() throws Exception {
        // The window runs from offset 4 up to, but not including, 8, which gives F F F c.
        PositionableReadStream<NioFile> window = new PositionableReadStream<>(open(DATA).file, 4, 8);
        assertArrayEquals(new byte[] {F, F, F, 'c'}, window.toByteArray());
        // read returns the byte unsigned, 255, so it is not confused with the -1 that marks the
        // end.
        assertEquals(0xFF, window.read());
        PositionableReadStream<NioFile> clone = window.clone();
        assertArrayEquals(new byte[] {F, F, 'c'}, window.read(10));
        assertEquals(-1, window.read());
        // The clone takes the window's position, 5, and goes on reading on its own after the
        // window is exhausted.
        assertEquals(5, clone.getPosition());
        assertArrayEquals(new byte[] {F, F, 'c'}, clone.read(10));
        assertEquals(-1, clone.read());
        // On Linux, /proc/self/fd lists the process's open descriptors. None may link to data10
        // once reading is done.
        try (DirectoryStream<Path> handles = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
            for (Path handle : handles)
                assertNotEquals(dir.toRealPath().resolve("data10"), Files.readSymbolicLink(handle), "the file is left open");
        }
    }
}
