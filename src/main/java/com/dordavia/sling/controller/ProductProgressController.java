/*
 * Loads the learner's course progress for the current catalogue from the server and caches it in
 * ProductProgressStore. A fetch sends the user name and catalogue id in a POST, and the reply
 * returns on channel 3 to eventNotify. eventNotify parses the list and hands it to a background
 * task that writes each row, then posts event 235 with a catalogue id on the main thread.
 * getCourseViewModels reads the stored rows at call time and joins them with the catalogue's
 * products, so what it returns depends on whether a save has already finished.
 */
package com.dordavia.sling.controller;

import android.os.AsyncTask;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.dordavia.sling.R;
import com.dordavia.sling.api.DeviceApi;
import com.dordavia.sling.api.WebServiceHelper;
import com.dordavia.sling.api.WebServiceResult;
import com.dordavia.sling.database.ProductProgressStore;
import com.dordavia.sling.database.UserSessionManager;
import com.dordavia.sling.model.UserProductProgress;
import com.dordavia.sling.model.catalogue.Product;
import com.dordavia.sling.model.catalogue.UserProductProgressResponse;
import com.dordavia.sling.model.viewmodel.CourseViewModel;
import com.dordavia.sling.ui.EventLogger;
import com.dordavia.sling.util.JsonUtils;
import com.dordavia.sling.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;
import core.framework.common.logging.Logger;

/**
 * Singleton for the learner's course progress: fetches it from the server (reply on channel 3
 * under 9183), stores it through ProductProgressStore and then posts event 235 on channel 8 with
 * the catalogue id, and builds the "active courses" rows of the current catalogue.
 */
public class ProductProgressController implements EventListener {

    private static final String TAG = "ProductProgressController";
    /**
     * Tags the progress request and is matched in eventNotify, where it is the only id handled.
     */
    private static final int CALLBACK_USER_PRODUCT_PROGRESS = 9183;

    /**
     * How many active courses the catalogue row shows before "see all".
     */
    public static int defaultSyncMode = 3;

    private static final ProductProgressController instance = new ProductProgressController();

    private ProductProgressController() {
        // Registers once, when the eager instance is built, so that the reply to the progress
        // request reaches eventNotify.
        EventCenter.getInstance().getChannel(3).register(this, 1000);
    }

    public static ProductProgressController getInstance() {
        return instance;
    }

    /**
     * Without a user name or a current catalogue no request is sent.
     */
    public void fetchUserProductProgress() {
        String userName = UserSessionManager.getInstance().getUserName();
        int catalogueId = CatalogueController.getInstance().getCurrentCatalogueId();
        // -1 from CatalogueController means no current catalogue.
        if (StringUtils.isEmpty(userName) || catalogueId == -1) {
            Logger.log(Log.DEBUG, TAG, "Cancelling fetchUserProductProgress since user or catalogue not set");
            return;
        }

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");

        // The catalogue id goes into the body as a string value: catalogue 12 is sent as "12", not
        // as the number 12.
        String body = JsonUtils.toJson(JsonUtils.toMap(new String[]{"userName", "catalogueId"},
                new String[]{userName, String.valueOf(catalogueId)}));
        WebServiceHelper.post(DeviceApi.POST_GET_PRODUCT_PROGRESS.getUrl(), body, headers,
                CALLBACK_USER_PRODUCT_PROGRESS, false);
    }

    /**
     * The started courses of the current catalogue, finished ones included, latest first.
     * Courses whose product is not stored are left out.
     */
    public ArrayList<CourseViewModel> getCourseViewModels(FragmentActivity activity) {
        ArrayList<CourseViewModel> courses = new ArrayList<>();
        int catalogueId = CatalogueController.getInstance().getCurrentCatalogueId();
        for (UserProductProgress progress : ProductProgressStore.getInstance().getProgressesByCatalogue(catalogueId)) {
            Product product = CatalogueController.getInstance().getProduct(progress.getProductId());
            // A course with progress 0 or below counts as not started. A course whose product is
            // not in the catalogue is left out too, because there is no name or image to show.
            if (product == null || progress.getProgress() <= 0) {
                continue;
            }
            CourseViewModel course = new CourseViewModel(product.getProductName(), product.getImageURL(),
                    progress.getProductId(), progress.getCategoryId(), progress.getCatalogueId());
            course.setProgress(progress.getProgress());
            // For a course at 40 the status is "40" followed by the percent-complete label text.
            course.setStatus(progress.getProgress() + activity.getString(R.string.lbl_percent_complete));
            courses.add(course);
        }
        return courses;
    }

    @Override
    public int eventNotify(int eventId, Object data) {
        if (eventId != CALLBACK_USER_PRODUCT_PROGRESS) {
            return 3;
        }
        WebServiceResult result = (WebServiceResult) data;
        // A 200 reply whose body does not parse, or that has no progress list, saves nothing, and
        // no 235 event follows.
        if (result.getType() == 0 && result.getStatusCode() == 200) {
            UserProductProgressResponse response = JsonUtils.fromJson(result.getBody().toString(),
                    UserProductProgressResponse.class);
            if (response != null && response.getUserProductProgressResponse() != null) {
                // A new task for each reply, so the store is written off the main thread. The 235
                // event follows only once the writes are done.
                new SaveProgressTask().execute(response.getUserProductProgressResponse());
            }
        } else {
            Logger.log(Log.ERROR, TAG, "fetchUserProductProgress failed: " + result.getStatusCode());
        }
        // Answers 2 for its own callback id, including failed replies.
        return 2;
    }

    /**
     * Static, so the task holds no reference to the controller and reaches the store and session
     * through their singletons.
     */
    private static class SaveProgressTask extends AsyncTask<ArrayList<UserProductProgress>, Void, Integer> {

        /**
         * A row that already exists takes the new progress; returns the catalogue id of the last
         * row, or -1 for an empty list.
         */
        @Override
        protected Integer doInBackground(ArrayList<UserProductProgress>... lists) {
            // Read when the task runs, not when the request was sent, and set on every row before
            // it is written.
            String userName = UserSessionManager.getInstance().getUserName();
            int catalogueId = -1;
            for (UserProductProgress progress : lists[0]) {
                progress.setUserName(userName);
                // Tries an insert first; a result of -1 falls back to an update of the existing
                // row.
                if (ProductProgressStore.getInstance().saveProgress(progress) == -1) {
                    ProductProgressStore.getInstance().updateProgress(progress);
                }
                // If the rows span several catalogues, only the catalogue of the last row is
                // reported.
                catalogueId = progress.getCatalogueId();
            }
            return catalogueId;
        }

        @Override
        protected void onPostExecute(Integer catalogueId) {
            // Runs on the main thread and posts even for an empty list, in which case the id is
            // -1.
            EventLogger.notifyEvent(8, 235, catalogueId);
        }
    }
}
