/*
 * Builds the connection settings for one environment. It loads s3-<environment>.properties from
 * the classpath and copies each key into the field of the same name, with versioning parsed from
 * text.
 */
package com.melsatix.mission.base.s3;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Where an S3 connector connects, read from the classpath resource s3-&lt;environment&gt;.properties,
 * whose keys are the names of these fields.
 */
public class S3Properties {
    public String type;
    public String url;
    public String region;
    public String user;
    public String secret;
    public String bucketName;
    public boolean versioning;

    public static S3Properties from(String environment) {
        Properties properties = new Properties();
        try (InputStream in = S3Properties.class.getClassLoader().getResourceAsStream("s3-" + environment + ".properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        S3Properties s3Properties = new S3Properties();
        // A key absent from the resource leaves its field null.
        s3Properties.type = properties.getProperty("type");
        s3Properties.url = properties.getProperty("url");
        s3Properties.region = properties.getProperty("region");
        s3Properties.user = properties.getProperty("user");
        s3Properties.secret = properties.getProperty("secret");
        s3Properties.bucketName = properties.getProperty("bucketName");
        // parseBoolean gives true only for "true", in any case; a missing key or any other text
        // gives false.
        s3Properties.versioning = Boolean.parseBoolean(properties.getProperty("versioning"));
        return s3Properties;
    }
}
