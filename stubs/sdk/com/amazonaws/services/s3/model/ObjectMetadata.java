package com.amazonaws.services.s3.model;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the AWS SDK's ObjectMetadata: user metadata sent with an upload as x-amz-meta-* headers. */
public class ObjectMetadata {

    private Map<String, String> userMetadata = new HashMap<>();

    public void setUserMetadata(Map<String, String> userMetadata) {
        this.userMetadata = userMetadata;
    }

    public Map<String, String> getUserMetadata() {
        return userMetadata;
    }
}
