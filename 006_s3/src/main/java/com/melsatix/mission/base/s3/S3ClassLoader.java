package com.melsatix.mission.base.s3;

public class S3ClassLoader extends ClassLoader {

    public final Class<?> mainClass;

    public S3ClassLoader(S3ClientConnector s3Connector, String mainClassName, String jarName) {
        byte[] jarBytes = s3Connector.openPositionableReadStream(jarName).toByteArray();
        mainClass = defineClass(mainClassName, jarBytes, 0, jarBytes.length);
    }
}
