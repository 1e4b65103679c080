package com.melsatix.mission.base.interfaces;

import java.io.InputStream;

/**
 * A stream whose length is known before it is read, as an S3 upload needs. Callers of the
 * library supply it.
 */
public abstract class IS3InputStream extends InputStream {
    public abstract long getContentLength();
}
