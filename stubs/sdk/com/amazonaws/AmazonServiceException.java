package com.amazonaws;

/** Stand-in for the AWS SDK's AmazonServiceException: the stub server refused an S3 request. */
public class AmazonServiceException extends AmazonClientException {
    public AmazonServiceException(String message) {
        super(message);
    }
}
