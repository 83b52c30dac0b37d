/*
 * Holds one user's profile fields, filled by the full constructor or by setProfileData from the
 * Gson-mapped UserProfile. setProfileData also schedules a profile-picture download on a lazily
 * created BackgroundHandler. It runs at once when S3FileTransferHelper already has a bucket,
 * otherwise after one minute. The runnable starts an S3 download of the profile folder plus the
 * lowercased id into a per-user temp file, and records the transfer id with an ItemInfo in the
 * helper's shared transfer-state map. On COMPLETED, the inner listener copies the temp file to
 * mProfilePhotoPath, deletes the temp file, marks the profile fetched, drops the map entry and
 * fires an event.
 */
package com.dordavia.sling.model;

import android.util.Log;

import core.framework.common.logging.Logger;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.api.S3FileTransferHelper;
import com.dordavia.sling.controller.LoginController;
import com.dordavia.sling.ui.EventLogger;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.ItemInfo;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.facebook.Profile;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Model of one user. It can also fetch that user's profile picture from S3 on a background handler
 * and move it from a per-user temp file to a per-user photo path.
 */
public class UtterUser {

    /**
     * 1000 * 60 = 60,000 ms, one minute; setProfileData uses it as the delay when no S3 bucket is
     * set yet.
     */
    public static final int PROFILE_PIC_DOWNLOAD_TASKS_RETRY_DELAY_IN_MILLIS = 1000 * 60;
    private static final String TAG = "UtterUser";
    /**
     * Created on the first run of the download runnable and reused by later runs for this user.
     */
    private S3ProfilePictureDownloadListener mS3ProfilePictureDownloadListener = null;
    private String id;
    private String mFullName;
    private int presence;
    private String mUserEmail;
    private String mUserRole;
    private String mStatusMessage;
    private String mContactNo;
    private String mInstitute;
    private float mRating;
    /**
     * The runnable skips the download while this is true; the completed-download callback sets it,
     * and handleProfilePicDownload clears it before each scheduling.
     */
    private boolean isProfileFetched;
    /**
     * Recomputed as the user's profile dir, a separator and the lowercased id; the
     * completed-download callback writes the downloaded bytes to this path.
     */
    private String mProfilePhotoPath;
    private String mCountryISOCode;
    private String mDisplayName;

    private BackgroundHandler mProfilePicDownloadHandler;

    /**
     * Posted by handleProfilePicDownload; it checks its conditions again when it runs, not when it
     * is posted.
     */
    private Runnable mProfilePicDownloadRunnable = new Runnable() {
        @Override
        public void run() {
            // The download starts only if the profile is not yet fetched, the helper has a
            // non-blank bucket and an id is present.
            if (!isProfileFetched && StringUtils.isNotBlank(S3FileTransferHelper.getInstance().getBucket()) && getId() != null) {
                if (mS3ProfilePictureDownloadListener == null) {
                    mS3ProfilePictureDownloadListener = new S3ProfilePictureDownloadListener();
                }
                // The S3 key is the profile folder with the lowercased id appended, and the
                // destination is this user's temp file; the returned transfer id keys the
                // listener's callbacks.
                int id = S3FileTransferHelper.getInstance().
                        downloadFile(S3FileTransferHelper.getInstance().getProfileFolder() + getId(),
                                StoragePaths.getNamedProfileTempDir(getId()), mS3ProfilePictureDownloadListener);
                // A result of -1 records nothing, so the listener's lookup for that transfer finds
                // no entry.
                if (id != -1) {
                    S3FileTransferHelper.getInstance().getTransferStates().put(id,
                            new ItemInfo(getId(), mProfilePhotoPath));
                }
            }
        }
    };

    /**
     * mInstitute is not a parameter, so it stays null until setInstitute or setProfileData.
     */
    public UtterUser(String id, String mFullName,
                     int presence, String mUserEmail, String mUserRole,
                     String mStatusMessage, String mContactNo,
                     float mRating, boolean isProfileFetched,
                     String mProfilePhotoPath, String mCountryISOCode, String mDisplayName) {

        this.id = id;
        this.mFullName = mFullName;
        this.presence = presence;
        this.mUserEmail = mUserEmail;
        this.mUserRole = mUserRole;
        this.mStatusMessage = mStatusMessage;
        this.mContactNo = mContactNo;
        this.mRating = mRating;
        this.isProfileFetched = isProfileFetched;
        this.mProfilePhotoPath = mProfilePhotoPath;
        this.mCountryISOCode = mCountryISOCode;
        this.mDisplayName = mDisplayName;
    }

    /**
     * All other fields keep Java defaults: null strings, presence 0, rating 0 and isProfileFetched
     * false.
     */
    public UtterUser(String id) {
        this.id = id;
    }

    /**
     * removeCallbacks before postDelayed means repeated calls reschedule the single pending run
     * instead of queueing more downloads.
     */
    private void handleProfilePicDownload(int delay) {
        isProfileFetched = false;
        if (mProfilePicDownloadHandler == null) {
            mProfilePicDownloadHandler = new BackgroundHandler();
        }
        mProfilePicDownloadHandler.removeCallbacks(mProfilePicDownloadRunnable);
        mProfilePicDownloadHandler.postDelayed(mProfilePicDownloadRunnable,
                delay);
    }

    public String getContactNo() {
        return mContactNo;
    }

    public String getCountryISOCode() {
        return mCountryISOCode;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getFullName() {
        return mFullName;
    }

    /**
     * A non-blank stored full name wins; otherwise the name comes from the current login provider,
     * and any case without data gives an empty string.
     */
    public String getFullNameForDisplay(){
        if(StringUtils.isNotBlank(getFullName())){
            return getFullName();
        }else{
        switch (LoginController.getInstance().getLoginMethod()){
            case "google_login":
                // Uses the last Google account signed in on this device, and falls back to "" when
                // there is none or its display name is blank.
                GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(UtterApp.appContext);
                if(googleSignInAccount != null && StringUtils.isNotBlank(googleSignInAccount.getDisplayName())){
                    return googleSignInAccount.getDisplayName();
                }else{
                    return "";
                }
            case "otp_phone_number":
                // The country is taken by the selected index, and the result is its calling code
                // followed by the login id; calling code "1" and login id "5550100" give
                // "15550100".
                Country country = LoginController.getInstance().getCountries().
                        get(LoginController.getInstance().getSelectedCountryIndex());
                String phoneNumber = LoginController.getInstance().getLoginId();
                if(StringUtils.isNotBlank(phoneNumber)){
                    return country.getCallingCode() + phoneNumber;
                }else{
                    return "";
                }
            case "facebook_login":
                Profile profile = Profile.getCurrentProfile();
                if(profile != null){
                    return profile.getName();
                }else{
                    return "";
                }
                // Any other login method yields an empty string rather than null.
                default:
                    return "";
            }
        }
    }

    public String getId() {
        // Locale.ROOT keeps the lowercasing the same on every device locale, so S3 keys and local
        // paths built from it match; the field keeps its original case.
        return id.toLowerCase(Locale.ROOT);
    }

    public String getInstitute() {
        return mInstitute;
    }

    public int getPresence() {
        return presence;
    }

    /**
     * Overwrites mProfilePhotoPath with the computed path on each call, and returns it only when
     * that file exists, otherwise null.
     */
    public String getProfilePhotoPath() {
        mProfilePhotoPath = StoragePaths.getUserProfileDir(getId())
                + File.separator + getId();
        if (mProfilePhotoPath != null
                && FileUtils.fileExists(mProfilePhotoPath)) {
            return mProfilePhotoPath;
        }

        return null;
    }

    public float getRating() {
        return mRating;
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }

    public String getUserEmail() {
        return mUserEmail;
    }

    public String getUserRole() {
        return mUserRole;
    }

    public boolean isProfileFetched() {
        return isProfileFetched;
    }

    public void setContactNo(String mContactNo) {
        this.mContactNo = mContactNo;
    }

    public void setCountryISOCode(String mCountryISOCode) {
        this.mCountryISOCode = mCountryISOCode;
    }

    public void setDisplayName(String mDisplayName) {
        this.mDisplayName = mDisplayName;
    }

    public void setFullName(String fullName) {
        mFullName = fullName;
    }

    /**
     * Stored as given; getId lowercases it on every read.
     */
    public void setId(String id) {
        this.id = id;
    }

    public void setInstitute(String mInstitute) {
        this.mInstitute = mInstitute;
    }

    /**
     * Setting false lets the next scheduled runnable download the picture again.
     */
    public void setIsProfileFetched(boolean isProfileFetched) {
        this.isProfileFetched = isProfileFetched;
    }

    /**
     * Copies every profile field except the user name and groups, which UserProfile carries but
     * this class does not store.
     */
    public void setProfileData(UserProfile userProfile) {
        Logger.log(Log.INFO, TAG, "setProfileData");
        mFullName = userProfile.getFullName();
        mStatusMessage = userProfile.getStatusMessage();
        mUserEmail = userProfile.getUserEmail();
        mUserRole = userProfile.getUserRole();
        mContactNo = userProfile.getContactNo();
        mInstitute = userProfile.getInstitute();
        // The destination path is set before scheduling so the listener has a file to write when
        // the download completes.
        mProfilePhotoPath = StoragePaths.getUserProfileDir(getId())
                + File.separator + getId();
        mRating = userProfile.getRating();
        mCountryISOCode = userProfile.getCountryISOCode();
        mDisplayName = userProfile.getDisplayName();

        // Without a bucket yet, retry the download later
        if(StringUtils.isEmpty(S3FileTransferHelper.getInstance().getBucket())) {
            Logger.log(Log.INFO, TAG, "Delayed Profile Picture Download  ");
            // The runnable does not repost itself, so if the bucket is still blank a minute later,
            // nothing is fetched until handleProfilePicDownload runs again.
            handleProfilePicDownload(PROFILE_PIC_DOWNLOAD_TASKS_RETRY_DELAY_IN_MILLIS);
        }
        else{
            // A zero delay runs the download as soon as the handler's thread picks it up.
            handleProfilePicDownload(0);
        }
    }

    public void setProfilePhotoPath(String mProfilePhotoPath) {
        this.mProfilePhotoPath = mProfilePhotoPath;
    }

    public void setStatusMessage(String statusMessage) {
        mStatusMessage = statusMessage;
    }

    public void setUserEmail(String mUserEmail) {
        this.mUserEmail = mUserEmail;
    }

    /**
     * Gson maps JSON keys to differently named fields, e.g. "userFullName" to mFullName and
     * "countryCode" to the ISO code; a missing key leaves null, or 0 for rating.
     */
    public static class UserProfile {
        @SerializedName("userName")
        private String mName;
        @SerializedName("email")
        private String mUserEmail;
        @SerializedName("userFullName")
        private String mFullName;
        @SerializedName("role")
        private String mUserRole;
        @SerializedName("statusMessage")
        private String mStatusMessage;
        @SerializedName("contactNo")
        private String mContactNo;
        @SerializedName("institute")
        private String mInstitute;
        @SerializedName("rating")
        private float mRating;
        @SerializedName("countryCode")
        private String countryISOCode;
        @SerializedName("displayName")
        private String mDisplayName;
        @SerializedName("groups")
        private ArrayList<String> groups;

        public String getContactNo() {
            return mContactNo;
        }

        public String getCountryISOCode() {
            return countryISOCode;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public String getFullName() {
            return mFullName;
        }

        public ArrayList<String> getGroups() {
            return groups;
        }

        public String getInstitute() {
            return mInstitute;
        }

        public String getName() {
            return mName;
        }

        public float getRating() {
            return mRating;
        }

        public String getStatusMessage() {
            return mStatusMessage;
        }

        public String getUserEmail() {
            return mUserEmail;
        }

        public String getUserRole() {
            return mUserRole;
        }

        public void setGroups(ArrayList<String> groups) {
            this.groups = groups;
        }

        public void setName(String name) {
            this.mName = name;
        }
    }

    /**
     * As an inner class it reads the owning user's id and mProfilePhotoPath when each callback
     * fires, not when it is created.
     */
    class S3ProfilePictureDownloadListener implements TransferListener {

        @Override
        public void onError(int id, Exception ex) {
            // Errors are only logged here; the outcome is handled through the FAILED and CANCELED
            // states in onStateChanged.
            Logger.log(Log.DEBUG, TAG, "S3ProfilePictureDownloadListener:onError");
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

        }

        @Override
        public void onStateChanged(int id, TransferState state) {
            switch (state) {
                case COMPLETED:
                    Logger.log(Log.INFO,
                            "S3ProfilePictureDownloadListener: Profile Picture Downloaded.");
                    // Move the downloaded temp file to the user's profile photo path
                    try {
                        // The whole temp file is read into memory, written to the photo path, then
                        // deleted; on an IOException the later steps are skipped and only a log is
                        // written.
                        byte[] data = FileUtils.readBytes(StoragePaths.getNamedProfileTempDir(getId()));
                        FileUtils.writeBytes(mProfilePhotoPath, data, false);
                        FileUtils.deleteFile(StoragePaths.getNamedProfileTempDir(getId()));
                    } catch (IOException e) {
                        Logger.log(Log.ERROR, TAG,
                                "Error in renaming the temp profile pic file : " + e.getMessage());
                    }
                    // Set even when the copy threw, so the runnable will not try this user's
                    // picture again.
                    isProfileFetched = true;
                    S3FileTransferHelper mS3FileTransferHelper = S3FileTransferHelper.getInstance();
                    // A transfer with no recorded entry, such as one whose id was -1, returns here
                    // before the event, with the fetched flag already set.
                    ItemInfo itemInfo = mS3FileTransferHelper.getTransferStates().get(id);
                    if(itemInfo == null){
                        return;
                    }
                    String userId = itemInfo.getCode();
                    mS3FileTransferHelper.getTransferStates().remove(id);
                    // The event carries the user id stored in the map entry, not the id read from
                    // this object.
                    EventLogger.notifyEvent(8, 103, userId);
                    break;
                case IN_PROGRESS:
                    break;
                // Failed and cancelled downloads only log; isProfileFetched stays false and the
                // map entry is kept.
                case FAILED:
                    Logger.log(Log.INFO, TAG,
                            "S3ProfilePictureDownloadListener: Profile Picture Download Failed.");
                    break;
                case CANCELED:
                    Logger.log(Log.INFO, TAG,
                            "S3ProfilePictureDownloadListener: Profile Picture Download Cancelled.");
                    break;


            }
        }
    }
}
