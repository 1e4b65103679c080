package com.melsatix.mission.base.util;

import com.melsatix.mission.base.interfaces.IFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.Date;

public class NioFile
implements IFile {
    protected final Path path;
    protected RandomAccessFile randomAccessFile;

    public NioFile(Path path) {
        this.path = path;
    }

    /**
     * Opens the file read-only on first use and keeps that handle. A missing file surfaces as a
     * RuntimeException wrapping FileNotFoundException, as it does in read.
     */
    public RandomAccessFile getRandomAccessFile() {
        try {
            if (this.randomAccessFile == null) {
                this.randomAccessFile = new RandomAccessFile(this.path.toFile(), "r");
            }
        }
        catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
        return this.randomAccessFile;
    }

    public String getFullPath() {
        return this.path.toString();
    }

    public String getFullName() {
        return this.path.getFileName().toString();
    }

    public Date getDate() {
        return new Date(this.getTimestampMillis());
    }

    public long getTimestampMillis() {
        // File.lastModified returns 0 when the file does not exist or cannot be read.
        return this.path.toFile().lastModified();
    }

    public long getContentLength() {
        return this.path.toFile().length();
    }

    /**
     * Fills buffer from index 0 with up to length bytes taken from filePosition. Returns the count
     * read, or -1 at end of file.
     */
    public int read(byte[] buffer, long filePosition, long length) {
        // The file is opened for this read alone and closed again, so no handle is left open.
        try (RandomAccessFile file = new RandomAccessFile(this.path.toFile(), "r")) {
            file.seek(filePosition);
            return file.read(buffer, 0, (int)length);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
