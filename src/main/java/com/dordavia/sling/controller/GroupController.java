/*
 * Keeps the user's group and group-language state and runs the network calls that change it.
 * Callers start a request with applyPromoCode, applyLanguageGroup, verifyInstitutionCode or
 * fetchGroupLanguages, and each one tags its request with a numeric id (9147, 9190, 9146, 9189).
 * eventNotify handles results carrying those ids and is registered on event channel 3 when the
 * singleton is built. A successful code application goes through handleGroupChangeResponse, which
 * stores the new ids in SettingsManager and asks several other controllers to refresh; outcomes
 * are reported as numeric events through EventLogger. Group languages are cached under
 * "GROUP_LANGUAGES" in SettingsManager and mirrored in an in-memory map keyed by language id.
 */
package com.dordavia.sling.controller;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.dordavia.sling.R;
import com.dordavia.sling.api.DeviceApi;
import com.dordavia.sling.api.LambdaApi;
import com.dordavia.sling.api.WebServiceHelper;
import com.dordavia.sling.api.WebServiceRequestBuilder;
import com.dordavia.sling.api.WebServiceResult;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.model.catalogue.GroupLanguage;
import com.dordavia.sling.model.catalogue.GroupLanguagesResponse;
import com.dordavia.sling.model.catalogue.UserGroupChangeResponse;
import com.dordavia.sling.ui.EventLogger;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import core.framework.common.logging.Logger;
import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

public class GroupController implements EventListener {

    /**
     * Eagerly built, so the constructor registers the listener and loads the cached languages when
     * the class is first loaded, before any caller gets the instance.
     */
    private static final GroupController instance = new GroupController();

    /**
     * Insertion-ordered, so getGroupLanguages returns languages in the order of the cached
     * response; if a response repeats an id, the later entry replaces the value but keeps the
     * first position.
     */
    private LinkedHashMap<Integer, GroupLanguage> groupLanguages = new LinkedHashMap<>();

    private GroupController() {
        registerListener();
        loadGroupLanguages();
    }

    private GroupLanguage getGroupLanguage(int id) {
        return groupLanguages.get(id);
    }

    public static GroupController getInstance() {
        return instance;
    }

    /**
     * The 403 body is read as a bare integer code. Any parse failure, including a null body, falls
     * back to 5. For example, a body of "4" gives code 4: the event is posted with 152 for a promo
     * code or 278 for a language code, and plans are then refreshed.
     */
    private void handleApplyCodeError(boolean isPromoCodeApplication, String response) {
        int errorCode;

        try {
            errorCode = Integer.parseInt(response);
        } catch (Exception e) {
            Logger.log(Log.ERROR, "GroupController", isPromoCodeApplication
                    ? "Apply Promo Code forbidden: error in reading errorCode" : "APPLY_LANGUAGE_GROUP_CODE: error in reading errorCode");
            errorCode = 5;
        }
        EventLogger.notifyEvent(
                8,
                isPromoCodeApplication ? 152 : 278,
                errorCode);
        // Only code 4 triggers a plan refresh; other codes are only reported and logged.
        if (errorCode == 4) {
            SubscriptionController.getInstance().refreshPlans();
        }
        Logger.log(Log.INFO, "GroupController",
                isPromoCodeApplication ? "PROMO_CODE_FORBIDDEN : error_code = " + errorCode : "APPLY_LANGUAGE_GROUP_CODE_FORBIDDEN : error_code = " + errorCode);

    }

    private void handleGroupChangeResponse(boolean isPromoApp, UserGroupChangeResponse response) {

        // A null parsed response reports 149 or 277 and returns before any stored id changes.
        if (response == null) {
            EventLogger.notifyEvent(8,
                    isPromoApp ? 149 : 277, null);
            return;
        }
        // The group id is saved before the chat-list and remote-page fetches, which take the same
        // id as an argument.
        saveGroupId(response.getGroupId());
        PublicVideoChatController.getInstance().fetchChatListAndNotify(response.getGroupId(), true);
        String userName = UserSessionManager.getInstance().getUserName();
        RemotePagesController.getInstance().fetchRemotePages(response.getGroupId());
        saveGroupLanguageId(userName, response.getGroupLanguageId());
        // Languages are fetched only for an id of 1 or more when nothing is stored yet; a stored
        // cache is left as it is here.
        if (isValidGroupLanguageId(response.getGroupLanguageId())) {
            if (!hasCachedGroupLanguages()) {
                fetchGroupLanguages();
            }
        }

        LoginController.getInstance().setLanguageSelectionNotDone(false);
        AppConfigurationController.getInstance().syncStorageConfiguration(true);

        // These three calls run in this order: clear the catalogue cache, fetch catalogues, then
        // post the group-config request.
        CatalogueController.getInstance().clearCatalogueCache();
        CatalogueController.getInstance().fetchCatalogues(true);
        CatalogueController.getInstance().postGroupConfigRequest();

        // Payment config is keyed by user name, so it is skipped when no name is set.
        if (StringUtils.isNotBlank(userName)) {
            PaymentController.getInstance().fetchPaymentConfig(userName);
        }

        HashMap<String, Object> eventMap = new HashMap<>();
        eventMap.put(FirebaseStorylineController.groupIdKey, response.getGroupId());

        String eventName = isPromoApp ? FirebaseStorylineController.appliedPromoCodeEvent :
                 FirebaseStorylineController.appliedLanguagePromoCodeEvent;
        FirebaseStorylineController.getInstance().logStorylineEvent(eventName, eventMap);

        // The same message id goes to both channel 8 and channel 21.
        int msg = isPromoApp ? 148 :
                276;
        EventLogger.notifyEvent(8, msg, null);
        EventLogger.notifyEvent(21, msg, null);
        Logger.log(Log.INFO, "GroupController",
                isPromoApp ? "Apply Promo Code success" : "Apply Language group code success");

    }

    /**
     * eventNotify is the handler for this subscription; the 1000 is passed through as given.
     */
    private void registerListener() {
        EventCenter.getInstance().getChannel(3).register(this, 1000);
    }

    /**
     * The map is replaced only when the stored response has a non-empty list; a missing or empty
     * cache leaves the current entries in place.
     */
    private void loadGroupLanguages() {
        GroupLanguagesResponse gl = SettingsManager.getInstance()
                .getObject("GROUP_LANGUAGES", GroupLanguagesResponse.class);
        if (gl != null && gl.getGroupLanguages() != null && !gl.getGroupLanguages().isEmpty()) {
            groupLanguages.clear();
            for (GroupLanguage lg : gl.getGroupLanguages()) {
                groupLanguages.put(lg.getGroupLanguageId(), lg);
            }
        }
    }

    /**
     * The id is sent as a JSON string value. For example, ("u1", 3) gives userName "u1" and
     * groupLanguageId "3". The PUT is tagged 9190, so its result is handled by eventNotify case
     * 9190.
     */
    public void applyLanguageGroup(String userName, int groupLanguageId) {
        HashMap<String, String> headers;
        String body = JsonUtils.toJson(JsonUtils.toMap(new String[]{
                "userName", "groupLanguageId"},
                new String[]{userName, String.valueOf(groupLanguageId)}));
        headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        WebServiceRequestBuilder builder = new WebServiceRequestBuilder(
                9190,
                DeviceApi.PUT_APPLY_LANGUAGE_GROUP.getUrl(),
                WebServiceRequestBuilder.HttpMethod.PUT);
        builder.setHeaders(headers);
        builder.setBody(body);
        builder.setVerbose(true);
        WebServiceHelper.execute(builder.build());
    }

    /**
     * The promo code is lowercased before sending, and a null code throws here. The request is
     * tagged 9147.
     */
    public void applyPromoCode(String userName, String promoCode) {
        String body = JsonUtils.toJson(JsonUtils.toMap(new String[]{
                "userName", "promoCode"},
                new String[]{userName, promoCode.toLowerCase()}));
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        WebServiceHelper.postWithOptions(DeviceApi.POST_APPLY_PROMO_CODE.getUrl(), body,
                headers, 9147, false, true);
    }

    /**
     * Returns a new list, so changes the caller makes to it do not touch the map.
     */
    public ArrayList<GroupLanguage> getGroupLanguages() {
       return new ArrayList<>(groupLanguages.values());
    }

    /**
     * Returns -1 when no group has been saved.
     */
    public int getGroupId() {
        return SettingsManager.getInstance().getInt("GROUP_ID", -1);
    }

    /**
     * Return values: 9146 gives 1 for result types 0 and 1. 9147 gives 2 for types 0 and 1. 9190
     * gives 3 on status 200 or an unlisted status, and 2 on 403 or type 1. Every other type, 9189
     * and unknown ids give 3.
     */
    @Override
    public int eventNotify(int id, Object param) {
        WebServiceResult result;
        switch (id) {
            case 9146: {
                result = (WebServiceResult) param;
                // Type 1 is logged as a request failure; any other unlisted type returns 3 without
                // posting an event.
                switch (result.getType()) {
                    case 0: {
                        switch (result.getStatusCode()) {
                            case 200: {
                                EventLogger.notifyEvent(
                                        8, 145, null);
                                Logger.log(Log.INFO, "GroupController", "Verify Institution Code success");
                                break;
                            }
                            case 400: {
                                EventLogger.notifyEvent(
                                        8,
                                        147, null);
                                Logger.log(Log.INFO, "GroupController", "Bad Request");
                                break;
                            }
                            default: {
                                EventLogger.notifyEvent(
                                        8, 146, null);
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        EventLogger.notifyEvent(
                                8, 146, null);
                        Logger.log(Log.INFO, "GroupController", "Request Failure");
                        break;
                    }
                    default: {
                        return 3;
                    }
                }

                return 1;
            }

            case 9147: {
                result = (WebServiceResult) param;
                switch (result.getType()) {
                    case 0: {
                        switch (result.getStatusCode()) {
                            case 200: {
                                // The body is parsed into UserGroupChangeResponse; if the parse
                                // yields null, the handler takes its failure path.
                                handleGroupChangeResponse(true,
                                        JsonUtils.fromJson(result.getBody().toString(), UserGroupChangeResponse.class));
                                break;
                            }
                            case 400: {
                                EventLogger.notifyEvent(
                                        8, 147, null);
                                Logger.log(Log.INFO, "GroupController", "Bad Request");
                                break;
                            }
                            case 403: {
                                // A 403 body is cast to String so handleApplyCodeError can read
                                // the error code from it.
                                handleApplyCodeError(true, (String) result.getBody());
                                break;
                            }
                            case 401: {
                                EventLogger.notifyEvent(
                                        8, 107, null);
                                Logger.log(Log.INFO, "GroupController", "User does not exist");
                                break;
                            }
                            default: {
                                EventLogger.notifyEvent(
                                        8, 149, null);
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        EventLogger.notifyEvent(
                                8, 149, null);
                        Logger.log(Log.INFO, "GroupController", "Request Failure");
                        break;
                    }
                    default: {
                        return 3;
                    }
                }
                return 2;
            }

            case 9190: {
                result = (WebServiceResult) param;
                switch (result.getType()) {
                    case 0: {
                        switch (result.getStatusCode()) {
                            case 200: {
                                // This is the same success handling as case 9147, with the
                                // language-code flag, but this branch returns 3 directly.
                                handleGroupChangeResponse(false,
                                        JsonUtils.fromJson(result.getBody().toString(), UserGroupChangeResponse.class));
                                return 3;
                            }
                            case 403: {
                                handleApplyCodeError(false, (String) result.getBody());
                                break;
                            }

                            default: {
                                EventLogger.notifyEvent(
                                        8,
                                        277, null);
                                return 3;
                            }
                        }
                        break;
                    }
                    case 1: {
                        EventLogger.notifyEvent(
                                8,
                                277, null);
                        Logger.log(Log.INFO, "GroupController", "Request Failure");
                        break;
                    }
                    default: {
                        return 3;
                    }
                }
                return 2;
            }
            case 9189: {
                result = (WebServiceResult) param;
                // Only the status code is checked here, not the result type. On success the
                // response is stored first and the map is then reloaded from the store, so the two
                // match. A 200 with an empty list is stored, but the old map entries stay.
                if (result.getStatusCode() == 200) {
                    GroupLanguagesResponse groupLanguagesResponse = JsonUtils.fromJson(
                            result.getBody().toString(), GroupLanguagesResponse.class);
                    SettingsManager.getInstance().putObject("GROUP_LANGUAGES",
                            groupLanguagesResponse);
                    loadGroupLanguages();
                    EventLogger.notifyEvent(8,
                            274, null);
                } else {
                    EventLogger.notifyEvent(8,
                            275, null);
                }
                return 3;
            }
            default: {
                break;
            }
        }
        return 3;
    }

    /**
     * Returns null when the user has no stored id (default 0) or the id is not in the map.
     */
    public GroupLanguage getGroupLanguageForUser(String userName) {
        return getGroupLanguage(getGroupLanguageId(userName));
    }

    /**
     * The key is per user name; a null name gives the key "GROUP_LANGUAGE_ID_null" through string
     * concatenation.
     */
    public int getGroupLanguageId(String name) {
        String key = "GROUP_LANGUAGE_ID_" + name;
        return SettingsManager.getInstance().getInt(key, 0);
    }

    public void fetchGroupLanguages() {
        WebServiceHelper.get(LambdaApi.GET_GROUP_LANGUAGES.getUrl(), null, null,
                9189, false);
    }

    /**
     * Falls back to the system locale from Resources.getSystem, not ctx's locale, when the user
     * has no known group language. The stored locale string becomes the language part of a new
     * Locale, so "hi" gives Locale("hi").
     */
    public String getLocalizedString(Context ctx, int res) {
        Locale deviceLocale = Resources.getSystem().getConfiguration().locale;
        int groupLangId = getGroupLanguageId(UserSessionManager.getInstance().getUserName());
        GroupLanguage gl = getGroupLanguage(groupLangId);
        Locale locale = gl != null ? new Locale(gl.getLocale()) : deviceLocale;
        return StringUtils.getStringForLocale(locale, res, ctx);
    }

    /**
     * Checks the stored object, not the in-memory map, so it returns true even when the stored
     * list is empty.
     */
    public boolean hasCachedGroupLanguages() {
        return SettingsManager.getInstance().getObject("GROUP_LANGUAGES",
                GroupLanguagesResponse.class) != null;
    }

    public boolean hasGroupLanguage(String name) {
        int groupId = getGroupLanguageId(name);
        return isValidGroupLanguageId(groupId);
    }

    public boolean isOutsideIndia() {
        // A missing country defaults to "IN", so an unset country gives false; the comparison is
        // case-sensitive, so "in" gives true.
        String country = SettingsManager.getInstance().getString("USER_COUNTRY", "IN");
        return !country.equals("IN");
    }

    public boolean isEnglishGroupLanguage(Context context) {
        // Compares the current user's stored id with the R.integer.mlg_en_group_language_id
        // resource value.
        return GroupController.getInstance().getGroupLanguageId(
                UserSessionManager.getInstance().getUserName()) ==
                context.getResources().getInteger(R.integer.mlg_en_group_language_id);
    }

    public void saveGroupId(int id) {
        SettingsManager.getInstance().putInt("GROUP_ID", id);
    }

    public void saveGroupLanguageId(String userName, int id) {
        // Overwrites any id stored earlier for the same user name.
        String pendingLangKey = "GROUP_LANGUAGE_ID_" + userName;
        SettingsManager.getInstance().putInt(pendingLangKey, id);
    }

    public void verifyInstitutionCode(String code) {
        // The code is lowercased and sent under the "promoCode" key, and the request is tagged
        // 9146.
        String body = JsonUtils.toJson(JsonUtils.toSingleEntryMap(
                "promoCode", code.toLowerCase()));
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        WebServiceHelper.postWithOptions(DeviceApi.POST_VERIFY_INSTITUTION_CODE.getUrl(), body,
                headers, 9146, false, true);
    }

    /**
     * Ids of 1 or more are valid, so the default of 0 from getGroupLanguageId and negative ids are
     * not.
     */
    public boolean isValidGroupLanguageId(int id) {
        return id >= 1;
    }
}
