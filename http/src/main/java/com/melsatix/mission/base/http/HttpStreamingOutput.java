/*
 * Streams the raw body at a path of the spec's target into a caller's output stream, for use as a
 * JAX-RS StreamingOutput. The URL connection is opened in the constructor and read once in write.
 */
package com.melsatix.mission.base.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

public class HttpStreamingOutput implements StreamingOutput {
    /**
     * This is 16 MiB (1024 × 1024 × 16 = 16,777,216 bytes), the size of each read chunk.
     */
    public static final int BUF_SIZE = 1024 * 1024 * 16;
    protected final URLConnection connection;
    public final long contentLength;

    public HttpStreamingOutput(HttpConnectorSpec spec, String location ) throws Exception {
        this.connection = spec.target.path(location).getUri().toURL().openConnection();
        // Is -1 when the server sends no length.
        this.contentLength = connection.getContentLengthLong();
    }

    @Override
    public void write(OutputStream os) throws IOException, WebApplicationException {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(connection.getInputStream());
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(os);
        byte[] bytes = new byte[BUF_SIZE];
        int count = 0;
        try {
            while ((count = bufferedInputStream.read(bytes)) != -1) {
                bufferedOutputStream.write(bytes, 0, count);
            }
        } finally {
            bufferedInputStream.close();
        }
        // Flushes but leaves the caller's stream open, and is skipped if the copy throws.
        bufferedOutputStream.flush();
    }
}
