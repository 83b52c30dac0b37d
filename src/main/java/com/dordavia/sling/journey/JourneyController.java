/*
 * Keeps a per-user list of journey catalogues in sync with a web service and answers journey
 * questions from local storage. fetchAllCatalogues and fetchJourneyCatalogue send GET requests
 * tagged with keys 9194 and 9195. eventNotify handles those same keys: it parses the JSON body on
 * the calling thread, then posts the save work to a BackgroundHandler. Outcomes are broadcast
 * through EventLogger.notifyEvent on group 8 with codes 300 to 303. Trend events 307/308 recompute
 * stored progress for non-current catalogues. Recommendation and journey-started flags live in
 * SettingsManager; everything else is stored in CatalogueStore keyed by user name plus the current
 * catalogue id.
 */
package com.dordavia.sling.journey;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import core.framework.common.logging.Logger;
import core.framework.app.events.EventListener;
import core.framework.app.events.EventCenter;

import com.dordavia.sling.api.LambdaApi;
import com.dordavia.sling.api.WebServiceHelper;
import com.dordavia.sling.api.WebServiceRequestBuilder;
import com.dordavia.sling.api.WebServiceResult;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.controller.FirebaseStorylineController;
import com.dordavia.sling.controller.ProductTopicReportController;
import com.dordavia.sling.database.CatalogueStore;
import com.dordavia.sling.database.CategoryCache;
import com.dordavia.sling.database.ProductCache;
import com.dordavia.sling.database.ProductProgressStore;
import com.dordavia.sling.database.UserBotScriptManager;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.util.BackgroundHandler;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.StringUtils;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.UserProductProgress;
import com.dordavia.sling.model.catalogue.Catalogue;
import com.dordavia.sling.model.catalogue.CatalogueConfigs;
import com.dordavia.sling.model.catalogue.Category;
import com.dordavia.sling.model.catalogue.CurrentCatalogue;
import com.dordavia.sling.model.catalogue.Product;
import com.dordavia.sling.model.catalogue.journey.JourneyCatalogue;
import com.dordavia.sling.model.catalogue.journey.wire.RespAllJourneyCatalogues;
import com.dordavia.sling.model.catalogue.journey.wire.RespJourneyCatalogue;
import com.dordavia.sling.model.viewmodel.ProductViewModel;
import com.dordavia.sling.ui.EventLogger;
import com.dordavia.sling.ui.ScrHome;
import com.dordavia.sling.ui.journey.ScrJourneyCatalogue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Eager singleton that is also an EventListener; every public query reads the stores on each call
 * rather than caching results in fields.
 */
public class JourneyController implements EventListener {

    public static final String ENGLISH_FOUNDATION_TITLE = "English: Foundation";
    public static final String ENGLISH_INTERMEDIATE_TITLE = "English: Intermediate";
    public static final String BUSINESS_ENGLISH_INTERMEDIATE_TITLE = "Business English: Intermediate";
    public static final String INTERVIEW_PREP_TITLE = "Interview Prep";

    /**
     * Built when the class loads, and the constructor subscribes it to events, so touching any
     * static member of the class also starts listening.
     */
    private static final JourneyController sInstance = new JourneyController();
    public static final int CATALOGUE_TYPE_JOURNEY = 9;

    /**
     * Set true just before the all-catalogues request is sent and reset to false only in the 9194
     * branch of eventNotify; while it is true, fetchAllCatalogues returns without sending
     * anything.
     */
    private boolean fetchInProgress;

    private JourneyController() {
        registerListener();
    }

    public static JourneyController getInstance() {

        return sInstance;
    }

    private void registerListener() {
        // Subscribes this instance on event channel 3 so that eventNotify receives the keyed
        // results handled below.
        EventCenter.getInstance().getChannel(3)
                .register(this, 1000);
    }

    /**
     * Runs on a BackgroundHandler thread from the 9194 branch with a non-empty list. It first
     * turns each entry into a plain Catalogue row (second argument 1, premium flag stored as 1/0)
     * and saves them all in one call. It then saves the journey list itself, which is why
     * listeners get event 300 only after both writes.
     */
    private void saveJourneyCatalogues(List<JourneyCatalogue> journeyCatalogues) {

        List<Catalogue> cats = new ArrayList<>();
        for (JourneyCatalogue journeyCatalogue : journeyCatalogues) {
            Catalogue catalogue = new Catalogue(journeyCatalogue.getCatalogueId(),
                    1,
                    journeyCatalogue.getCatalogueName(),
                    journeyCatalogue.getImageURL(),
                    journeyCatalogue.isPremiumCatalogue() ? 1 : 0,
                    journeyCatalogue.getSortKey());

            cats.add(catalogue);
        }

        // Base catalogue rows are written before the journey entries that refer to the same ids.
        CatalogueStore.getInstance().saveCatalogues(cats);
        String userName = UserSessionManager.getInstance().getUserName();
        int currentCatId = CatalogueController.getInstance().getCurrentCatalogueId();
        CatalogueStore.getInstance().saveJourneyCatalogues(userName, currentCatId, journeyCatalogues);
        Logger.log(Log.INFO, "JourneyController", "Journey Catalogues Saved");
        EventLogger.notifyEvent(8,
                300,
                null);
    }

    /**
     * Runs on a BackgroundHandler thread from the 9195 branch, and only after that branch has
     * checked that categories are non-null and non-empty. The full catalogue is written in this
     * order: catalogue row, categories, products with per-product progress and chapters, journey
     * entry, configs. After that it starts the topic report fetch and the analytics event, and
     * finally sends event 302 with the catalogue id as payload.
     */
    private void saveJourneyCatalogue(final RespJourneyCatalogue catData) {

        String userName = UserSessionManager.getInstance().getUserName();

        Catalogue catalogue = new Catalogue(catData.getCatalogueId(),
                1,
                catData.getCatalogueName(),
                catData.getCatalogueDescription(),
                catData.isPremiumCatalogue() ? 1 : 0,
                catData.getImageURL(),
                catData.isCatalogueSubscription() ? 1 : 0,
                catData.getSortKey(),
                catData.isTranslationEnabled() ? 1 : 0,
                catData.isMeaningEnabled() ? 1 : 0,
                catData.isAutoBotDownload(),
                catData.getUnlockExpertBotCount());

        CatalogueStore.getInstance().saveCatalogue(catalogue);
        // Categories are stored under the fetched catalogue's id, not under the current catalogue.
        CategoryCache.getInstance().saveCategories(catData.getCategories(), catData.getCatalogueId());

        List<Category> categories = catData.getCategories();
        // For each category the product list is saved once, then each product gets a progress
        // record and its chapters.
        for (int i = 0; i < categories.size(); ++i) {
            Category ca = categories.get(i);
            ProductCache.getInstance().saveProducts(catData.getCatalogueId(), ca.getCategoryId(), ca.getProducts());
            for (Product pr : ca.getProducts()) {
                // Progress comes from the server value for the product; the last field is always
                // written as 0L here.
                ProductProgressStore.getInstance().saveProgress(new UserProductProgress(userName,
                                pr.getProductId(),
                                ca.getCategoryId(),
                                catData.getCatalogueId(),
                                pr.getProductProgress(),
                                0L));
                CatalogueController.getInstance().saveChapters(catData.getCatalogueId(), ca.getCategoryId(), pr.getProductId(), pr.getChapters());
            }
        }

        int currentCatId = CatalogueController.getInstance().getCurrentCatalogueId();
        // Updates the existing journey entry for this catalogue with the server's progress and
        // topic count; the entry is keyed by user and current catalogue, like the list saved in
        // saveJourneyCatalogues.
        CatalogueStore.getInstance().updateJourneyEntry(userName, currentCatId, catData.getCatalogueId(),
                catData.getProgress(), catData.getTopicCount(), true);

        // The update timestamp stored here is what fetchJourneyCatalogue later sends as "ts" for
        // this catalogue.
        CatalogueConfigs catalogueConfigs = new CatalogueConfigs(catData.getCatalogueId());
        catalogueConfigs.setCatalogueUpdateTS(catData.getTimeStamp());
        catalogueConfigs.setExpertChatEnabled(catData.isExpertChatEnabled());
        catalogueConfigs.setShareDialogEnabled(catData.isShareDialogEnabled());
        catalogueConfigs.setUtterNotificationsEnabled(catData.isUtterNotificationsEnabled());
        catalogueConfigs.setCertified(catData.isCertified());
        catalogueConfigs.setSequentialUnlocking(catData.isSequentialUnlocking());
        catalogueConfigs.setAdMobsEnabled(catData.isAdMobsEnabled());
        // Translation and meaning flags are read back from the Catalogue built above, which got
        // them as 1/0 from catData.
        catalogueConfigs.setTranslationEnabled(catalogue.isTranslationEnabled());
        catalogueConfigs.setMeaningEnabled(catalogue.isMeaningEnabled());
        CatalogueStore.getInstance().saveCatalogueConfigs(catalogueConfigs);

        // Requested only after the local save, so the report fetch runs against stored catalogue
        // data.
        ProductTopicReportController.getInstance().fetchCatalogueTopicReport(catData.getCatalogueId());

        HashMap<String, Object> params = new HashMap<>();
        params.put(FirebaseStorylineController.nameKey, catData.getCatalogueName());
        FirebaseStorylineController.getInstance().logStorylineEvent(FirebaseStorylineController.journeyCatalogueFetchedEvent, params);

        // notify the event
        EventLogger.notifyEvent(8,
                302,
                catData.getCatalogueId());
    }

    /**
     * Reads from the local store only, scoped to the signed-in user and the current catalogue id;
     * it never triggers a network call.
     */
    public List<JourneyCatalogue> getJourneyCatalogues() {
        String userName = UserSessionManager.getInstance().getUserName();
        int currentCatId = CatalogueController.getInstance().getCurrentCatalogueId();
        return CatalogueStore.getInstance().getJourneyCatalogues(userName, currentCatId);
    }

    /**
     * Requests every journey catalogue for the current catalogue. The "ts" value is 0 on a forced
     * refresh, and otherwise the current catalogue's stored update timestamp. For example, with
     * forceRefresh false and a stored timestamp of 1500, the body is {"u": name, "ecid": "<current
     * id>", "ts": "1500"}.
     */
    public void fetchAllCatalogues(boolean forceRefresh) {

        // getInstance() is this same object, so this reads the field set below; a second call
        // while a request is pending is dropped.
        if (getInstance().isFetching()) {
            Logger.log(Log.DEBUG, "JourneyController", "getAllJourneyCataloguesNotify fetching in progress already");
            return;
        }

        CurrentCatalogue currentCatalogue = CatalogueController.getInstance().getCurrentCatalogue();

        long updateTimeStamp = forceRefresh ? 0L : currentCatalogue.getCatalogueUpdateTS();

        int key = 9194;
        // Set before the request is built so that a call arriving during the request sees the
        // flag.
        setFetching(true);

        // Key 9194 is what routes the response to the matching case in eventNotify.
        WebServiceRequestBuilder builder = new WebServiceRequestBuilder(
                key,
                LambdaApi.GET_ALL_JOURNEY_CATALOGUES.getUrl(),
                WebServiceRequestBuilder.HttpMethod.GET
        );

        HashMap<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("u", UserSessionManager.getInstance().getUserName());
        jsonParams.put("ecid", String.valueOf(currentCatalogue.getCatalogueId()));
        jsonParams.put("ts", String.valueOf(updateTimeStamp));
        builder.setJsonBody(jsonParams);

        WebServiceHelper.execute(builder.build());
    }

    /**
     * Returns 2 only from the 9194 success path, whether the list was empty or saved, and returns
     * 3 for every other outcome and key.
     */
    @Override
    public int eventNotify(int key, final Object data) {

        switch (key) {
            case 9194: { // Get All Journey Catalogues

                WebServiceResult res = (WebServiceResult) data;
                // Cleared before the type is checked, so the flag resets after success, HTTP
                // failure, type 1 and any other type alike.
                setFetching(false);

                // Type 0 still needs a 200 status to count as success. Type 1 is handled as a
                // failure. Any other type reaches the break with no event sent.
                switch (res.getType()) {
                    case 0:

                        // Non-200 responses send failure code 301 and fall out to return 3.
                        if (res.getStatusCode() != 200) {
                            Logger.log(Log.INFO, "JourneyController", "Failed to get Journey Catalogues ");
                            EventLogger.notifyEvent(8,
                                    301,
                                    null);
                            break;
                        }

                        RespAllJourneyCatalogues journeyCataloguesResponse;
                        journeyCataloguesResponse = JsonUtils.fromJson(res.getBody().toString(), RespAllJourneyCatalogues.class);

                        // A body that parses to null and a response without a list are both
                        // handled like an empty list.
                        List<JourneyCatalogue> cats = journeyCataloguesResponse == null ? null : journeyCataloguesResponse.getJourneyCatalogues();
                        if (cats == null || cats.isEmpty()) { // empty result

                            Logger.log(Log.ERROR, "JourneyController", "getAllJourneyCatalogues returned empty Catalogues!");
                            // The empty case sends 300, the same code sent after a successful
                            // save, with a null payload in both cases.
                            EventLogger.notifyEvent(8,
                                    300,
                                    null);

                        } else {

                            // Parsing stays on the callback thread; only the database writes move
                            // to the background.
                            new BackgroundHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    saveJourneyCatalogues(cats);
                                }
                            });
                        }

                        // successful
                        return 2;

                    // Transport-level failure; it also ends with code 301 and return 3.
                    case 1:
                        Logger.log(Log.INFO, "JourneyController", "Failed to get Journey Catalogues");
                        EventLogger.notifyEvent(8,
                                301,
                                null);
                }
                break;
            }

            // Unlike the all-catalogues request, this key does not touch fetchInProgress, so
            // several per-catalogue requests can be in flight at once, as refreshJourneyCatalogues
            // sends them.
            case 9195: { // Get a Catalogue for a Journey

                WebServiceResult res = (WebServiceResult) data;

                switch (res.getType()) {
                    case 0:
                        // Failures for a single catalogue use code 303. Code 302 is shared by the
                        // empty case below (null payload) and by a successful save (catalogue id
                        // payload).
                        if (res.getStatusCode() != 200) {
                            Logger.log(Log.INFO, "JourneyController", "Failed to get Journey Catalogue ");
                            EventLogger.notifyEvent(8,
                                    303,
                                    null);
                            break;
                        }

                        final RespJourneyCatalogue catData;
                        catData = JsonUtils.fromJson(res.getBody().toString(), RespJourneyCatalogue.class);
                        // Categories are required because saveJourneyCatalogue iterates them
                        // without a null check.
                        if (catData == null
                                || catData.getCategories() == null
                                || catData.getCategories().isEmpty()) {

                            Logger.log(Log.ERROR, "JourneyController", "getJourneyCatalogue returned empty Catalogue!");
                            EventLogger.notifyEvent(8,
                                    302,
                                    null);
                            break;
                        }

                        new BackgroundHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                saveJourneyCatalogue(catData);
                            }
                        });
                        break;

                    case 1:
                        Logger.log(Log.INFO, "JourneyController", "Failed to get Journey catalogue");
                        EventLogger.notifyEvent(8,
                                303,
                                null);
                        break;
                }
                break;
            }

            // For trend events, data must be a non-null Integer trend id. The lookup runs 100 ms
            // later on a background handler. It stops if the trend is unknown or belongs to the
            // current catalogue; otherwise it recomputes that catalogue's stored journey progress.
            case 307:
            case 308: { // refresh the catalogue in journey for this trend

                final int trendId = (Integer) data;
                new BackgroundHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Trend trend = CatalogueController.getInstance().getTrend(trendId);
                        if (trend == null) return;

                        if (CatalogueController.getInstance().isCurrentCatalogue(trend.getCatalogueId())) {
                            return;
                        }

                        updateCatalogueProgress(trend.getCatalogueId());
                    }
                }, 100);

                break;
            }
        }

        return 3;
    }

    /**
     * Looks up a single journey entry in the same user and current-catalogue scope as
     * getJourneyCatalogues; this method itself does no network call.
     */
    public JourneyCatalogue getJourneyCatalogueById(int catalogueId) {
        String userName = UserSessionManager.getInstance().getUserName();
        int currentCatalogueId = CatalogueController.getInstance().getCurrentCatalogueId();
        return CatalogueStore.getInstance().getJourneyCatalogue(userName, currentCatalogueId, catalogueId);
    }

    /**
     * Requests one journey catalogue whose id is formatted into the URL. "ts" is 0 on a forced
     * refresh or when no configs are stored for the id yet, and otherwise the timestamp saved by
     * saveJourneyCatalogue. For example, catalogue 42 never fetched before sends "ts": "0".
     */
    public void fetchJourneyCatalogue(boolean forceRefresh, int catalogueId) {

        CurrentCatalogue currentCatalogue = CatalogueController.getInstance().getCurrentCatalogue();

        long updateTimeStamp = 0;
        if (!forceRefresh) {
            CatalogueConfigs catalogueConfigs = CatalogueStore.getInstance().getCatalogueConfigs(catalogueId);
            if (catalogueConfigs != null) {
                updateTimeStamp = catalogueConfigs.getCatalogueUpdateTS();
            }
        }

        int key = 9195;
        WebServiceRequestBuilder builder = new WebServiceRequestBuilder(
                key,
                String.format(LambdaApi.GET_JOURNEY_CATALOGUE.getUrl(), catalogueId),
                WebServiceRequestBuilder.HttpMethod.GET
        );

        HashMap<String, Object> jsonParams = new HashMap<>();
        jsonParams.put("u", UserSessionManager.getInstance().getUserName());
        jsonParams.put("ecid", String.valueOf(currentCatalogue.getCatalogueId()));
        jsonParams.put("ts", String.valueOf(updateTimeStamp));
        builder.setJsonBody(jsonParams);

        WebServiceHelper.execute(builder.build());
    }

    /**
     * Returns the first stored journey flagged as recommended, in store order, or null when none
     * is flagged.
     */
    public JourneyCatalogue getRecommendedJourney() {

        List<JourneyCatalogue> catalogues = getJourneyCatalogues();
        for (JourneyCatalogue jc : catalogues) {
            if (jc.isRecommendedJourney()) {
                return jc;
            }
        }
        return null;
    }

    /**
     * Returns the tag written by markRecommendedJourneyByName under a user-scoped key, or null if
     * it was never set.
     */
    public String getRecommendedJourneyTag() {
        String key = SettingsManager.getInstance().getUserScopedKey("RECOMMENDED_JOURNEY_TAG");
        return SettingsManager.getInstance().getString(key, null);
    }

    /**
     * True as soon as one stored journey has progress above zero; an empty list gives false.
     */
    public boolean hasAnyProgress() {

        List<JourneyCatalogue> catalogues = getJourneyCatalogues();
        for (JourneyCatalogue jc : catalogues) {
            if (jc.getProgress() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses a session-scoped key, unlike the user-scoped recommendation tag; it turns true after
     * markJourneyStarted.
     */
    public boolean hasStartedJourney() {
        String key = SettingsManager.getInstance().getSessionScopedKey("HAS_STARTED_JOURNEY");
        return SettingsManager.getInstance().getBoolean(key, false);
    }

    /**
     * Reads the progress status of the "bot_learner_assessment" script for the current user; only
     * status 3 counts as completed.
     */
    public boolean hasCompletedBotAssessment() {
        String userId = UserSessionManager.getInstance().getUserName();
        int status = UserBotScriptManager.getInstance().getProgressStatus(-2, userId, "bot_learner_assessment");
        return status == 3;
    }

    /**
     * Accepts status 1 as well as 3, so it can be true while hasCompletedBotAssessment is false.
     */
    public boolean hasBotAssessment() {
        String userId = UserSessionManager.getInstance().getUserName();
        int status = UserBotScriptManager.getInstance().getProgressStatus(-2, userId, "bot_learner_assessment");
        return status == 1 || status == 3;
    }

    public boolean isFetching() {
        return fetchInProgress;
    }

    /**
     * Opens the journey catalogue screen with only the catalogue id as argument.
     */
    public void openJourneyCatalogue(Context ctx, JourneyCatalogue jc) {
        Bundle args = new Bundle();
        args.putInt("EXTRA_JOURNEY_CATALOGUE_ID", jc.getCatalogueId());
        ScrJourneyCatalogue.start(ctx, args);
    }

    /**
     * Checks run in a fixed order. A product showing the premium icon sends event 306 and never
     * opens. A coming-soon product does nothing. Under sequential unlocking, only an unlocked
     * product opens ScrHome; otherwise there is no navigation and no event.
     */
    public void openProduct(Context ctx, ProductViewModel product) {

        if (product.showPremiumJourneyProductIcon()) {
            EventLogger.notifyEvent(8, 306, null);
            return;
        }

        if (product.isComingSoon()) return;

        if (product.isSequentialUnlockingEnabled()) {
            if (product.isSequentiallyUnlocked()) {
                Intent intent = new Intent(ctx, ScrHome.class);
                intent.putExtra("EXTRA_PRODUCT_ID", product.getProductId());
                ctx.startActivity(intent);
            }
        } else {
            Intent intent = new Intent(ctx, ScrHome.class);
            intent.putExtra("EXTRA_PRODUCT_ID", product.getProductId());
            ctx.startActivity(intent);
        }
    }

    /**
     * Same screen as openJourneyCatalogue, plus a flag marking arrival from the assessment bot;
     * with no recommended journey stored, it only logs.
     */
    public void openRecommendedJourney(Context ctx) {
        JourneyCatalogue rec = getRecommendedJourney();
        if (rec != null) {
            Bundle args = new Bundle();
            args.putBoolean("EXTRA_IS_COMING_AFTER_ASSESSMENT_BOT", true);
            args.putInt("EXTRA_JOURNEY_CATALOGUE_ID", rec.getCatalogueId());
            ScrJourneyCatalogue.start(ctx, args);
        } else {
            Logger.log(Log.DEBUG, "JourneyController", "Recommended catalogue not set");
        }
    }

    /**
     * Writes the session-scoped flag that hasStartedJourney reads.
     */
    public void markJourneyStarted() {
        String key = SettingsManager.getInstance().getSessionScopedKey("HAS_STARTED_JOURNEY");
        SettingsManager.getInstance().putBoolean(key, true);
    }

    /**
     * Public so callers outside this class can change the guard checked by fetchAllCatalogues.
     */
    public void setFetching(boolean fetching) {
        this.fetchInProgress = fetching;
    }

    /**
     * Finds the first stored journey whose trimmed name equals the tag exactly, so "  Interview
     * Prep " matches the tag "Interview Prep". The tag itself is not trimmed. On a match it saves
     * the tag, sets the flag on that list item, and sends event 310 with the journey as payload.
     * With no match, nothing is written.
     */
    public void markRecommendedJourneyByName(String tag) {
        List<JourneyCatalogue> catalogues = getJourneyCatalogues();
        for (JourneyCatalogue jc : catalogues) {
            // Skips names StringUtils reports as not non-blank, so trim() below runs only on
            // non-blank names.
            if (!StringUtils.isNotBlank(jc.getCatalogueName())) continue;
            if (jc.getCatalogueName().trim().equals(tag)) {
                String key = SettingsManager.getInstance().getUserScopedKey("RECOMMENDED_JOURNEY_TAG");
                SettingsManager.getInstance().putString(key, tag);
                jc.setRecommendedJourney(true);
                EventLogger.notifyEvent(8, 310, jc);
                break;
            }
        }
    }

    /**
     * Does nothing without a signed-in user name, or unless the current catalogue exists and has
     * journeys enabled. Otherwise it sends one non-forced 9195 request for each journey id already
     * fetched for this user and current catalogue.
     */
    public void refreshJourneyCatalogues() {

        if (StringUtils.isEmpty(UserSessionManager.getInstance().getUserName())) {
            return;
        }

        CurrentCatalogue currentCat = CatalogueController.getInstance().getCurrentCatalogue();
        if (currentCat != null && currentCat.isJourneyEnabled()) {

            String userName = UserSessionManager.getInstance().getUserName();
            int currentCatalogueId = CatalogueController.getInstance().getCurrentCatalogueId();
            List<Integer> catalogueIds = CatalogueStore.getInstance().getFetchedJourneyIds(userName, currentCatalogueId);
            for (Integer id : catalogueIds) {
                fetchJourneyCatalogue(false, id);
            }
        }
    }

    /**
     * Takes the completion percentage computed by CatalogueController and stores it as an int,
     * truncating the fraction (66.9 is saved as 66), under the user and current catalogue scope.
     */
    public void updateCatalogueProgress(int catalogueId) {
        // save progress of the BG catalogue
        float completionPercentage = CatalogueController.getInstance().getCatalogueCompletionPercentage(catalogueId);
        final String userName = UserSessionManager.getInstance().getUserName();
        int currCatId = CatalogueController.getInstance().getCurrentCatalogueId();

        CatalogueStore.getInstance().updateJourneyProgress(userName,
                currCatId, catalogueId, (int) completionPercentage);

        Logger.log(Log.DEBUG, "JourneyController", "updateCatalogueProgress catalogueId: " + catalogueId + " progress: " + completionPercentage);
    }
}
