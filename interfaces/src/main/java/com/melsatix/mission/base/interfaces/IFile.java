package com.melsatix.mission.base.interfaces;

import java.util.Date;

/**
 * Represents a file.
 */

public interface IFile {

    /**
     * The full name up to its first dot: "app.tar.gz" gives "app".
     */
    default String getName() { return getFullName().split("\\.")[0]; }

    /**
     *
     * @return the extension of the file name
     */
    default String getExtension() { return getFullName().contains(".") ? getFullName().substring(getFullName().lastIndexOf('.') + 1) : ""; }

    public Date getDate();

    /**
     * Returns getDate() as milliseconds since the epoch.
     */
    public long getTimestampMillis();

    /**
     * Every segment of the full path but the last: "a/b/c.txt" gives "a/b".
     */
    default String getPath() { return getFullPath().substring(0, Math.max(0, getFullPath().lastIndexOf('/'))); }

    String getFullName();

    String getFullPath();

    long getContentLength();

    /**
     * Fills buffer from index 0 with up to length bytes taken from filePosition. Returns the count
     * read, or -1 at end of file.
     */
    int read(byte[] buffer, long filePosition, long length);

    /**
     * Null where the store keeps no versions, as for a local file.
     */
    default String getVersionId() { return null; }
}
