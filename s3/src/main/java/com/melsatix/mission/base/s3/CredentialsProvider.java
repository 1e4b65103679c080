/*
 * Holds the S3 access key and secret taken from S3Properties, so the AWS SDK can use them as
 * static credentials.
 */
package com.melsatix.mission.base.s3;

import com.amazonaws.auth.AWSCredentials;

public class CredentialsProvider implements AWSCredentials {

    protected final String key;
    protected final String secret;

    /**
     * The user and secret are copied once here, so later changes to the properties object are not
     * seen.
     */
    public CredentialsProvider(S3Properties properties) {
        this.key = properties.user;
        this.secret = properties.secret;
    }

    @Override
    public String getAWSAccessKeyId() {
        return this.key;
    }

    @Override
    public String getAWSSecretKey() {
        return this.secret;
    }
}
