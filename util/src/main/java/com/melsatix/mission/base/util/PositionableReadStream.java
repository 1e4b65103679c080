/*
 * Presents a byte range of an IFile as an InputStream, reading it through one reusable buffer page
 * that is reloaded from the file whenever the position leaves the page. The byte-reading helpers
 * go through read(), which advances one shared absolute file position. Search and peek helpers
 * (nextMatches, indexOf, peekFor, occurrences, toByteArray) save that position, read forward and
 * restore it, so they consume no input. Readers, scanners and streams built here wrap this same
 * object, so they advance the same position.
 */
package com.melsatix.mission.base.util;

import com.melsatix.mission.base.interfaces.IFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.util.Scanner;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.zip.ZipInputStream;

public class PositionableReadStream<FILE extends IFile>
extends InputStream {
    /**
     * Upper bound on the page size: 8 MiB, counted in bytes.
     */
    private static final int DEFAULT_BUFFER_SIZE = 8388608;
    protected int maxBufferSize;
    public final FILE file;
    protected Scanner scanner;
    protected Scanner lineScanner;
    protected byte[] buffer;
    /**
     * The loaded page covers bufferStartPosition through bufferEndPosition, both inclusive and
     * both absolute file offsets.
     */
    protected long bufferStartPosition;
    protected long bufferEndPosition;
    protected long position;
    protected long startPosition;
    protected long endPosition;
    /**
     * Compiled lazily; if two threads race, each compiles an equal pattern, so either result
     * works.
     */
    protected static volatile Pattern linePattern;
    /**
     * CRLF is listed first so that it counts as one separator rather than two.
     */
    public static final String LINE_SEPARATOR_PATTERN = "\r\n|[\n\r\u2028\u2029\u0085]";

    public static Pattern linePattern() {
        Pattern lp = linePattern;
        if (lp == null) {
            linePattern = lp = Pattern.compile(LINE_SEPARATOR_PATTERN);
        }
        return lp;
    }

    public PositionableReadStream(FILE file, long startPosition, long endPosition) {
        this.file = file;
        this.startPosition = startPosition;
        this.position = startPosition;
        // Exclusive, capped at the file's length; read() stops once position reaches this value.
        this.endPosition = Math.min(endPosition, file.getContentLength());
        // The buffer is sized from the requested range, not the capped one: start 0 and end 100
        // give a 100-byte buffer, while a range over 8 MiB is read in 8 MiB pages.
        long dataSize = endPosition - startPosition;
        this.maxBufferSize = (int)Math.min(dataSize, DEFAULT_BUFFER_SIZE);
        this.buffer = new byte[this.maxBufferSize];
        this.getNextPage(startPosition);
    }

    public PositionableReadStream(FILE file, long startPosition) {
        this(file, startPosition, file.getContentLength());
    }

    public PositionableReadStream(FILE file) {
        this(file, 0L, file.getContentLength());
    }

    public ZipInputStream asZipInputStream() {
        return new ZipInputStream(this);
    }

    @Override
    public int read() {
        if (this.position >= this.endPosition) {
            return -1;
        }
        // With an 8-byte buffer loaded at 16 the page is 16..23, so position 24, or any seek
        // before 16, reloads a page starting at position.
        if (this.position > this.bufferEndPosition || this.position < this.bufferStartPosition) {
            boolean success = this.getNextPage(this.position);
            if (!success) {
                return -1;
            }
        }
        // unsigned value so that -1 only ever means end of stream
        int b = this.buffer[(int)(this.position - this.bufferStartPosition)] & 0xFF;
        ++this.position;
        return b;
    }

    public boolean getNextPage(long position) {
        this.bufferStartPosition = position;
        // The end is inclusive, matching the > test in read(). The page is marked as the full
        // buffer length even when the file read returns fewer bytes.
        this.bufferEndPosition = this.bufferStartPosition + this.buffer.length - 1L;
        return this.file.read(this.buffer, position, this.buffer.length) > -1;
    }

    public byte[] toByteArray() {
        int next;
        long currentPosition = this.position;
        // Rewinds to the start of the range and reads until read() reports the end, then restores
        // the caller's position.
        this.position = this.startPosition;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        while ((next = this.read()) != -1) {
            byteStream.write(next);
        }
        this.position = currentPosition;
        return byteStream.toByteArray();
    }

    @Override
    public PositionableReadStream clone() {
        // The copy starts at this stream's current position, keeps the same end and loads its own
        // buffer, so reading it leaves this stream's position alone.
        return new PositionableReadStream<FILE>(this.file, this.position, this.endPosition);
    }

    public long indexOf(String string) {
        return this.indexOf(string.getBytes());
    }

    public long indexOf(byte[] bytes) {
        long currentPosition = this.position;
        // Tests for a match at each offset, stepping one byte at a time. The result is the
        // absolute offset of the first match at or after the current position, or -1; either way
        // the position is restored.
        while (!this.nextMatches(bytes)) {
            if (this.read() != -1) continue;
            this.position = currentPosition;
            return -1L;
        }
        long ans = this.position;
        this.position = currentPosition;
        return ans;
    }

    public boolean nextMatches(String string) {
        return this.nextMatches(string.getBytes());
    }

    public boolean nextMatches(byte[] bytes) {
        int bytesLastIndex = bytes.length - 1;
        long endReadPosition = this.position + bytesLastIndex;
        // If the span to compare runs past the loaded page, the page is reloaded at the current
        // position so the whole span is compared from one load.
        if (endReadPosition > this.bufferEndPosition && !this.getNextPage(this.position)) {
            return false;
        }
        long currentPosition = this.position;
        for (int i = 0; i <= bytesLastIndex; ++i) {
            // The pattern byte is masked to 0..255 to equal read()'s unsigned result; the
            // end-of-stream -1 never matches, so a span crossing the end fails. An empty pattern
            // skips the loop and matches.
            if ((bytes[i] & 0xFF) == this.read()) continue;
            this.position = currentPosition;
            return false;
        }
        this.position = currentPosition;
        return true;
    }

    public byte[] peekFor(long length) {
        // Returns null only when a needed page reload fails; otherwise the bytes up to the range
        // end, with the position unchanged.
        if (this.position + length > this.bufferEndPosition) {
            boolean success = this.getNextPage(this.position);
            if (!success) {
                return null;
            }
        }
        long currentPosition = this.position;
        byte[] ans = this.readTo(this.position + length);
        this.position = currentPosition;
        return ans;
    }

    public byte[] read(int length) {
        return this.readTo(this.position + length);
    }

    /**
     * endPosition is exclusive and capped at this.endPosition. Returns null when position is
     * already past the cap.
     */
    public byte[] readTo(long endPosition) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // For example, a position of 10 and a request of 50 against a stream ending at 30 return
        // 20 bytes.
        long end = Math.min(endPosition, this.endPosition);
        int length = (int)(end - this.position);
        if (length < 0) {
            return null;
        }
        for (int i = 0; i < length; ++i) {
            byteStream.write(this.read());
        }
        return byteStream.toByteArray();
    }

    public InputStreamReader asInputStreamReader() {
        return new InputStreamReader(this);
    }

    public InputStreamReader asInputStreamReader(String codepage) {
        try {
            return new InputStreamReader(this, codepage);
        }
        catch (UnsupportedEncodingException e) {
            throw new UncheckedIOException(e);
        }
    }

    public IntStream intStream() {
        // The limit is fixed when called, from the whole file's length minus the current position.
        return IntStream.generate(() -> this.read()).limit(this.file.getContentLength() - this.position);
    }

    public Stream<Character> characterStream() {
        // Decodes with the platform default charset. An IOException is printed and then ends the
        // stream like end of input.
        InputStreamReader reader = new InputStreamReader(this);
        return IntStream.generate(() -> {
            try {
                return reader.read();
            }
            catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        }).takeWhile(each -> each != -1).mapToObj(i -> (char)i);
    }

    public Scanner scanner() {
        if (this.scanner == null) {
            // Created once and cached. A Scanner reads ahead into its own buffer, so the stream
            // position may run past the tokens already returned.
            this.scanner = new Scanner(this);
        }
        return this.scanner;
    }

    public Scanner lineScanner() {
        if (this.lineScanner == null) {
            this.lineScanner = new Scanner(this);
            this.lineScanner.useDelimiter(PositionableReadStream.linePattern());
        }
        return this.lineScanner;
    }

    public Stream<String> lines() {
        // Each iterator() call hands back the same cached line scanner, so a second lines() stream
        // continues where the first stopped rather than starting over.
        Iterable<String> iterable = () -> this.lineScanner();
        return StreamSupport.stream(iterable.spliterator(), false);
    }

    public long getPosition() {
        return this.position;
    }

    public void setPosition(long position) {
        // No range check here; an offset outside the loaded page makes the next read() load a page
        // there.
        this.position = position;
    }

    public int occurrences(String string) {
        byte[] bytes = string.getBytes();
        return this.occurrences(bytes);
    }

    public int occurrences(byte[] bytes) {
        int count = 0;
        long currentPosition = this.position;
        if (this.nextMatches(bytes)) {
            ++count;
        }
        // Overlapping matches count, since the scan steps one byte at a time: "aa" in "aaa" gives
        // 2.
        while (this.read() != -1) {
            if (!this.nextMatches(bytes)) continue;
            ++count;
        }
        this.position = currentPosition;
        return count;
    }

    public long getLength() {
        // The whole file's length, not the start..end range this stream reads.
        return this.file.getContentLength();
    }
}
