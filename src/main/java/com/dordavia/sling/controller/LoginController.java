/*
 * Runs login and account state from one eagerly created instance that registers for channel 3
 * events when built and receives web-service results in eventNotify. Each request method posts
 * with a numeric request code, and the eventNotify case with that code parses the result, updates
 * SettingsManager keys and the user session, and reports an outcome through EventLogger. A
 * successful OTP or direct login runs onLoginSuccess from eventNotify. completeLogin separately
 * finishes session setup from the user name that onLoginSuccess stored, and signOut tears most of
 * that state down. The class also keeps the supported country list with an ISO-to-index map and a
 * selected index, works out install-referrer attribution, and retries a profile picture upload
 * once a minute until one completes.
 */
package com.dordavia.sling.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.dordavia.sling.NotificationHelper;
import com.dordavia.sling.R;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.analytics.AnalyticsHelper;
import com.dordavia.sling.api.CommunicationController;
import com.dordavia.sling.api.DeviceApi;
import com.dordavia.sling.api.LambdaApi;
import com.dordavia.sling.api.LearnerApi;
import com.dordavia.sling.api.LiveChatCommunicationController;
import com.dordavia.sling.api.S3FileTransferHelper;
import com.dordavia.sling.api.WebServiceHelper;
import com.dordavia.sling.api.WebServiceRequest;
import com.dordavia.sling.api.WebServiceResult;
import com.dordavia.sling.database.CountryRepository;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.model.AppLoginConflict;
import com.dordavia.sling.model.CarrierHEResponse;
import com.dordavia.sling.model.Country;
import com.dordavia.sling.model.CountryAPI;
import com.dordavia.sling.model.GetPartnerAPIsResponse;
import com.dordavia.sling.model.InstallReferrerInfo;
import com.dordavia.sling.model.LoginDirectRequest;
import com.dordavia.sling.model.LoginDirectResponse;
import com.dordavia.sling.model.LoginOTPRequest;
import com.dordavia.sling.model.LoginOTPResponse;
import com.dordavia.sling.model.LoginResponse;
import com.dordavia.sling.model.OTPRequest;
import com.dordavia.sling.model.ServerBaseUrls;
import com.dordavia.sling.model.ServerConfiguration;
import com.dordavia.sling.model.SlingCountryConfiguration;
import com.dordavia.sling.model.SupportedCountries;
import com.dordavia.sling.model.TranslationConfigurationResponse;
import com.dordavia.sling.model.UpdateUserProfilePic;
import com.dordavia.sling.model.UpdateUserProfileRequestResponse;
import com.dordavia.sling.model.UtterUser;
import com.dordavia.sling.model.VerifiedPartnerData;
import com.dordavia.sling.model.translate.Language;
import com.dordavia.sling.payment.GiapHelper;
import com.dordavia.sling.ui.EventLogger;
import com.dordavia.sling.ui.ScrLogin;
import com.dordavia.sling.util.AppConstants;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.SessionStatus;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.SlingTaskHelper;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.util.TimeUtils;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.razorpay.Checkout;
import core.framework.common.logging.Logger;
import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import io.branch.referral.Branch;
import com.facebook.login.LoginManager;
import org.json.JSONObject;

/**
 * Implements EventListener so results arrive in eventNotify. That method returns 2 for the three
 * login-flow codes and 1 for most handled results of other codes. It returns 3 when no case
 * matched or when a case broke out without returning.
 */
public class LoginController implements EventListener {

    /**
     * Created when the class loads, so the constructor's country load and event registration run
     * once. Every internal getInstance call returns this same object.
     */
    private static final LoginController instance = new LoginController();
    /**
     * Ordered country list. selectedCountryIndex and the values in countryIndexByIso are positions
     * in it, so both must be rebuilt whenever it is replaced, as loadSupportedCountries does.
     */
    private ArrayList<Country> countries;
    private HashMap<String, Integer> countryIndexByIso;
    /**
     * A position in countries, not an ISO code. getCountryIsoCode, requestOtp and
     * requestPartnerApis read countries at this position, so it must stay within the list's
     * bounds.
     */
    private int selectedCountryIndex;
    /**
     * Partner lookup bookkeeping. callPartnerApis sets the count to the number of URLs called and
     * zeroes the responses, each counted partner result in eventNotify raises the responses, and
     * finishPartnerVerification resets both once they are equal.
     */
    private int partnerApiCount = 0;
    private int partnerApiResponses = 0;
    /**
     * Set true only by a successful result for request code 9169; nothing in this class sets it
     * back to false except a direct setter call.
     */
    private boolean otpRequested = false;
    /**
     * Stays -1 until a login result arrives; eventNotify sets 0 after a valid OTP login and 1
     * after a direct login.
     */
    private int loginType = -1;
    /**
     * Runs profilePicRetryTask. scheduleProfilePicRetry, cancelProfilePicRetry and the COMPLETED
     * upload state all remove pending posts of that task from this handler.
     */
    private BackgroundHandler handler = new BackgroundHandler();

    private LoginController() {
        // Loads countries first, so countryIndexByIso exists before any event handler calls
        // getCountryIndexByIso.
        loadSupportedCountries();
        registerForEvents();
    }

    /**
     * Receives state changes of uploads started by profilePicRetryTask. It is an inner class, so
     * it uses the controller's handler and retry task. CANCELED and FAILED both schedule another
     * attempt a minute later. COMPLETED removes any queued retry and records
     * PROFILE_PICTURE_UPLOADED so the task stops trying.
     */
    class ProfilePictureUploadListener implements TransferListener {

        @Override
        public void onError(int id, Exception ex) {
            // Only logs; a retry is scheduled only from onStateChanged.
            Logger.log(Log.DEBUG, "S3ProfilePictureUploadListener:onError");
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        }

        @Override
        public void onStateChanged(int id, TransferState newState) {
            switch (newState) {
                case CANCELED:
                    Logger.log(Log.INFO, "S3ProfilePictureUploadListener: Profile Picture Uploade Cancelled.");
                    scheduleProfilePicRetry();
                    break;
                case COMPLETED:
                    Logger.log(Log.INFO, "S3ProfilePictureUploadListener: Profile Picture Uploaded.");
                    // Removes a retry that may already be queued so a finished upload is not
                    // repeated.
                    handler.removeCallbacks(profilePicRetryTask);
                    // The retry task checks this flag first, so once it is true later runs do
                    // nothing.
                    SettingsManager.getInstance().putBoolean("PROFILE_PICTURE_UPLOADED", true);

                    break;
                case FAILED:
                    Logger.log(Log.INFO, "S3ProfilePictureUploadListener: Profile Picture Uploade Failed.");
                    scheduleProfilePicRetry();
            }

        }
    }

    /**
     * Used for both SIM and IP detection, so IP_DETECTED_COUNTRY also receives a SIM-detected
     * country. An unknown code selects the "IN" entry through getCountryIndexByIso, while the raw
     * code is still what gets stored.
     */
    private void setCountryFromIso(String isoCode) {
        setSelectedCountryIndex(getCountryIndexByIso(isoCode));
        SettingsManager.getInstance().putString("USER_COUNTRY", isoCode);
        SettingsManager.getInstance().putString("IP_DETECTED_COUNTRY", isoCode);
    }

    /**
     * Fetches the group's languages only when three things hold: the response's group language id
     * is valid, this is not the account's first login, and none are cached yet. Otherwise it does
     * nothing.
     */
    private void clearGroupLanguageIfNeeded(LoginResponse loginResponse) {
        if (GroupController.getInstance().isValidGroupLanguageId(loginResponse.getGroupLanguageId()) && !loginResponse.isFirstLogin() && !GroupController
                .getInstance().hasCachedGroupLanguages()) {
            GroupController.getInstance().fetchGroupLanguages();
        }
    }

    /**
     * Applies a successful OTP or direct login result to local state. It selects the user from the
     * response name, stores flags from the response, records the login method and sends analytics.
     * It then saves group data and starts group-related fetches. eventNotify calls it for codes
     * 9170 and 9171 before setLoginType and the success event, so the state is stored before that
     * event is sent.
     */
    private void onLoginSuccess(LoginResponse loginResponse) {

        String userName = loginResponse.getUserName();

        // The user name is set before getUser, so later reads of the current user name see the new
        // account.
        UserSessionManager.getInstance().setUserName(userName);
        UtterUser user = UserSessionManager.getInstance().getUser(userName);

        // Only OTP responses carry a contact number; a blank one leaves the stored user unchanged.
        if (loginResponse instanceof LoginOTPResponse) {
            String contactNo = ((LoginOTPResponse) loginResponse).getContactNo();
            if (StringUtils.isNotBlank(contactNo)) {
                user.setContactNo(contactNo);
                UserSessionManager.getInstance().storeUser(user);
            }
        }

        clearGroupLanguageIfNeeded(loginResponse);

        setFirstLogin(loginResponse.isFirstLogin());

        SettingsManager.getInstance().putString("CHAT_SERVER_USER_NAME", loginResponse.getUserName());
        SettingsManager.getInstance().putBoolean("IS_PROFILE_UPDATE_MANDATORY", loginResponse.isProfileMandatory());
        SettingsManager.getInstance().putBoolean("IS_OTHER_COUNTRY", loginResponse.isOtherCountry());

        // Failures in this block are logged and swallowed, so the remaining login steps still run.
        try {

            UtterApp.isStandardUser = true;
            SettingsManager.getInstance().putInt("LOGGED_USER_TYPE", 1);
            SettingsManager.getInstance().putBoolean("IS_OLD_USER", loginResponse.isUserOld());
            SettingsManager.getInstance().putBoolean("IS_SMS_VERIFICATION_DONE", true);

            if (loginResponse instanceof LoginDirectResponse) {
                updateUserEmail((LoginDirectResponse) loginResponse);
            }

        } catch (Exception ex) {
            Logger.log(Log.ERROR, "LoginController", "Something went wrong" + loginResponse.getRole() + loginResponse.isFirstLogin() + ex
                    .getMessage());
        }

        // Must run before logLogin below, which reads the method back through getLoginMethod.
        recordLoginMethod(loginResponse);

        Bundle bundle = new Bundle();
        if (!StringUtils.isEmpty(userName)) {
            bundle.putString("utter_user_id", userName);
        }

        // For direct logins, analytics uses the server's signup method, which may differ from the
        // value recordLoginMethod saved. OTP logins always report otp_phone_number.
        String loginMethod = loginResponse instanceof LoginDirectResponse ?
                ((LoginDirectResponse) loginResponse).getSignupMethod() :
                "otp_phone_number";

        if (loginResponse.isFirstLogin()) {
            AnalyticsHelper.trackSignUp(UtterApp.appContext, loginMethod, bundle);
        } else {
            AnalyticsHelper.trackLogin(UtterApp.appContext, loginMethod, bundle);
        }

        // Stores the creation date that scheduleEngagementNotification later reads as the signup
        // date.
        setSignupDate(loginResponse.getCreationDate());

        SettingsManager.getInstance().putString("LAST_LOGGED_USER_NAME", loginResponse.getUserName());

        // user is the object fetched above; if the OTP branch replaced its contact number, the new
        // number is sent.
        FirebaseStorylineController.getInstance().logLogin(loginResponse.getUserName(), user.getContactNo(), getLoginMethod());

        GroupController.getInstance().saveGroupId(loginResponse.getGroupId());

        PublicVideoChatController.getInstance().fetchChatListAndNotify(loginResponse.getGroupId(), true);

        RemotePagesController.getInstance().fetchRemotePages(loginResponse.getGroupId());

        GroupController.getInstance().saveGroupLanguageId(userName, loginResponse.getGroupLanguageId());
        GiapHelper.getInstance().setDialogueShown(true);

        // Clear referral payload after login is successful
        SettingsManager.getInstance().putString("BRANCH_REFERRAL_PAYLOAD", "");
    }

    /**
     * Called after each failed or empty partner response, but acts only once the response count
     * has reached the count of URLs called. It then resets both counters and, unless a partner
     * already stored a verified number, sends event 202 when the argument is true and 210
     * otherwise. Example: partners 1 and 3 are called, so the count is 2. A failure from 3 makes
     * responses 1 and nothing happens. A failure from 1 then makes it 2, the counters reset, and
     * 202 is sent because case 1 passes true.
     */
    private void finishPartnerVerification(boolean msisdnFound) {

        if (partnerApiResponses == partnerApiCount) {

            partnerApiResponses = 0;
            partnerApiCount = 0;

            if (StringUtils.isEmpty(SettingsManager.getInstance().getString("VERIFIED_PARTNER_DATA_JSON", ""))) {
                EventLogger.notifyEvent(8, msisdnFound ? 202 : 210, null);
            }
        }

    }

    /**
     * Rebuilds countries, countryIndexByIso and selectedCountryIndex together. The server list
     * cached by the 9156 handler is passed to CountryRepository, or null when nothing is cached.
     * Duplicate ISO codes leave the map pointing at the last one. With nobody logged in, the
     * selection comes from USER_COUNTRY (default "IN"). Otherwise it is the stored user's country,
     * or "IN" when that user is missing.
     */
    private void loadSupportedCountries() {

        String countriesJson = SettingsManager.getInstance().getString("SUPPORTED_COUNTRIES_LIST", "");

        ArrayList supportedCountryList = null;

        if (!StringUtils.isEmpty(countriesJson)) {
            supportedCountryList = JsonUtils.fromJson(countriesJson, SupportedCountries.class).getSupportedCountryList();
        }

        countries = CountryRepository.getInstance().getCountries(supportedCountryList);
        int totalCountries = countries.size();
        countryIndexByIso = new HashMap<String, Integer>();
        for (int index = 0; index < totalCountries; index++) {
            Country country = countries.get(index);
            countryIndexByIso.put(country.getISOCode(), index);
        }

        String userName = UserSessionManager.getInstance().getUserName();

        if (StringUtils.isEmpty(userName)) {
            selectedCountryIndex = getCountryIndexByIso(SettingsManager.getInstance().getString("USER_COUNTRY", "IN"));
        } else {
            UtterUser currentUser = UserSessionManager.getInstance().getUser(UserSessionManager.getInstance().getUserName());
            selectedCountryIndex = currentUser != null ? getCountryIndexByIso(currentUser.getCountryISOCode()) : getCountryIndexByIso("IN");
        }

    }

    /**
     * Registers on event channel 3 with the value 1000; eventNotify handles the events delivered
     * through this registration.
     */
    private void registerForEvents() {
        EventCenter.getInstance().getChannel(3).register(this, 1000);

    }

    /**
     * Copies the email from a direct login onto the current user only when that user exists and
     * the email is not blank, so an empty email never overwrites a stored one.
     */
    private void updateUserEmail(LoginDirectResponse loginDirectResponse) {

        UtterUser user = UserSessionManager.getInstance().getCurrentUser();

        if (user != null) {
            String email = loginDirectResponse.getEmail();
            if (StringUtils.isNotBlank(email)) {
                user.setUserEmail(email);
                UserSessionManager.getInstance().storeUser(user);
            }
        }

    }

    /**
     * Saves LOGIN_METHOD and, for social logins, LOGIN_ID. A direct response with a Facebook id
     * wins over one with a Google id. A direct response with neither, and every OTP response, is
     * recorded as otp_phone_number with no id saved here; completeLogin saves the phone number for
     * that method.
     */
    private void recordLoginMethod(LoginResponse loginResponse) {

        boolean isDirectLogin = loginResponse instanceof LoginDirectResponse;
        if (isDirectLogin) {

            String facebookId = ((LoginDirectResponse) loginResponse).getFacebookId();
            String googleId = ((LoginDirectResponse) loginResponse).getGoogleId();

            if (StringUtils.isNotBlank(facebookId)) {

                setLoginMethod("facebook_login");
                saveLoginId(facebookId);

            } else if (StringUtils.isNotBlank(googleId)) {
                setLoginMethod("google_login");
                saveLoginId(googleId);
            } else {
                setLoginMethod("otp_phone_number");
            }
        } else {
            setLoginMethod("otp_phone_number");
        }

    }

    /**
     * Logs the partner-supplied number as a direct-login-number storyline event under the
     * storyline controller's object key.
     */
    private void sendPartnerEvent(String phoneNumber) {

        HashMap<String, Object> eventMap = new HashMap();
        eventMap.put(FirebaseStorylineController.objectKey, phoneNumber);

        FirebaseStorylineController.getInstance().logStorylineEvent(FirebaseStorylineController.directLoginNumberEvent, eventMap);
    }

    /**
     * Returns "" rather than null when the entry at the selected index or its ISO code is missing.
     * getCountries reloads the list first if it is empty.
     */
    public String getCountryIsoCode() {
        Country country = getCountries().get(getSelectedCountryIndex());
        String isoCode = country != null ? country.getISOCode() : null;

        return isoCode != null ? isoCode : "";
    }

    public static LoginController getInstance() {
        return instance;
    }

    /**
     * Uploads the local file named after CHAT_SERVER_USER_NAME in the profile directory to the
     * same name under the S3 profile folder. If no user name is stored yet, it just reschedules
     * itself. It therefore keeps waking once a minute until a name exists or the uploaded flag is
     * set.
     */
    private Runnable profilePicRetryTask = new Runnable() {
        @Override
        public void run() {
            if (!SettingsManager.getInstance().getBoolean("PROFILE_PICTURE_UPLOADED", false)) {
                Logger.log(Log.INFO, "LoginController", "Retrying Profile Picture Upload ");
                String userName = SettingsManager.getInstance().getString("CHAT_SERVER_USER_NAME", null);
                if (userName != null) {
                    String profilePicPath = StoragePaths.getProfileDir() + File.separator + userName;
                    String s3ProfilePicPath = S3FileTransferHelper.getInstance().getProfileFolder() + userName;
                    S3FileTransferHelper.getInstance().uploadFile(profilePicPath, s3ProfilePicPath, new ProfilePictureUploadListener(), null);
                } else {
                    scheduleProfilePicRetry();
                }
            }
        }
    };

    /**
     * Example: "user1" encodes to "dXNlcjE=" under Base64.NO_WRAP, with no line break,
     * and the result goes into the URL template as is. A blank name is inserted unencoded.
     */
    public String buildUserEndpoint() {

        String userName = UserSessionManager.getInstance().getUserName();

        if (StringUtils.isNotBlank(userName)) {
            userName = Base64.encodeToString(userName.getBytes(), Base64.NO_WRAP);
        }

        return String.format(LearnerApi.YOUR_ACTIVITY.getUrl(), userName);
    }

    /**
     * Does nothing unless IS_USER_BLOCKED is set. The user id is read before signOut runs. The
     * flag is cleared afterwards so the next check does not sign out again. The login screen
     * receives IS_BLOCKED and, when known, USER_ID, and the calling activity is finished.
     */
    public void handleBlockedUser(Activity activity) {

        boolean isUserBlocked = SettingsManager.getInstance().getBoolean("IS_USER_BLOCKED", false);

        if (isUserBlocked) {

            Bundle bundle = new Bundle();
            String userId = UserSessionManager.getInstance().getUserName();
            if (StringUtils.isNotBlank(userId)) {
                bundle.putString("USER_ID", userId);
            }
            bundle.putBoolean("IS_BLOCKED", true);

            LoginController.getInstance().signOut();

            SettingsManager.getInstance().putBoolean("IS_USER_BLOCKED", false);

            ScrLogin.start(activity, bundle);
            activity.finish();
        }
    }

    /**
     * Unlike getCountries, also reloads when the ISO index map is missing or empty.
     */
    public void ensureCountriesLoaded() {

        if (countries == null || countries.isEmpty() || countryIndexByIso == null || countryIndexByIso.isEmpty()) {
            loadSupportedCountries();
        }

    }

    /**
     * Returns true unless both the stored and the new device API base URLs are non-blank and
     * equal. Nothing stored gives true, stored "a" with new "a" gives false, and stored "a" with
     * new "b" gives true. A blank URL on either side gives true.
     */
    boolean hasBaseUrlChanged(ServerBaseUrls baseUrls) {

        boolean baseUrlChanged = true;

        ServerBaseUrls oldBaseUrls = SettingsManager.getInstance().getObject("BASE_URLS", ServerBaseUrls.class);

        if (oldBaseUrls != null) {

            String oldSpringBootDeviceApiBaseUrl = oldBaseUrls.getSpringBootDeviceApiBaseUrl();
            String newSpringBootDeviceApiBaseUrl = baseUrls.getSpringBootDeviceApiBaseUrl();

            if (StringUtils.isNotBlank(oldSpringBootDeviceApiBaseUrl) && StringUtils.isNotBlank(newSpringBootDeviceApiBaseUrl)) {
                baseUrlChanged = !oldSpringBootDeviceApiBaseUrl.equals(newSpringBootDeviceApiBaseUrl);
            }

        }

        return baseUrlChanged;
    }

    /**
     * Returns false when no server configuration or no country configuration is present, so the
     * option stays off until both exist.
     */
    public boolean isFacebookLoginEnabled() {

        ServerConfiguration serverConfiguration = CommunicationController.getInstance().getServerConfiguration();

        if (serverConfiguration != null) {

            SlingCountryConfiguration countryConfiguration = serverConfiguration.getSlingCountryConfiguration();

            if (countryConfiguration != null) {
                return countryConfiguration.isFacebookEnabled();
            }

        }
        return false;
    }

    public boolean isFirstLogin() {
        return SettingsManager.getInstance().getBoolean("IS_FIRST_LOGIN", false);

    }

    /**
     * Same rule as isFacebookLoginEnabled, applied to the Google flag.
     */
    public boolean isGoogleLoginEnabled() {

        ServerConfiguration serverConfiguration = CommunicationController.getInstance().getServerConfiguration();

        if (serverConfiguration != null) {

            SlingCountryConfiguration countryConfiguration = serverConfiguration.getSlingCountryConfiguration();

            if (countryConfiguration != null) {
                return countryConfiguration.isGoogleEnabled();
            }

        }
        return false;

    }

    /**
     * Defaults to true when the key was never written; signOut writes true again.
     */
    public boolean isLanguageSelectionPending() {
        return SettingsManager.getInstance().getBoolean("IS_LANGUAGE_SELECTION_NOT_DONE", true);

    }

    /**
     * Compares the stored method against one of the three known method strings. Any other
     * argument, or a blank stored method, gives false. The argument must not be null, since a
     * switch on a null String throws NullPointerException.
     */
    public boolean isLoginMethod(String loginMethodToCheck) {

        String loginMethod = getLoginMethod();

        if (StringUtils.isBlank(loginMethod)) {
            return false;
        }

        boolean result = false;

        switch (loginMethodToCheck) {
            case "google_login":
                result = loginMethod.equals("google_login");
                break;
            case "facebook_login":
                result = loginMethod.equals("facebook_login");
                break;
            case "otp_phone_number":
                result = loginMethod.equals("otp_phone_number");
                break;
        }

        return result;
    }

    /**
     * True when the login response did not mark the profile as mandatory, or when full name and
     * display name are both present.
     */
    public boolean isProfileCompleteOrOptional(UtterUser user) {

        boolean isProfileUpdateMandatory = SettingsManager.getInstance().getBoolean("IS_PROFILE_UPDATE_MANDATORY", false);
        return !isProfileUpdateMandatory || isProfileComplete(user);
    }

    public boolean isOtpRequested() {
        return otpRequested;
    }

    /**
     * Complete means both full name and display name are non-blank; a null user counts as
     * incomplete.
     */
    public boolean isProfileComplete(UtterUser currentUser) {
        boolean isProfileComplete = false;

        if (currentUser != null) {
            String fullName = currentUser.getFullName();
            String displayName = currentUser.getDisplayName();

            isProfileComplete = StringUtils.isNotBlank(fullName) && StringUtils.isNotBlank(displayName);

        }

        return isProfileComplete;
    }

    public boolean isCurrentUserProfileComplete() {

        UtterUser currentUser = UserSessionManager.getInstance().getUser(UserSessionManager.getInstance().getUserName());
        return currentUser != null ? isProfileComplete(currentUser) : false;
    }

    public boolean isIndiaCountry() {
        return getCountryIsoCode().equals("IN");
    }

    public boolean isUserLoggedIn() {
        return SettingsManager.getInstance().getBoolean("USER_LOGGED_IN", false);
    }

    /**
     * Returns 0 for a valid name, or else the string resource id of the first rule that fails. The
     * rules, in order: at least 5 characters, at most one period, only allowed characters, no
     * uppercase, not all digits, and no "utter" in any case. Each character is tested for
     * disallowed characters before uppercase. "abc" gives the length error and "a.b.cd" the period
     * error. "Ab$cd" gives the uppercase error because 'A' is reached first. "12345" gives the
     * digits-only error and "my_name" the special-character error. A null name throws.
     */
    public int validateUsername(String userName) {

        if (userName.length() < 5) {
            return R.string.error_invalid_username_length;
        }

        // No period or one period makes both indexes equal; they differ only when there are two or
        // more periods.
        if (userName.indexOf('.') < userName.lastIndexOf('.')) {
            return R.string.error_invalid_username_format_period;
        }

        for (char ch : userName.toCharArray()) {

            if (ch != '\u007f' && ch != '.' && !Character.isLetterOrDigit(ch)) {
                return R.string.error_invalid_username_format_special_characters;
            }

            if (Character.isUpperCase(ch)) {
                return R.string.error_invalid_username_uppercase_letter;
            }

        }

        boolean isDigitsOnly = TextUtils.isDigitsOnly(userName);
        if (isDigitsOnly) {
            return R.string.error_invalid_username_only_numbers;
        }

        if (userName.toLowerCase().contains("utter")) {
            return R.string.error_invalid_username_cannot_contain_sling;
        }

        return 0;

    }

    public boolean isValidEmail(String email) {
        return StringUtils.isValidEmail(email);
    }

    /**
     * Returns false at the first disallowed character, such as '-' or an apostrophe. Letters,
     * digits and spaces pass. An empty name returns true because the loop never runs, and a null
     * name throws.
     */
    public boolean isValidFullName(String fullName) {

        for (char ch : fullName.toCharArray()) {

            if (ch != ' ' && ch != '\u007f' && !Character.isLetterOrDigit(ch)) {
                return false;
            }

        }

        return true;

    }

    /**
     * The body carries install-referrer attribution computed at this moment, before onLoginSuccess
     * clears the Branch payload. The result comes back to eventNotify under code 9170.
     */
    public void requestLoginOtp(String phoneNumber, String verificationCode, String countryCode, String countryMobileCode) {

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");

        LoginOTPRequest loginOTPRequest = new LoginOTPRequest(phoneNumber, countryCode, countryMobileCode, AppConstants.getVersionCode(), verificationCode, LoginController
                .getInstance()
                .getInstallReferrerInfo());
        String loginOtpRequestJson = JsonUtils.toJson(loginOTPRequest);

        WebServiceHelper.postWithOptions(LambdaApi.POST_LOGIN_OTP.getUrl(), loginOtpRequestJson, headers, 9170, false, true);
    }

    /**
     * The result comes back to eventNotify under code 9171, where any parsable body counts as
     * success.
     */
    public void requestDirectLogin(LoginDirectRequest loginDirectRequest) {

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");

        String loginDirectRequestJson = JsonUtils.toJson(loginDirectRequest);

        WebServiceHelper.postWithOptions(LambdaApi.POST_LOGIN_DIRECT.getUrl(), loginDirectRequestJson, headers, 9171, false, true);
    }

    /**
     * For every entry under the users root directory, deletes root/name/profile/name when that
     * file exists. Each entry has its own try block, so a failed delete is logged and the rest
     * still run. A null or empty listing does nothing.
     */
    public void removeLocalProfilePictures() {
        ArrayList<String> list = new ArrayList<>();
        ArrayList<String> listOfDirs = StoragePaths.listFileNames(StoragePaths.getUsersRootDir(), list);

        if (listOfDirs != null && listOfDirs.size() > 0) {
            Logger.log(Log.INFO, "LoginController", "Removig local copies of profile pics for all users...");
            for (String directoryName : listOfDirs) {
                try {
                    String filePath = StoragePaths.getUsersRootDir() + File.separator + directoryName + File.separator + "profile" + File.separator + directoryName;
                    File profilePic = new File(filePath);
                    if (profilePic.exists()) {
                        FileUtils.deleteFile(filePath);
                        Logger.log(Log.INFO, "LoginController", "Removed local copy of profile pic for user: " + directoryName + "\n Profile pic path: " + filePath);
                    }
                } catch (Exception ex) {
                    Logger.log(Log.ERROR, "LoginController", "Error is deleting profile pic for user " + directoryName);
                }

            }

        }
    }

    /**
     * Schedules one notification for signups 0 to 3 days old, set for 19:00. It is today when the
     * current hour is before 19 and tomorrow otherwise. It returns early when no signup date is
     * stored (0). The message, icon and label are chosen for day daysAfter + 1, defaulting to day
     * 1. Example: signup two days ago at 20:30 now gives daysAfter 2, so the day 3 resources are
     * used and the alarm is tomorrow at 19:00.
     */
    public void scheduleEngagementNotification() {
        long signupDate = getSignupDate();

        if (signupDate == 0) {
            return;
        }

        // Outside 0 to 3, including the negative value that a future signup date gives, nothing is
        // scheduled.
        int daysAfter = TimeUtils.daysBetween(signupDate, System.currentTimeMillis());

        Calendar calendar = Calendar.getInstance();
        // Minutes and seconds are zeroed first, so only the hour is left to set below.
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        if (daysAfter >= 0 && daysAfter <= 3) {

            if (calendar.get(Calendar.HOUR_OF_DAY) >= 19) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }

            calendar.set(Calendar.HOUR_OF_DAY, 19);
            long alarmTimeInMillis = calendar.getTimeInMillis();

            if (alarmTimeInMillis > 0) {

                int messageResourceId = R.string.msg_daily_engagement_day_1;
                int iconResourceId = R.drawable.engagement_01;
                int analyticsLabelResourceId = R.string.anl_engagement_day1;

                switch (daysAfter + 1) {

                    case 2:
                        messageResourceId = R.string.msg_daily_engagement_day_2;
                        iconResourceId = R.drawable.engagement_02;
                        analyticsLabelResourceId = R.string.anl_engagement_day2;
                        break;
                    case 3:
                        messageResourceId = R.string.msg_daily_engagement_day_3;
                        iconResourceId = R.drawable.engagement_03;
                        analyticsLabelResourceId = R.string.anl_engagement_day3;
                        break;
                    case 4:
                        messageResourceId = R.string.msg_daily_engagement_day_4;
                        iconResourceId = R.drawable.engagement_04;
                        analyticsLabelResourceId = R.string.anl_engagement_day4;
                        break;
                }

                String messageForDay = UtterApp.appContext.getString(messageResourceId);
                String analyticsLabel = UtterApp.appContext.getString(analyticsLabelResourceId);

                String deepLink = "https://link.app.example/home";
                SlingTaskHelper.scheduleDailyEngagementNotification(UtterApp.appContext, messageForDay, iconResourceId, analyticsLabel, alarmTimeInMillis, deepLink);
            }

        }

    }

    /**
     * Undoes only four escapes and leaves other percent escapes as they are. Example:
     * "utm_source%3Dx%26utm_medium%3Dy" becomes "utm_source=x&utm_medium=y". "%2520" does not
     * contain "%20", so it survives the earlier replacement and becomes a space in the last one.
     * Null or blank input is returned unchanged.
     */
    public String decodeReferrerString(String encodedString) {
        if (StringUtils.isNotBlank(encodedString)) {
            encodedString = encodedString.replaceAll("%26", "&")
                .replaceAll("%3D", "=").replaceAll("%20", " ").replaceAll("%2520", " ");
        }
        return encodedString;
    }

    /**
     * When the SIM gives a country, the server config is fetched right away. Otherwise
     * detectCountry has started an IP lookup, and the 9140 handler fetches the config once a
     * country arrives.
     */
    void initAppApis() {
        Logger.log(Log.INFO, "LoginController", "calling AppInitAPIs");
        if (LoginController.getInstance().detectCountry(UtterApp.appContext)) {
            CommunicationController.getInstance().fetchServerConfig();
        }
    }

    /**
     * Starts the SMS retriever, whose listeners only log, then posts the phone number, the device
     * token and the selected country's ISO code. The OTP request is sent whether or not the
     * retriever started. The result arrives in eventNotify under 9169, which sets otpRequested on
     * success.
     */
    public void requestOtp(Context context, String phone) {

        SmsRetrieverClient client = SmsRetriever.getClient(context);
        Task<Void> t = client.startSmsRetriever();
        t.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Logger.log(Log.DEBUG, "LoginController", "SmsRetrieverClient : success");
            }
        });

        t.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Logger.log(Log.DEBUG, "LoginController", "SmsRetrieverClient : failure " + e.getMessage());
            }
        });

        Country country = LoginController.getInstance().getCountries().get(LoginController.getInstance().getSelectedCountryIndex());
        String countryISOCode = country != null ? country.getISOCode() : null;

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        String gcmToken = GcmController.getInstance().getDeviceToken();

        OTPRequest otpRequest = new OTPRequest(phone, gcmToken, countryISOCode, AppConstants.getVersionCode());
        String otpRequestJson = JsonUtils.toJson(otpRequest);

        WebServiceHelper.postWithOptions(LambdaApi.POST_REQUEST_OTP.getUrl(), otpRequestJson, headers, 9169, false, true);

    }

    /**
     * Does nothing for a null or empty list. Otherwise it clears any previously verified partner
     * number, sets the expected response count and issues one GET per entry, using the partner id
     * as the request code. eventNotify has cases 1, 2 and 3 for those ids. The URL of partner 3 is
     * also saved in settings.
     */
    public void callPartnerApis(ArrayList<CountryAPI> partnerAPIList) {

        if (partnerAPIList != null && !partnerAPIList.isEmpty()) {

            SettingsManager.getInstance().putString("VERIFIED_PARTNER_DATA_JSON", "");
            partnerApiCount = partnerAPIList.size();
            partnerApiResponses = 0;

            for (int i = 0; i < partnerApiCount; i++) {

                CountryAPI countryAPI = partnerAPIList.get(i);

                if (countryAPI.getPartnerId() == 3) {
                    SettingsManager.getInstance().putString("OOREDOO_KUWAIT_HE_URL", countryAPI.getPartnerAPIURL());
                }

                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");

                WebServiceHelper.get(countryAPI.getPartnerAPIURL(), null, headers, countryAPI.getPartnerId(), false);
            }

        }

    }

    /**
     * Each case is either a request code passed by a request method in this class or a partner id
     * from callPartnerApis. The payload is cast to WebServiceResult. A status code is read only
     * for result type 0, and type 1 is handled as a failed request.
     */
    @Override
    public int eventNotify(int eventType, Object payload) {

        switch (eventType) {

            case 9169: {

                WebServiceResult webServiceResult = (WebServiceResult) payload;

                // Any non-zero type, or any status other than 200, counts as failure; only a plain
                // 200 sets otpRequested.
                if (webServiceResult.getType() != 0 || webServiceResult.getStatusCode() != 200) {
                    EventLogger.notifyEvent(8, 195, null);
                } else {
                    setOtpRequested(true);
                    EventLogger.notifyEvent(8, 194, null);
                }

                return 2;
            }

            case 9170: {

                WebServiceResult webServiceResult = (WebServiceResult) payload;
                Object responseObj = webServiceResult.getBody();

                // Type 1 reports failure with no message resource; any other unlisted type reports
                // nothing and still returns 2.
                switch (webServiceResult.getType()) {

                    case 0: {

                        int statusCode = webServiceResult.getStatusCode();

                        switch (statusCode) {

                            case 200:
                            case 201: {

                                LoginOTPResponse loginOTPResponse = JsonUtils.fromJson((String) responseObj, LoginOTPResponse.class);

                                // A 200 or 201 is not enough: the parsed body must also mark the
                                // OTP as valid, otherwise the mismatch message resource is sent.
                                if (loginOTPResponse != null && loginOTPResponse.isValidOTP()) {
                                    onLoginSuccess(loginOTPResponse);
                                    setLoginType(0);
                                    EventLogger.notifyEvent(8, 196, null);

                                } else {
                                    EventLogger.notifyEvent(8, 197, R.string.error_verification_code_not_matching);
                                }

                                break;
                            }
                            case 401:
                                // For 401, only the userName field of the body is passed on, or
                                // null when it is absent. For 422, the body is parsed as
                                // AppLoginConflict.
                                EventLogger.notifyEvent(8, 234, JsonUtils.getField((String) responseObj, "userName", null));
                                break;

                            case 422:
                                EventLogger.notifyEvent(8, 198, JsonUtils.fromJson(responseObj.toString(), AppLoginConflict.class));
                                break;

                            default:
                                EventLogger.notifyEvent(8, 197, R.string.error_verifying_verification_code_failed);
                        }

                        break;
                    }
                    case 1: {
                        EventLogger.notifyEvent(8, 197, null);
                    }
                    break;
                }

                return 2;
            }

            case 9171: {

                WebServiceResult webServiceResult = (WebServiceResult) payload;
                Object responseObj = webServiceResult.getBody();

                switch (webServiceResult.getType()) {

                    case 0: {

                        int statusCode = webServiceResult.getStatusCode();

                        switch (statusCode) {

                            case 200:
                            case 201: {

                                LoginDirectResponse loginDirectResponse = JsonUtils.fromJson((String) responseObj, LoginDirectResponse.class);

                                // Any parsable body counts as success here, unlike the OTP path.
                                // loginType becomes 1 and the parsed response travels with the
                                // event.
                                if (loginDirectResponse != null) {
                                    onLoginSuccess(loginDirectResponse);
                                    setLoginType(1);
                                    EventLogger.notifyEvent(8, 199, loginDirectResponse);

                                } else {
                                    EventLogger.notifyEvent(8, 200, null);
                                }

                                break;
                            }
                            case 401:
                                EventLogger.notifyEvent(8, 234, JsonUtils.getField((String) responseObj, "userName", null));
                                break;

                            case 422:
                                EventLogger.notifyEvent(8, 198, JsonUtils.fromJson(responseObj.toString(), AppLoginConflict.class));
                                break;

                            default:
                                EventLogger.notifyEvent(8, 200, null);
                        }

                        break;
                    }
                    case 1: {
                        EventLogger.notifyEvent(8, 200, null);
                    }
                    break;
                }

                return 2;
            }

            // Edit-profile result for postEditProfile. The stored user is updated only for a 200
            // whose userName matches the current user's id. Then the names and email are copied,
            // the user is stored and presence is registered again. A null parse or a different
            // user id is reported as failure. Every status and both result types return 1.
            case 9127: {

                WebServiceResult webServiceResult = (WebServiceResult) payload;

                switch (webServiceResult.getType()) {

                    case 0: {

                        int statusCode = webServiceResult.getStatusCode();

                        switch (statusCode) {

                            case 200: {

                                UpdateUserProfileRequestResponse updatedProfile = JsonUtils.fromJson(webServiceResult.getBody().toString(), UpdateUserProfileRequestResponse.class);

                                UtterUser currentUser = UserSessionManager.getInstance().getUser(UserSessionManager.getInstance().getUserName());

                                // Relies on a stored current user, and compares that user's id,
                                // not its user name, with the userName field of the response.
                                if (updatedProfile == null || !currentUser.getId().equals(updatedProfile.getUserName())) {

                                    Logger.log(Log.INFO, "LoginController", "Edit Profile failure");
                                    EventLogger.notifyEvent(8, 106, null);
                                } else {

                                    currentUser.setFullName(updatedProfile.getFullName());
                                    currentUser.setDisplayName(updatedProfile.getDisplayName());
                                    currentUser.setUserEmail(updatedProfile.getEmail());

                                    UserSessionManager.getInstance().storeUser(currentUser);
                                    LiveChatController.getInstance().registerUserPresence();

                                    EventLogger.notifyEvent(8, 66, currentUser.getId());

                                    EventLogger.notifyEvent(8, 105, null);

                                    Logger.log(Log.INFO, "LoginController", "Edit Profile success");
                                }
                                return 1;
                            }
                            case 409: {

                                EventLogger.notifyEvent(8, 94, null);
                                Logger.log(Log.INFO, "LoginController", "Contact No. exists");

                                return 1;
                            }
                            case 422: {

                                EventLogger.notifyEvent(8, 205, null);
                                Logger.log(Log.INFO, "LoginController", "Display Name exists");

                                return 1;
                            }
                            case 400: {

                                EventLogger.notifyEvent(8, 106, null);
                                Logger.log(Log.INFO, "LoginController", "Bad Request");

                                return 1;
                            }
                            case 401: {

                                EventLogger.notifyEvent(8, 107, null);
                                Logger.log(Log.INFO, "LoginController", "Unauthorized");

                                return 1;

                            }
                            default: {

                                EventLogger.notifyEvent(8, 106, null);

                                return 1;
                            }

                        }

                    }
                    case 1: {
                        EventLogger.notifyEvent(8, 106, null);
                        Logger.log(Log.INFO, "LoginController", "Request Failure");
                        return 1;
                    }

                }

            }
            break;

            // Partner-list result for requestPartnerApis. A non-empty list starts callPartnerApis,
            // an empty or unparsable one sends 203, and every error status or failed request sends
            // 204.
            case 9172: {

                WebServiceResult webServiceResult = (WebServiceResult) payload;
                switch (webServiceResult.getType()) {

                    case 0: {

                        int statusCode = webServiceResult.getStatusCode();

                        switch (statusCode) {

                            case 200: {

                                Logger.log(Log.INFO, "LoginController", "POST_GET_PARTNER_APIS: Success");

                                GetPartnerAPIsResponse getPartnerAPIsResponse = WebServiceRequest.parseJson(GetPartnerAPIsResponse.class, webServiceResult.getBody().toString
                                        ());

                                ArrayList<CountryAPI> countryAPIList = getPartnerAPIsResponse != null ? getPartnerAPIsResponse.getCountryAPIMappingList() : null;

                                if (countryAPIList != null && !countryAPIList.isEmpty()) {

                                    callPartnerApis(countryAPIList);

                                } else {
                                    EventLogger.notifyEvent(8, 203, null);
                                }

                                return 1;
                            }
                            case 400: {
                                Logger.log(Log.INFO, "LoginController", "POST_GET_PARTNER_APIS: Bad Request");
                                EventLogger.notifyEvent(8, 204, null);
                                return 1;

                            }
                            default: {
                                Logger.log(Log.INFO, "LoginController", "POST_GET_PARTNER_APIS: Failure");
                                EventLogger.notifyEvent(8, 204, null);

                                return 1;
                            }

                        }

                    }
                    case 1: {
                        Logger.log(Log.INFO, "LoginController", "POST_GET_PARTNER_APIS: Failure");
                        EventLogger.notifyEvent(8, 204, null);

                        return 1;
                    }

                }

            }
            break;

            // Result for partner id 3. Once a verified number is stored, later partner results
            // skip this block, are not counted, and return 3. A counted failure or a missing
            // number goes through finishPartnerVerification with false. A found number is logged,
            // stored as VerifiedPartnerData with this partner id, and announced with 201, without
            // calling finishPartnerVerification.
            case 3: {

                if (StringUtils.isEmpty(SettingsManager.getInstance().getString("VERIFIED_PARTNER_DATA_JSON", ""))) {

                    partnerApiResponses++;

                    WebServiceResult webServiceResult = (WebServiceResult) payload;
                    switch (webServiceResult.getType()) {

                        case 0: {

                            if (webServiceResult.getStatusCode() != 200) {
                                Logger.log(Log.INFO, "LoginController", "Ooredoo Partner API Request Failure: Response code: ");
                                finishPartnerVerification(false);
                            } else {

                                // Parses the JSON response, and as a side effect also saves its
                                // subscription type.
                                String robiNumber = extractPartnerNumber(webServiceResult.getBody().toString(), 3);

                                if (StringUtils.isNotBlank(robiNumber)) {

                                    Logger.log(Log.ERROR, "LoginController", "PARTNER_OOREDOO_KUWAIT CUSTOMER SUCCESS :: " + robiNumber);

                                    sendPartnerEvent(robiNumber);

                                    VerifiedPartnerData verifiedPartnerData = new VerifiedPartnerData(eventType, robiNumber);
                                    SettingsManager.getInstance().putString("VERIFIED_PARTNER_DATA_JSON", JsonUtils.toJson(verifiedPartnerData));

                                    EventLogger.notifyEvent(8, 201, null);

                                } else {
                                    finishPartnerVerification(false);
                                }

                            }
                            return 1;

                        }
                        case 1: {
                            Logger.log(Log.INFO, "LoginController", "Ooredoo Partner API Request Failure");
                            finishPartnerVerification(false);

                            return 1;
                        }

                    }
                }

            }
            break;

            // Same flow as partner 3, for partner id 2, reading the same JSON response format
            // through extractPartnerNumber.
            case 2: {

                if (StringUtils.isEmpty(SettingsManager.getInstance().getString("VERIFIED_PARTNER_DATA_JSON", ""))) {

                    partnerApiResponses++;

                    WebServiceResult webServiceResult = (WebServiceResult) payload;
                    switch (webServiceResult.getType()) {

                        case 0: {

                            if (webServiceResult.getStatusCode() != 200) {
                                Logger.log(Log.INFO, "LoginController", "Ooredoo Partner API Request Failure: Response code: ");
                                finishPartnerVerification(false);
                            } else {

                                String robiNumber = extractPartnerNumber(webServiceResult.getBody().toString(), 2);

                                if (StringUtils.isNotBlank(robiNumber)) {

                                    Logger.log(Log.ERROR, "LoginController", "PARTNER_OOREDOO_MMR CUSTOMER SUCCESS :: " + robiNumber);

                                    sendPartnerEvent(robiNumber);

                                    VerifiedPartnerData verifiedPartnerData = new VerifiedPartnerData(eventType, robiNumber);
                                    SettingsManager.getInstance().putString("VERIFIED_PARTNER_DATA_JSON", JsonUtils.toJson(verifiedPartnerData));

                                    EventLogger.notifyEvent(8, 201, null);

                                } else {
                                    finishPartnerVerification(false);
                                }

                            }
                            return 1;

                        }
                        case 1: {
                            Logger.log(Log.INFO, "LoginController", "Ooredoo Partner API Request Failure");
                            finishPartnerVerification(false);

                            return 1;
                        }

                    }
                }
            }
            break;

            // Supported-countries result. On 200, the parsed list is cached as JSON with a success
            // timestamp. loadSupportedCountries then rebuilds the list, index map and selection
            // before event 172 is sent. A failed request or any other status sends 173.
            case 9156: {
                WebServiceResult result = (WebServiceResult) payload;
                switch (result.getType()) {
                    case 1:
                        EventLogger.notifyEvent(8, 173, null);
                        Logger.log(Log.INFO, "LoginController", "Request Failure");
                        return 1;
                    case 0:
                        switch (result.getStatusCode()) {
                            case 200:
                                SupportedCountries supportedCountries = WebServiceRequest.parseJson(SupportedCountries.class, result.getBody()
                                    .toString());
                                SettingsManager.getInstance().putString("SUPPORTED_COUNTRIES_LIST", JsonUtils.toJson(supportedCountries));
                                SettingsManager.getInstance().putLong("SUPPORTED_COUNTRIES_LAST_SUCCESS_TS", System.currentTimeMillis());
                                loadSupportedCountries();
                                EventLogger.notifyEvent(8, 172, null);
                                Logger.log(Log.INFO, "LoginController", "Get Supported Countries success");
                                return 1;
                            case 400:
                                EventLogger.notifyEvent(8, 173, null);
                                Logger.log(Log.INFO, "LoginController", "Bad Request");
                                return 1;
                            default:
                                EventLogger.notifyEvent(8, 173, null);
                                return 1;
                        }

                }
                break;

            }

            // IP location result for the lookup that detectCountry starts. A missing country
            // field, a parse error, a non-200 status or a failed request all return early, which
            // leaves the selection unchanged and skips fetchServerConfig. A found code is applied
            // with setCountryFromIso before the config fetch.
            case 9140: {

                WebServiceResult result = (WebServiceResult) payload;
                switch (result.getType()) {

                    case 1:
                        Logger.log(Log.INFO, "LoginController", "Request Failure");
                        return 1;
                    case 0:
                        if (result.getStatusCode() != 200) {
                            return 1;
                        }
                        String jsonResponse = (String) result.getBody();

                        String country;
                        try {
                            country = JsonUtils.getField(jsonResponse, "country", null);
                            if (country == null) {
                                Logger.log(Log.INFO, "LoginController", "GET_LOCATION_FROM_IP Request Failure");
                                return 1;
                            }
                        } catch (Exception ex) {
                            Logger.log(Log.INFO, "LoginController", "GET_LOCATION_FROM_IP Request Failure");
                            return 1;
                        }
                        setCountryFromIso(country);
                        CommunicationController.getInstance().fetchServerConfig();
                        Logger.log(Log.INFO, "LoginController", "Detected countryISOCode from IP API = " + country);
                        return 1;

                }

            }
            break;

            // Result for partner id 1, whose body is text parsed by the split in
            // extractPartnerNumber rather than JSON. Failures pass true to
            // finishPartnerVerification, unlike partners 2 and 3. The extracted value is logged as
            // a storyline event before the empty check, so an empty value is logged too, and a
            // found number is logged here and again by sendPartnerEvent.
            case 1: {

                if (StringUtils.isEmpty(SettingsManager.getInstance().getString("VERIFIED_PARTNER_DATA_JSON", ""))) {

                    partnerApiResponses++;

                    WebServiceResult webServiceResult = (WebServiceResult) payload;

                    switch (webServiceResult.getType()) {

                        case 0: {

                            if (webServiceResult.getStatusCode() != 200) {
                                Logger.log(Log.INFO, "LoginController", "Partner API Request Failure: Response code: " + webServiceResult.getStatusCode());
                                finishPartnerVerification(true);
                            } else {

                                String robiNumber = extractPartnerNumber(webServiceResult.getBody().toString(), 1);

                                HashMap<String, Object> eventMap = new HashMap<>();
                                eventMap.put(FirebaseStorylineController.objectKey, robiNumber);

                                FirebaseStorylineController.getInstance().logStorylineEvent(FirebaseStorylineController.directLoginNumberEvent, eventMap);

                                if (StringUtils.isEmpty(robiNumber)) {
                                    finishPartnerVerification(true);
                                } else {

                                    Logger.log(Log.ERROR, "LoginController", "ROBI CUSTOMER SUCCESS :: " + robiNumber);

                                    sendPartnerEvent(robiNumber);

                                    VerifiedPartnerData verifiedPartnerData = new VerifiedPartnerData(eventType, robiNumber);
                                    SettingsManager.getInstance().putString("VERIFIED_PARTNER_DATA_JSON", JsonUtils.toJson(verifiedPartnerData));

                                    EventLogger.notifyEvent(8, 201, null);

                                }

                            }
                            return 1;
                        }

                        case 1: {

                            Logger.log(Log.INFO, "LoginController", "Partner API Request Failure");

                            finishPartnerVerification(true);

                            return 1;

                        }

                    }
                }

            }
            break;

            // Translation config result for fetchTranslationConfig. The primary code and the whole
            // body are stored first because setDefaultTranslationLanguage reads both back from
            // settings. A 400 only logs and sends no event; other failures send 144.
            case 9166: {
                WebServiceResult result = (WebServiceResult) payload;

                switch (result.getType()) {

                    case 1:
                        Logger.log(Log.INFO, "LoginController", "POST_GET_TRANSLATION_CONFIG_FOR_LEARNER Failure");
                        EventLogger.notifyEvent(8, 144, null);
                        return 1;
                    case 0:
                        switch (result.getStatusCode()) {
                            case 200:
                                TranslationConfigurationResponse response = WebServiceRequest.parseJson(TranslationConfigurationResponse.class, result.getBody()
                                    .toString());
                                SettingsManager.getInstance().putString("PRIMARY_TRANSLATE_TARGET_DEFAULT", response.getPrimaryTranslationCode());
                                SettingsManager.getInstance().putString("SUPPORTED_LANGUAGES", result.getBody().toString());
                                setDefaultTranslationLanguage();
                                EventLogger.notifyEvent(8, 143, response);
                                Logger.log(Log.INFO, "LoginController", "POST_GET_TRANSLATION_CONFIG_FOR_LEARNER success");
                                return 1;
                            case 400:
                                Logger.log(Log.INFO, "LoginController", "Bad Request");
                                return 1;
                            default:
                                EventLogger.notifyEvent(8, 144, null);
                                Logger.log(Log.INFO, "LoginController", "POST_GET_TRANSLATION_CONFIG_FOR_LEARNER failure. Response code = " + result.getStatusCode());
                                return 1;
                        }
                }

            }
            break;
        }
        return 3;
    }

    public void setFirstLogin(boolean isFirstLogin) {
        SettingsManager.getInstance().putBoolean("IS_FIRST_LOGIN", isFirstLogin);
    }

    /**
     * Removes only a queued retry; an upload already running can still reach CANCELED or FAILED
     * and schedule it again.
     */
    public void cancelProfilePicRetry() {
        handler.removeCallbacks(profilePicRetryTask);
    }

    public void setSignupDate(long millis) {
        SettingsManager.getInstance().putLong("LOGGED_USER_SIGNUP_DATE", millis);
    }

    public void clearLoginMethodAndId() {

        SettingsManager.getInstance().putString("LOGIN_METHOD", "");
        SettingsManager.getInstance().putString("LOGIN_ID", "");

    }

    /**
     * A blank id is ignored rather than stored, so the previous LOGIN_ID stays until
     * clearLoginMethodAndId runs.
     */
    public void saveLoginId(String loginId) {
        if (StringUtils.isNotBlank(loginId)) {
            SettingsManager.getInstance().putString("LOGIN_ID", loginId);
        }
    }

    /**
     * The result comes back to eventNotify under 9127.
     */
    public void postEditProfile(UpdateUserProfileRequestResponse editProfileRequest) {

        String payload = JsonUtils.toJson(editProfileRequest);

        Logger.log(Log.INFO, "LoginController", "UpdateUserProfileRequestResponse Payload = " + editProfileRequest);

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");

        WebServiceHelper.post(DeviceApi.POST_EDIT_PROFILE_DETAILS.getUrl(), payload, headers, 9127, false);
    }

    public void setLoginMethod(String loginMethod) {

        SettingsManager.getInstance().putString("LOGIN_METHOD", loginMethod);
    }

    /**
     * Reloads lazily when the list is null or empty; the ISO map is not checked here, whereas
     * ensureCountriesLoaded checks it.
     */
    public ArrayList<Country> getCountries() {
        if (countries == null || countries.isEmpty()) {
            loadSupportedCountries();
        }
        return countries;
    }

    /**
     * Picks a translation language only when the user has none yet, from the SUPPORTED_LANGUAGES
     * JSON stored by the 9166 handler. The first choice is the stored primary default ("hi" when
     * the key is missing) if the list contains it, then "hi", then the first listed language. Only
     * the fallback cases rewrite PRIMARY_TRANSLATE_TARGET_DEFAULT. Example: a primary "ta" absent
     * from a list that has "hi" leaves "hi" set and stored as primary.
     */
    public void setDefaultTranslationLanguage() {

        if (UserSettings.getInstance().hasTranslationLanguageCode()) {
            return;
        }

        String translationLanguageJson = SettingsManager.getInstance().getString("SUPPORTED_LANGUAGES", "");
        if (StringUtils.isEmpty(translationLanguageJson)) {
            return;
        }
        TranslationConfigurationResponse response = WebServiceRequest.parseJson(TranslationConfigurationResponse.class, translationLanguageJson);
        if (response == null) {
            return;
        }

        ArrayList<Language> languages = response.getLanguages();
        if (languages != null && !languages.isEmpty()) {
            String primaryTranslationCode = SettingsManager.getInstance().getString("PRIMARY_TRANSLATE_TARGET_DEFAULT", "hi");
            if (response.isLanguageCodePresent(primaryTranslationCode)) {
                UserSettings.getInstance().setTranslationLanguageCode(primaryTranslationCode);
                Logger.log(Log.INFO, "LoginController", "setDefaultLanguage : primary language from server " + primaryTranslationCode);
            } else {
                if (response.isLanguageCodePresent("hi")) {
                    UserSettings.getInstance().setTranslationLanguageCode("hi");
                    Logger.log(Log.INFO, "LoginController", "setDefaultLanguage : set to hindi hi");
                } else {
                    UserSettings.getInstance().setTranslationLanguageCode(languages.get(0).getLanguage());
                    Logger.log(Log.INFO, "LoginController", "setDefaultLanguage : setting first language from list " + languages.get(0).getLanguage());
                }
                SettingsManager.getInstance()
                    .putString("PRIMARY_TRANSLATE_TARGET_DEFAULT", UserSettings.getInstance().getTranslationLanguageCode());
            }
        }

    }

    public Country getCountryByIso(String isoCode) {
        return CountryRepository.getInstance().getCountryByCode(isoCode);
    }

    public void setLanguageSelectionNotDone(boolean languageSelectionFlag) {
        SettingsManager.getInstance().putBoolean("IS_LANGUAGE_SELECTION_NOT_DONE", languageSelectionFlag);

    }

    /**
     * Falls back to the index of "IN" for a code not in the map. Example: with "IN" at index 5, an
     * unknown "ZZ" is logged and 5 is returned. The map must already have been built by
     * loadSupportedCountries.
     */
    public int getCountryIndexByIso(String isoCode) {

        Integer countryIndex = countryIndexByIso.get(isoCode);
        if (countryIndex == null) {
            Logger.log(Log.INFO, "LoginController", "FATAL! SETTING DEFAULT CODE AS INDIA" + isoCode);
            return countryIndexByIso.get("IN");
        } else {
            return countryIndexByIso.get(isoCode);
        }
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    /**
     * Returns "" when the repository has no country for the code.
     */
    public String getCurrencySymbol(String countryIso) {

        Country country = getCountryByIso(countryIso);
        return country != null ? country.getCurrencySymbol() : "";

    }

    public void setOtpRequested(boolean otpRequested) {
        this.otpRequested = otpRequested;
    }

    /**
     * Builds a new client on each call, adding email, profile and id to the default sign-in
     * options; signOut signs out through a fresh client from here.
     */
    public GoogleSignInClient getGoogleSignInClient(Context c) {

        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        builder.requestEmail();
        builder.requestProfile();
        builder.requestId();
        GoogleSignInOptions gso = builder.build();
        return GoogleSignIn.getClient(c, gso);

    }

    /**
     * Removing first keeps at most one retry queued, and each call restarts the 60000 ms delay.
     * Repeated failures therefore give one attempt per minute instead of piling up.
     */
    public void scheduleProfilePicRetry() {
        handler.removeCallbacks(profilePicRetryTask);
        handler.postDelayed(profilePicRetryTask, 1000 * 60);
    }

    /**
     * Reads utter_group_id from the stored Branch payload. Returns null when there is no payload,
     * no such key, or the JSON cannot be parsed. onLoginSuccess empties the payload, so after a
     * login this returns null until a new payload is stored.
     */
    public String getGroupIdFromDeepLink() {

        String groupId = null;
        InstallReferrerInfo installReferrerInfo = new InstallReferrerInfo();
        JSONObject branchReferringParams;
        String referrerString = SettingsManager.getInstance().getString("BRANCH_REFERRAL_PAYLOAD", "");

        boolean branchReferrerPresent = StringUtils.isNotBlank(referrerString);
        if (branchReferrerPresent) {
            try {
                branchReferringParams = new JSONObject(referrerString);
                if (branchReferringParams.has("utter_group_id")) {
                    groupId = branchReferringParams.getString("utter_group_id");
                }
            } catch (Exception e) {
                Logger.log(Log.DEBUG, "LoginController", "getGroupIdFromDeepLink " + e.getMessage());
            }
        }

        Logger.log(Log.DEBUG, "LoginController", "Group id from App Link : " + groupId);
        return groupId;
    }

    public void setSelectedCountryIndex(int selectedCountryIndex) {
        this.selectedCountryIndex = selectedCountryIndex;
    }

    /**
     * Builds attribution data, taking the first source that applies. The order is: a clicked
     * Branch link in the stored Branch payload; then Play referrer ad parameters; then utm_source
     * together with utm_campaign; then a pipe-separated inline video ad referrer; and finally
     * whichever utm values are non-blank. The Play referrer is first percent-decoded with
     * decodeReferrerString.
     */
    public InstallReferrerInfo getInstallReferrerInfo() {

        InstallReferrerInfo residualInfo = new InstallReferrerInfo();

        JSONObject branchReferringParams;
        String referrerString = SettingsManager.getInstance().getString("BRANCH_REFERRAL_PAYLOAD", "");

        boolean branchReferrerPresent = StringUtils.isNotBlank(referrerString);
        boolean clickedBranchLink = false;
        String branchChannel = null;
        String branchCampaign = null;
        String branchFeature = null;
        String branchGroupId = null;

        if (branchReferrerPresent) {
            try {
                branchReferringParams = new JSONObject(referrerString);

                // A missing or false +clicked_branch_link leaves every Branch value unused; a
                // parse error is logged and treated the same way.
                clickedBranchLink = branchReferringParams.has("+clicked_branch_link") && branchReferringParams.getBoolean("+clicked_branch_link");
                if (clickedBranchLink) {

                    if (branchReferringParams.has("utter_group_id")) {
                        branchGroupId = branchReferringParams.getString("utter_group_id");
                    }
                    if (branchReferringParams.has("~channel")) {
                        branchChannel = branchReferringParams.getString("~channel");
                    }
                    if (branchReferringParams.has("~campaign")) {
                        branchCampaign = branchReferringParams.getString("~campaign");
                    }
                    if (branchReferringParams.has("~feature")) {
                        branchFeature = branchReferringParams.getString("~feature");
                    }

                }

            } catch (Exception e) {
                Logger.log(Log.ERROR, "LoginController", "error in fetching branchReferringParams : " + e.getMessage());
            }
        }

        // The group id wins over ~campaign as the campaign. A ~feature of "paid advertising"
        // selects the fixed ads source label, anything else selects the Branch label, and ~channel
        // becomes the medium.
        if (clickedBranchLink) {
            if (StringUtils.isNotBlank(branchGroupId)) {
                residualInfo.setUtmCampaign(branchGroupId);
            } else {
                residualInfo.setUtmCampaign(branchCampaign);
            }
            if (StringUtils.isNotBlank(branchFeature) && branchFeature.equals("paid advertising")) {
                residualInfo.setUtmSource("Facebook Ads");
            } else {
                residualInfo.setUtmSource("Branch");
            }
            residualInfo.setUtmMedium(branchChannel);
            return residualInfo;
        }

        String googlePlayReferrerString = SettingsManager.getInstance().getString("GOOGLE_PLAY_REFERRAL_PAYLOAD", "");
        googlePlayReferrerString = decodeReferrerString(googlePlayReferrerString);

        String[] parts = InstallReferrerInfo.getPartsFromGPReferrerResponse(googlePlayReferrerString, "&");

        String campaignId = InstallReferrerInfo.getValueDataFromGPReferrerResponse("campaignid", parts);
        String adsPayload = InstallReferrerInfo.getValueDataFromGPReferrerResponse("adsplayload", parts);
        String conv = InstallReferrerInfo.getValueDataFromGPReferrerResponse("conv", parts);

        String campaignType = InstallReferrerInfo.getValueDataFromGPReferrerResponse("campaigntype", parts);
        String network = InstallReferrerInfo.getValueDataFromGPReferrerResponse("network", parts);

        String utmSource = InstallReferrerInfo.getValueDataFromGPReferrerResponse("utm_source", parts);
        String utmMedium = InstallReferrerInfo.getValueDataFromGPReferrerResponse("utm_medium", parts);
        String utmCampaign = InstallReferrerInfo.getValueDataFromGPReferrerResponse("utm_campaign", parts);
        String utmFeature = InstallReferrerInfo.getValueDataFromGPReferrerResponse("utm_feature", parts);

        // Either pair of ad keys is enough. The campaign is the campaignid value or null, and the
        // source and medium are fixed labels.
        if ((StringUtils.isNotBlank(adsPayload) && StringUtils.isNotBlank(conv)) || (StringUtils.isNotBlank(campaignType) && StringUtils.isNotBlank(network))) {
            residualInfo.setUtmCampaign(StringUtils.isNotBlank(campaignId) ? campaignId : null);
            residualInfo.setUtmSource("Google Ads");
            residualInfo.setUtmMedium("UAC");
        } else if (StringUtils.isNotBlank(utmSource) && StringUtils.isNotBlank(utmCampaign)) {

            residualInfo.setUtmCampaign(utmCampaign);

            // Ads and marketing are each detected from either utm_feature or utm_medium, and ads
            // wins when both match. Example: utm_source=x, utm_campaign=c and utm_medium=marketing
            // give campaign c, the Branch source label and medium x. With utm_medium=organic
            // instead, the result is source x and medium organic.
            boolean isMarketingByAds = ((StringUtils.isNotBlank(utmFeature) && utmFeature.equals("paid advertising")) || (StringUtils.isNotBlank(utmMedium) && utmMedium
                .equals("paid advertising")));

            boolean isMarketingByBranch = ((StringUtils.isNotBlank(utmFeature) && utmFeature.equals("marketing")) || (StringUtils.isNotBlank(utmMedium) && utmMedium
                .equals("marketing")));

            // For ads and marketing links the original source is kept as the medium
            String toSetUtmSource = utmSource;
            String toSetUtmMedium = utmSource;

            if (isMarketingByAds) {
                toSetUtmSource = "Facebook Ads";
            } else if (isMarketingByBranch) {
                toSetUtmSource = "Branch";
            } else {
                toSetUtmMedium = utmMedium;
            }

            residualInfo.setUtmSource(toSetUtmSource);
            residualInfo.setUtmMedium(toSetUtmMedium);

        } else {
            // Re-splits the same decoded string on "|". It counts as an inline video ad only when
            // there are more than two parts, the first holding pcampaignid=inline and the second
            // youtubeads. Example: utm_source=google-play&utm_medium=organic has no campaign and
            // gives one part here, so it ends with campaign null, source google-play and medium
            // organic.
            parts = InstallReferrerInfo.getPartsFromGPReferrerResponse(googlePlayReferrerString, "\\|");

            boolean isInlineYoutube = parts.length > 2 && parts[0].contains("pcampaignid=inline") && parts[1].contains("youtubeads");
            if (isInlineYoutube) {
                residualInfo.setUtmCampaign(null);
                residualInfo.setUtmSource("Google Ads");
                residualInfo.setUtmMedium("youtubeads");

            } else {

                utmCampaign = StringUtils.isNotBlank(utmCampaign) ? utmCampaign : null;
                residualInfo.setUtmCampaign(utmCampaign);

                utmSource = StringUtils.isNotBlank(utmSource) ? utmSource : null;
                residualInfo.setUtmSource(utmSource);

                utmMedium = StringUtils.isNotBlank(utmMedium) ? utmMedium : null;
                residualInfo.setUtmMedium(utmMedium);
            }

        }

        return residualInfo;
    }

    /**
     * Finishes session setup from the name that onLoginSuccess stored in CHAT_SERVER_USER_NAME, or
     * "" if missing. It marks the user logged in, records the user directory and country, and
     * caches a minimal user if none exists. It then sends the device token and topic changes on a
     * background handler, requests the translation config, and sets the analytics, crash-reporting
     * and presence identities. The phone number argument is used only for OTP logins.
     */
    public void completeLogin(String phoneNumber) {

        String serverUserName = SettingsManager.getInstance().getString("CHAT_SERVER_USER_NAME", "");

        String chatRequestConfig = SettingsManager.getInstance().getString("CHAT_REQUEST_CONFIG", "");
        if (StringUtils.isEmpty(chatRequestConfig)) {
            CommunicationController.getInstance().fetchChatRequestConfig();
        }

        UserSessionManager.getInstance().setUserId(serverUserName);

        SettingsManager.getInstance().putString("LAST_VERIFIED_MOB_NO", "");

        // getLoginMethod returns what recordLoginMethod saved during onLoginSuccess, so for OTP
        // logins the phone number becomes LOGIN_ID.
        if (getLoginMethod().equals("otp_phone_number")) {
            saveLoginId(phoneNumber);
        }

        SettingsManager.getInstance().putBoolean("USER_LOGGED_IN", true);
        SettingsManager.getInstance().putString("USERS_DIRECTORY", serverUserName);
        SettingsManager.getInstance().putString("LAST_LOGGED_USER_NAME", serverUserName);

        String countryIsoCode = getCountryIsoCode();
        // Facebook and Google logins take the country from IP_DETECTED_COUNTRY, keeping the
        // current code when that key is missing, and move the selection to it. OTP logins keep the
        // selected country. USER_COUNTRY is written either way.
        if (getInstance().isLoginMethod("facebook_login") || getInstance().isLoginMethod("google_login")) {
            countryIsoCode = SettingsManager.getInstance().getString("IP_DETECTED_COUNTRY", countryIsoCode);
            setSelectedCountryIndex(getCountryIndexByIso(countryIsoCode));
        }

        SettingsManager.getInstance().putString("USER_COUNTRY", countryIsoCode);

        UserSessionManager.getInstance().setUserName(serverUserName);

        // Creates a user holding only the name when none is cached; an existing cached user is
        // kept as it is.
        if (!UserSessionManager.getInstance().hasUser(serverUserName)) {
            UtterUser selfUser = new UtterUser(serverUserName);
            UserSessionManager.getInstance().cacheUser(selfUser);
        }

        Logger.log(Log.DEBUG, "LoginController", "Self user set to :" + serverUserName);

        // Uses a new BackgroundHandler here, not the handler field that runs the profile picture
        // retries.
        new BackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                GcmController.getInstance().sendTokenToServer(true);
                GcmController.getInstance().subscribeClosedTopics();
                GcmController.getInstance().unsubscribeOpenTopics();

            }
        });

        // fetchTranslationConfig also checks isStandardUser itself before posting.
        if (UserSessionManager.getInstance().getUserName() != null && UtterApp.isStandardUser) {
            fetchTranslationConfig();
        }

        AnalyticsHelper.getInstance().setUserId(serverUserName);
        AnalyticsHelper.getInstance().restartSession();

        AnalyticsHelper.setUserProfile(UtterApp.appContext, serverUserName);

        FirebaseCrashlytics.getInstance().setUserId(serverUserName);

        AnalyticsHelper.trackBotsCount(UtterApp.appContext);
        LiveChatController.getInstance().registerUserPresence();

        if (LiveChatController.getInstance().isUtterLiveChatEnabled()) {
            LiveChatCommunicationController.getInstance().listenForActiveChat();
        }

        // The Play referrer is not cleared here, so it is logged on each completed login while it
        // stays stored.
        String googlePlayReferrerString = SettingsManager.getInstance().getString("GOOGLE_PLAY_REFERRAL_PAYLOAD", "");
        if (StringUtils.isNotBlank(googlePlayReferrerString)) {
            FirebaseStorylineController.getInstance().logInstallReferrer(FirebaseStorylineController.googlePlayEvent, googlePlayReferrerString);
        }

    }

    /**
     * Tears down login state. This covers live chat, the group id and cached lists, billing, login
     * flags and many settings, and any active chat session. It also disconnects from the server
     * and ends the Branch, Facebook login, Razorpay checkout and Google sign-in sessions.
     * LOGIN_METHOD, LOGIN_ID and USER_LOGGED_IN are not written here.
     */
    public void signOut() {

        LiveChatController.getInstance().fetchUserChats();
        LiveChatController.getInstance().setLiveChatActive(false);

        LiveChatCommunicationController.getInstance().removeActiveChatListener();

        GroupController.getInstance().saveGroupId(-1);

        PublicVideoChatController.getInstance().clearCachedList();
        RemotePagesController.getInstance().clearRemotePagesData();

        GiapHelper.getInstance().disconnectBilling();

        setFirstLogin(false);
        setLanguageSelectionNotDone(true);

        SettingsManager.getInstance().putBoolean("IS_OLD_USER", false);
        SettingsManager.getInstance().putBoolean("IS_SMS_VERIFICATION_DONE", false);
        SettingsManager.getInstance().putBoolean("IS_ROBI_API_RESPONSE_RECEIVED", false);
        SettingsManager.getInstance().putBoolean("IS_ROBI_CUSTOMER", false);
        SettingsManager.getInstance().putString("ROBI_USER_PHONE_NUMBER", "");
        SettingsManager.getInstance().putString("PRIMARY_TRANSLATE_TARGET_DEFAULT", "");
        SettingsManager.getInstance().putString("LAST_MOB_NO_ENTERED_FOR_VERIFICATION", "");
        SettingsManager.getInstance().putBoolean("IS_AUTO_SCROLL_DONE", false);
        SettingsManager.getInstance().putBoolean("HAS_SEEN_BOT_WALKTHROUGH", false);
        BotController.getInstance().setChatSoundEnabled(true);
        SettingsManager.getInstance().putBoolean("IS_OTHER_COUNTRY", false);
        SettingsManager.getInstance().putBoolean("TRENDS_UPDATED", false);
        SettingsManager.getInstance().putString("TRENDING_TOPICS", "");
        SettingsManager.getInstance().putBoolean("PAYMENT_DIALOG_DISMISSED", false);
        SettingsManager.getInstance().putInt("CARRIER_SUBSCRIPTION_TYPE", -1);
        SettingsManager.getInstance().putBoolean("HAS_SEEN_WALKTHROUGH_ANIMATION", false);

        NotificationHelper.getInstance(UtterApp.appContext).cancelAll();

        if (ChatController.getInstance().isSessionActive()) {
            // The session id is read before closeSession and passed afterwards to
            // endSessionRequest with CLIENT_TERMINATED.
            long currentSessionId = ChatController.getInstance().getSession().getSessionId();
            ChatController.getInstance().closeSession();
            ChatController.getInstance().endSessionRequest(SessionStatus.CLIENT_TERMINATED, currentSessionId);
            Logger.log(Log.DEBUG, "LoginController", "Closed active session with sessionId while signing out : " + currentSessionId);

        }

        CommunicationController.getInstance().disconnectFromServer();

        CatalogueController.getInstance().resetCurrentCatalogue();

        Branch.getInstance().logout();
        LoginManager.getInstance().logOut();

        FirebaseStorylineController.getInstance().logStorylineEvent(FirebaseStorylineController.logoutEvent, null);

        AnalyticsHelper.setUserProfile(UtterApp.appContext, null);

        Checkout.clearUserData(UtterApp.appContext);

        getGoogleSignInClient(UtterApp.appContext).signOut();

        SubscriptionController.getInstance().reset();
        SettingsManager.getInstance().putBoolean("IS_USER_IN_GPP_INDIA_GROUP", false);

        Logger.log(Log.INFO, "LoginController", "Signed out");

    }

    public long getSignupDate() {
        return SettingsManager.getInstance().getLong("LOGGED_USER_SIGNUP_DATE", 0);
    }

    public String getLoginId() {
        return SettingsManager.getInstance().getString("LOGIN_ID", "");

    }

    public void uploadProfilePic(UpdateUserProfilePic profilePicData) {
        String uploadProfilePicPayload = JsonUtils.toJson(profilePicData);

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        WebServiceHelper.post(DeviceApi.POST_UPDATE_PROFILE_PIC.getUrl(), uploadProfilePicPayload, headers, 9133, false);
    }

    public String getLoginMethod() {

        return SettingsManager.getInstance().getString("LOGIN_METHOD", "");
    }

    public int getLoginType() {
        return loginType;
    }

    /**
     * Returns the subscriber number found in a partner response, or null. Partners 2 and 3 send
     * JSON: a blank contact number gives null, and the subscription type is saved whenever the
     * body parses. Partner 1 sends text split on ':', '>>' or a newline. The token after the first
     * one containing "msisdn" must contain "Value", and the token after that is read as the
     * number. Any other partner id gives null.
     */
    public String extractPartnerNumber(String body, int partner) {

        String phoneNumber = null;

        switch (partner) {

            case 2:
            case 3: {

                CarrierHEResponse carrierHEResponse = JsonUtils.fromJson(body, CarrierHEResponse.class);
                if (carrierHEResponse == null) {
                    break;
                }
                // Saved even when no number follows, so this setting holds the type from the last
                // parsed response; signOut resets it to -1.
                SettingsManager.getInstance().putInt("CARRIER_SUBSCRIPTION_TYPE", carrierHEResponse.getSubsType());
                phoneNumber = carrierHEResponse.getContactNumber();
                if (StringUtils.isNotBlank(phoneNumber)) {
                    break;
                }
                phoneNumber = null;

                break;
            }
            case 1: {
                String delims = "(:|>>|\n)";
                String[] splitArray = body.split(delims);

                // The loop stops at the first token containing msisdn, and the number token must
                // not be the last one. Example: "msisdn>>Value: 8801800000000\nok" splits into
                // four tokens and yields "1800000000". The same text without "\nok" yields null
                // because the number is then the last token. A parse error, such as a number
                // shorter than five digits, is caught and gives null.
                for (int i = 0; i < (splitArray.length - 1); i++) {
                    String value = splitArray[i];

                    if (value.contains("msisdn")) {
                        if ((i + 1 < (splitArray.length - 1)) && splitArray[i + 1].contains("Value")) {
                            if ((i + 2 < (splitArray.length - 1))) {

                                String msisdn = splitArray[i + 2].replaceAll("\\s+", "");

                                try {

                                    int countryCode = Integer.parseInt(msisdn.substring(0, 3));
                                    String realValue = msisdn.substring(3);

                                    int checkCountryCode = Integer.parseInt(realValue.substring(0, 2));

                                    // Accept only numbers with country code 880 and prefix 18
                                    if (countryCode == 880 && checkCountryCode == 18) {
                                        phoneNumber = realValue;
                                    } else {
                                        phoneNumber = null;
                                    }

                                } catch (Exception e) {

                                    Logger.log(Log.ERROR, "LoginController", "MSISDN Casting Exception" + e.getLocalizedMessage());
                                    phoneNumber = null;
                                }

                            }
                        }
                        break;
                    }
                }

            }

            break;

        }

        return phoneNumber;
    }

    /**
     * Posts the selected country's ISO code as countryCode; the partner list comes back to
     * eventNotify under 9172.
     */
    public void requestPartnerApis() {

        String countryISOCode = getCountries().get(getSelectedCountryIndex()).getISOCode();

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");

        String payload = JsonUtils.toJson(JsonUtils.toSingleEntryMap("countryCode", countryISOCode));
        WebServiceHelper.post(DeviceApi.POST_GET_PARTNER_APIS.getUrl(), payload, headers, 9172, false);
    }

    public int getSelectedCountryIndex() {
        return selectedCountryIndex;
    }

    /**
     * Does nothing for non-standard users. Otherwise it posts the current user name through the
     * queued path, and the result is handled under 9166.
     */
    public void fetchTranslationConfig() {

        if (!UtterApp.isStandardUser) {
            return;
        }

        String payload = JsonUtils.toJson(JsonUtils.toSingleEntryMap("userName", UserSessionManager.getInstance().getUserName()));

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");

        WebServiceHelper.postQueued(DeviceApi.POST_GET_TRANSLATION_CONFIG_FOR_LEARNER.getUrl(), payload, headers, 9166, false);
    }

    /**
     * Prefers the SIM country, upper-cased so "in" becomes "IN", applies it and returns true.
     * Without a TelephonyManager or a SIM country, it starts the IP lookup handled under 9140 and
     * returns false. The country is then set only when that response arrives.
     */
    public boolean detectCountry(Context context) {

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            String countryISOCode = tm.getSimCountryIso();
            if (StringUtils.isNotBlank(countryISOCode)) {
                countryISOCode = countryISOCode.toUpperCase();
                setCountryFromIso(countryISOCode);
                Logger.log(Log.INFO, "LoginController", "Detected countryISOCode from SIM = " + countryISOCode);
                return true;
            }
        }

        WebServiceHelper.getWithOptions(DeviceApi.GET_LOCATION_FROM_IP_API_URL.getUrl(), null, null, 9140, false, true);
        return false;
    }

}
