/*
 * Manages Amazon S3 access through shared static state: a Cognito caching credentials provider, an
 * S3 client built on it, and a TransferUtility built on that client. getTransferUtility creates
 * all three on first use or when forced, and every call to createS3Client replaces both the client
 * and the provider. The bucket, region and pool id all come from S3FileTransferHelper.
 */
package com.dordavia.sling.util;

import core.framework.common.logging.Logger;
import android.content.Context;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.api.S3FileTransferHelper;

public class S3Utils {
    private static AmazonS3Client s3Client;
    private static CognitoCachingCredentialsProvider credentialsProvider;

    private static TransferUtility transferUtility;

    /**
     * s3Client must already exist, made by createS3Client directly or through getTransferUtility.
     * Service and client failures are logged and return false; any other exception propagates to
     * the caller.
     */
    public static boolean deleteFile(String key) {

        try {
            s3Client.deleteObject(S3FileTransferHelper.getInstance().getBucket(), key);
            return true;
        } catch (AmazonServiceException ex) {
            Logger.log(Log.ERROR, "S3Utils", "delete failed for " + key + " . Error : " + ex.getMessage());
            return false;
        } catch (AmazonClientException aex) {
            Logger.log(Log.ERROR, "S3Utils", "delete failed for " + key + " . Error : " + aex.getMessage());
            return false;
        }
    }

    private static CognitoCachingCredentialsProvider createCredentialsProvider(Context context) {

        credentialsProvider = new CognitoCachingCredentialsProvider(
            context.getApplicationContext(), // get the context for the
            // credentials provider
            S3FileTransferHelper.getInstance().getAccessKey(), // pass
            // the
            // identity
            // pool
            // ID
            Regions.fromName(S3FileTransferHelper.getInstance().getRegion())); // get the region from Regions using String
        return credentialsProvider;
    }

    public static AmazonS3Client createS3Client(Context context) {

        ClientConfiguration clientConfiguration = new ClientConfiguration();
        // Both the socket and connection timeouts are 30,000 ms.
        clientConfiguration.setSocketTimeout(30 * 1000);
        clientConfiguration.setConnectionTimeout(30 * 1000);

        // Create a S3 client
        s3Client = new AmazonS3Client(createCredentialsProvider(context.getApplicationContext()),
            Region.getRegion(S3FileTransferHelper.getInstance().getRegion()), clientConfiguration);

        return s3Client;
    }

    /**
     * Looks up a transfer by id on the shared utility, building the utility with the application
     * context if none exists yet.
     */
    public static TransferObserver getTransferObserver(int id) {
        return getTransferUtility(UtterApp.appContext, false).getTransferById(id);
    }

    public static TransferUtility getTransferUtility(Context context, boolean force) {

        // When force is true, the whole chain is rebuilt even if a utility exists; references
        // callers already hold still point to the old utility and its client.
        if (transferUtility == null || force) {
            final TransferUtility.Builder builder = TransferUtility.builder();
            builder.s3Client(createS3Client(context.getApplicationContext()));
            builder.context(context.getApplicationContext());
            transferUtility = builder.build();
        }
        return transferUtility;
    }
}
