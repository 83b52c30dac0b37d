package com.amazonaws;

/** Stand-in for the AWS SDK's AmazonClientException: the S3 stand-in could not reach the stub server. */
public class AmazonClientException extends RuntimeException {
    public AmazonClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public AmazonClientException(String message) {
        super(message);
    }
}
