/*
 * Keeps one shared helper that starts S3 uploads and downloads through the AWS TransferUtility and
 * reads bucket, folder and region settings from the app's storage configuration. The utility is
 * created lazily, and only once a server configuration exists. Each transfer call first checks the
 * bucket, paths and keys, then returns the transfer id or -1. getBucket can trigger a fetch of the
 * storage configuration when no bucket is known. The two maps of transfer states and tasks are
 * handed out directly, and nothing here writes to them.
 */
package com.dordavia.sling.api;

import core.framework.common.logging.Logger;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.controller.AppConfigurationController;
import com.dordavia.sling.model.UtterStorageConfiguration;
import com.dordavia.sling.util.ItemInfo;
import com.dordavia.sling.util.S3Utils;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TransferTask;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class S3FileTransferHelper {

	/**
	 * An eagerly created singleton: the private constructor makes getInstance the only way in, so
	 * the maps and the utility are shared by all callers.
	 */
	private static final S3FileTransferHelper instance = new S3FileTransferHelper();

	private HashMap<Integer, ItemInfo> transferStates = new HashMap<>();

	private HashMap<Integer, TransferTask> transferTasks = new HashMap<>();

	/**
	 * Null until ensureTransferUtility or initTransferUtility creates it.
	 */
	private TransferUtility transferUtility;

	private S3FileTransferHelper() {
	}


	public static S3FileTransferHelper getInstance() {
		return instance;
	}

	/**
	 * Returns transfer utility which will upload / download to / from s3 bucket
	 **/
	private TransferUtility ensureTransferUtility() {
		// Without a server configuration the utility stays null and null is returned, which
		// downloadFile reports as -1.
		if (transferUtility == null && CommunicationController.getInstance().getServerConfiguration() != null) {
			initTransferUtility();
		}
		return transferUtility;
	}

	public int downloadFile(String url, String targetPath, TransferListener listener) {
		String bucket = getBucket();
		// The url is used as the S3 object key. The method returns -1 if the bucket, key or target
		// path is empty, or if the utility isn't ready; otherwise it returns the observer id of
		// the transfer started here.
		if (!StringUtils.isEmpty(bucket) && !StringUtils.isEmpty(url) && !StringUtils.isEmpty(targetPath)) {
			File target = new File(targetPath);
			TransferUtility utility = ensureTransferUtility();
			if (utility == null) {
				Logger.log(Log.ERROR, "S3FileTransferHelper", "cannot download from: " + url + " | transfer utility not ready");
				return -1;
			}
			TransferObserver observer = utility.download(bucket, url, target);
			if (listener != null) {
				observer.setTransferListener(listener);
			}
			return observer.getId();
		} else {
			Logger.log(Log.ERROR, "S3FileTransferHelper", "cannot download from: " + url + " to: " + targetPath + "| bucket: " + bucket);
			return -1;
		}
	}

	/**
	 * The live map is returned, so a change made by one caller is seen by every other user of the
	 * singleton.
	 */
	public HashMap<Integer, TransferTask> getTransferTasks() {
		return transferTasks;
	}

	public HashMap<Integer, ItemInfo> getTransferStates() {
		return transferStates;
	}

	public String getAccessKey() {
		UtterStorageConfiguration storageConfig = AppConfigurationController.getInstance().getStorageConfiguration();
		return storageConfig == null ? null : storageConfig.getStorageAccessKey();
	}

	public String getBucket() {
		String bucket = null;
		UtterStorageConfiguration storageConfig = AppConfigurationController.getInstance().getStorageConfiguration();
		if (storageConfig != null && storageConfig.getStorageBucket() != null) {
			bucket = storageConfig.getStorageBucket();
		} else {
			Logger.log(Log.INFO, "S3FileTransferHelper", "Storage Bucket is null, getting Storage Configuration From DB");

			// After asking for the configuration, the controller is read again; if the bucket is
			// still missing, the method logs an error and returns null.
			AppConfigurationController.getInstance().fetchStorageConfigFromServer();

			storageConfig = AppConfigurationController.getInstance().getStorageConfiguration();
			bucket = storageConfig == null ? null : storageConfig.getStorageBucket();
			if (bucket != null) {
				Logger.log(Log.INFO, "S3FileTransferHelper", "Storage Bucket from DB " + bucket);
			} else {
				Logger.log(Log.ERROR, "S3FileTransferHelper", "Storage Bucket null error");
			}

		}
		return bucket;
	}

	public String getCollectionsFolder() {
		return "tutorCollections" + "/";
	}

	public String getLogFolder() {
		UtterStorageConfiguration storageConfig = AppConfigurationController.getInstance().getStorageConfiguration();
		return storageConfig == null ? null : storageConfig.getStorageLogFolder() + "/";
	}

	public String getMediaFolder() {
		UtterStorageConfiguration storageConfig = AppConfigurationController.getInstance().getStorageConfiguration();
		return storageConfig == null ? null : storageConfig.getStorageMediaFolder() + "/";
	}

	public String getProfileFolder() {
		UtterStorageConfiguration storageConfig = AppConfigurationController.getInstance().getStorageConfiguration();
		return storageConfig == null ? null : storageConfig.getStorageProfileFolder() + "/";
	}

	public String getRegion() {
		String region = null;
		UtterStorageConfiguration storageConfig = AppConfigurationController.getInstance().getStorageConfiguration();
		if (storageConfig != null) {
			region = storageConfig.getRegion();
		}
		// A null or blank configured region falls back to us-west-2.
		if (!StringUtils.isNotBlank(region)) {
			region = "us-west-2";
		}
		return region;
	}

	public void initTransferUtility() {
		// Replaces any utility already held; callers that want the lazy check use
		// ensureTransferUtility instead.
		transferUtility = S3Utils.getTransferUtility(UtterApp.appContext, true);
		Logger.log(Log.DEBUG, "S3FileTransferHelper", "S3FileTransferHelper initialized");
	}

	public void registerNetworkReceiver(Context context) {
		// Registers the AWS network-loss handler for connectivity broadcasts on the given context,
		// so the transfer library is told when connectivity changes.
		context.registerReceiver(TransferNetworkLossHandler.getInstance(context),
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public int uploadFile(String filePath, String key, TransferListener listener, Map<String, String> metadata) {
		// An empty bucket, file path or key returns -1 without starting anything.
		if (!StringUtils.isEmpty(getBucket()) && !StringUtils.isEmpty(filePath) && !StringUtils.isEmpty(key)) {
			try {
				File file = new File(filePath);
				TransferObserver observer;
				// With metadata, the map becomes the object's user metadata on S3; otherwise the
				// plain upload overload is used.
				if (metadata != null) {
					// set the metadata
					ObjectMetadata objectMetadata = new ObjectMetadata();
					objectMetadata.setUserMetadata(metadata);
					observer = ensureTransferUtility().upload(getBucket(), key, file, objectMetadata);
				} else {
					observer = ensureTransferUtility().upload(getBucket(), key, file);
				}
				if (listener != null) {
					observer.setTransferListener(listener);
				}
				return observer.getId();
			} catch (Exception e) {
				Logger.log(Log.ERROR, "S3FileTransferHelper", "uploadFile " + e.getMessage());
				return -1;
			}
		}
		return -1;
	}
}
