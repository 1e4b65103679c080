/*
 * Exposes one versioned S3 object as a seekable InputStream that reads through a fixed-size byte
 * buffer filled by S3ClientConnector.getRange. The other readers build on read(), which refills
 * the buffer from the current position whenever position leaves the window from
 * bufferStartPosition to bufferEndPosition. The search and peek helpers save position, scan
 * forward and put it back, so they leave the stream where it was. read(int), readTo and the reader
 * and stream adapters advance it instead. End of stream is set by objectLength, not by the buffer.
 */
package com.melsatix.mission.base.s3;

import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.util.Scanner;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.zip.ZipInputStream;

public class PositionableS3ReadStream extends InputStream {

    protected final S3ClientConnector clientConnector;
    protected final String key;
    protected final ObjectMetadata metadata;
    protected long position = 0;
    protected long objectLength;

    protected int maxBufferSize;
    protected byte[] buffer;
    protected long bufferStartPosition;
    protected long bufferEndPosition;

    protected Scanner scanner;

    public PositionableS3ReadStream(S3ClientConnector clientConnector, String key,
                                    ObjectMetadata metadata, long position, int maxBufferSize) {
        this.clientConnector = clientConnector;
        this.key = key;
        this.metadata = metadata;
        // metadata must already be assigned, because getLength reads the content length from it.
        objectLength = getLength();
        this.position = position;
        this.maxBufferSize = maxBufferSize;
        this.buffer = new byte[maxBufferSize];
        getNextPage(position);
    }

    public PositionableS3ReadStream(S3ClientConnector clientConnector, String key,
                                    ObjectMetadata metadata, long position, int maxBufferSize, long readLimit) {
        this.clientConnector = clientConnector;
        this.key = key;
        this.metadata = metadata;
        // readLimit caps the readable length, e.g. object length 1000, readLimit 600 and position
        // 500 give objectLength 600 and dataSize 100, so maxBufferSize becomes at most 100.
        objectLength = Math.min(getLength(), readLimit);
        this.position = position;
        //If less data is left to read than maxBufferSize then cap the max buffer size to it
        long dataSize = objectLength - position;
        this.maxBufferSize = (int) Math.min(dataSize, maxBufferSize);
        this.buffer = new byte[maxBufferSize];
        getNextPage(position);
    }

    public ZipInputStream asZipInputStream() {
        return new ZipInputStream(this);
    }

    @Override
    public int read() {
        if(position >= objectLength) {
            return -1;
        }
        // The window is inclusive at both ends; with bufferStartPosition 100 and a 10-byte buffer
        // it covers 100 to 109, so position 105 reads buffer index 5.
        if(position > bufferEndPosition || position < bufferStartPosition) {
            if(!getNextPage(position)) {
                return -1;
            }
        }
        // unsigned value so that -1 only ever means end of stream
        int b = buffer[(int)(position - bufferStartPosition)] & 0xFF;
        position++;
        return b;
    }

    /**
     * Moves the window to start at position even when getRange returns false; callers treat false
     * as end of data.
     */
    public boolean getNextPage(long position) {
        bufferStartPosition = position;
        bufferEndPosition = bufferStartPosition + buffer.length - 1;
        return clientConnector.getRange(key, metadata.getVersionId(), position, buffer);
    }

    public byte[] toByteArray() {
        // Reads from byte 0 up to objectLength whatever the current position is, then restores the
        // position.
        long currentPosition = position;
        position = 0;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        int next;
        while((next = read()) != -1) {
            byteStream.write(next);
        }
        position = currentPosition;
        return byteStream.toByteArray();
    }

    public long indexOf(String string) {
        return indexOf(string.getBytes());
    }

    /**
     * Returns the absolute position where bytes first match, at or after the current position, or
     * -1 if none does before the end.
     */
    public long indexOf(byte[] bytes) {
        long currentPosition = position;
        while(!nextMatches(bytes)) {
            if (read() == -1) {
                position = currentPosition;
                return -1;
            }
        }
        long ans = position;
        position = currentPosition;
        return ans;
    }


    public boolean nextMatches(String string) {
        return nextMatches(string.getBytes());
    }

    public boolean nextMatches(byte[] bytes) {
        int bytesLastIndex = bytes.length -1;
        long endReadPosition = this.position + bytesLastIndex;
        // Refetches from the current position when the pattern would run past the window, so the
        // comparison does not straddle two pages, e.g. a 3-byte pattern at position 8 with window
        // end 9 needs bytes 8 to 10.
        if(endReadPosition > bufferEndPosition) {
            if(!getNextPage(position)) {
                return false;
            }
        }
        long currentPosition = position;
        for(int i=0; i<=bytesLastIndex; i++) {
            // Masks the pattern byte to match the unsigned value read() returns; reaching the end
            // yields -1, which never matches.
            if((bytes[i] & 0xFF) != read()) {
                position = currentPosition;
                return false;
            }
        }
        position = currentPosition;
        return true;
    }



    /**
     * Returns the next length bytes without moving the stream, fewer if objectLength is reached
     * first, or null if the refill fails.
     */
    public byte[] peekFor(long length) {
        if(position + length > bufferEndPosition) {
            if(!getNextPage(position)) {
                return null;
            }
        }
        long currentPosition = position;
        byte[] ans = readTo(position + length);
        position = currentPosition;
        return ans;
    }

    public byte[] read(int length) {
        return readTo(position + length);
    }

    public byte[] readTo(long endPosition) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // The end is clamped to objectLength, e.g. objectLength 50, position 45 and endPosition 60
        // read 5 bytes; a position already past objectLength gives null.
        long end = Math.min(endPosition, objectLength);
        int length = (int)(end - position);
        if(length < 0) {
            return null;
        }
        for(int i=0; i<length; i++) {
            byteStream.write(read());
        }
        return byteStream.toByteArray();
    }

    public InputStreamReader asInputStreamReader() {
        return new InputStreamReader(this);
    }

    public InputStreamReader asInputStreamReader( String codepage) {
        try {
            return new InputStreamReader(this, codepage);
        } catch (UnsupportedEncodingException e) {
            throw new UncheckedIOException(e);
        }
    }

    public IntStream intStream() {
        // The limit is fixed from the position at the time of the call.
        return IntStream.generate(()->read()).limit(objectLength - position);
    }

    public Stream<Character> characterStream() {
        InputStreamReader reader = new InputStreamReader(this);
        return IntStream.generate(()-> {
            try {
                return reader.read();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return -1;})
                .takeWhile(each -> (each != -1))
                .mapToObj(i -> (char)i);
    }

    /**
     * One Scanner is cached so that repeated lines() calls keep the text it has already buffered
     * from this stream.
     */
    public Scanner scanner() {
        if(scanner == null) {
            this.scanner = new Scanner(this);
        }
        return scanner;
    }

    public Stream<String> lines() {
        Scanner scanner = scanner();
        return Stream.generate(()-> scanner.hasNextLine() ? scanner.nextLine() : null).takeWhile(each -> (each != null));
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public int occurrences(String string) {
        byte[] bytes = string.getBytes();
        return occurrences(bytes);
    }

    /**
     * Checks a match at the start position and again after each byte read, so overlapping matches
     * count, e.g. "aa" in "aaa" counts 2.
     */
    public int occurrences(byte[] bytes) {
        int count = 0;
        long currentPosition = position;

        if (nextMatches(bytes)) {
            count++;
        }
        while (read() != -1) {
            if (nextMatches(bytes)) {
                count++;
            }
        }
        position = currentPosition;
        return count;
    }

    public String getVersionId() {
        return metadata.getVersionId();
    }

    public long getLength() {
        return metadata.getContentLength();
    }
}
