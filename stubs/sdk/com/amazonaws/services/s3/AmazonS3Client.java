package com.amazonaws.services.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for the AWS SDK's S3 client (a storage service): objects are kept on the stub server
 * (stubs/server, /s3/BUCKET/KEY). Its address is the host of the default Firebase app's database
 * URL (resource firebase_database_url), the one setting that points the stand-ins at the server.
 */
public class AmazonS3Client {

    private final ClientConfiguration configuration;

    public AmazonS3Client(CognitoCachingCredentialsProvider credentials, Region region, ClientConfiguration configuration) {
        this.configuration = configuration;
    }

    /** Opens a connection to the object's address on the stub server. */
    public HttpURLConnection open(String method, String bucket, String key) throws IOException {
        URL database = new URL(FirebaseApp.getInstance().getOptions().getDatabaseUrl());
        StringBuilder url = new StringBuilder(database.getProtocol() + "://" + database.getAuthority() + "/s3/")
                .append(URLEncoder.encode(bucket, "UTF-8"));
        for (String segment : key.split("/"))
            url.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(configuration.getConnectionTimeout());
        connection.setReadTimeout(configuration.getSocketTimeout());
        return connection;
    }

    public void deleteObject(String bucket, String key) {
        int status;
        try {
            HttpURLConnection connection = open("DELETE", bucket, key);
            status = connection.getResponseCode();
            connection.disconnect();
        } catch (IOException e) {
            throw new AmazonClientException("Unable to execute HTTP request: " + e.getMessage(), e);
        }
        if (status >= 300)
            throw new AmazonServiceException("Delete of " + bucket + "/" + key + " answered " + status);
    }
}
