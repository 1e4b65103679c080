package com.melsatix.mission.base.fileutils;

/**
 * Represents a file.
 */

public interface IFile {

    public String getName();

    /**
     *
     * @return the extension of the file name
     */
    public String getExtension();

    public String getDate();

    /**
     * Returns a long that compares numerically, unlike getDate's String.
     */
    public long getTimestampMillis();

    public String getPath();
}
