/*
 * Fetches a product's chapters from the server and stores them together with their trends.
 * getChapters serves the stored chapters and, when there are none, sends a request through
 * updateChapters. The reply arrives later as event 9150 on the channel the constructor registers
 * with. eventNotify then parses it, saves chapters and trends, and reports success or failure to
 * EventLogger. As a result, the first getChapters call for a product with nothing stored returns
 * an empty list.
 */
package com.dordavia.sling.controller;

import android.util.Log;

import com.dordavia.sling.api.DeviceApi;
import com.dordavia.sling.api.WebServiceHelper;
import com.dordavia.sling.api.WebServiceRequest;
import com.dordavia.sling.api.WebServiceRequestBuilder;
import com.dordavia.sling.api.WebServiceResult;
import com.dordavia.sling.database.ChapterManager;
import com.dordavia.sling.database.TrendRepository;
import com.dordavia.sling.model.Trend;
import com.dordavia.sling.model.TrendCategory;
import com.dordavia.sling.model.catalogue.Chapter;
import com.dordavia.sling.model.catalogue.Product;
import com.dordavia.sling.model.catalogue.ProductChapter;
import com.dordavia.sling.ui.EventLogger;
import com.dordavia.sling.util.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import core.framework.app.events.EventCenter;
import core.framework.app.events.EventListener;
import core.framework.common.logging.Logger;

public class ChapterController implements EventListener {
    /**
     * Eager singleton; creating it registers the listener, so replies can be received from the
     * moment the class is loaded.
     */
    private static ChapterController INSTANCE = new ChapterController();

    private ChapterController() {
        registerEventListener();
    }

    public static ChapterController getInstance() {
        return INSTANCE;
    }

    private void registerEventListener() {
        EventCenter.getInstance().getChannel(3).register(this, 1000);
    }

    /**
     * Always returns a non-null list. An empty result starts a fetch but does not wait for it.
     */
    public ArrayList<Chapter> getChapters(int productId) {
        ArrayList<Chapter> chapters = ChapterManager.getInstance().getChaptersByProduct(productId);
        if (chapters == null || chapters.isEmpty()) {
            Logger.log(Log.ERROR, "ChapterController", "getChapters UPDATE CHAPTERS  " + productId);
            updateChapters(productId);
        }
        return chapters == null ? new ArrayList<Chapter>() : chapters;
    }

    public void updateChapters(int productId) {
        Logger.log(Log.ERROR, "ChapterController", "updateChapter " + productId);
        // 9150 is the request id; eventNotify matches the same value to recognise the reply.
        WebServiceRequestBuilder builder = new WebServiceRequestBuilder(9150,
                DeviceApi.POST_GET_CHAPTERS.getUrl(), WebServiceRequestBuilder.HttpMethod.POST);
        builder.setBody(JsonUtils.toJson(JsonUtils.toSingleEntryMap("productId", productId + "")));

        // The catalogue id is sent as a request param and read back from the result's params, so
        // the reply is stored under the product's catalogue. When the product is unknown, the
        // current catalogue id is used when the reply arrives.
        Product product = CatalogueController.getInstance().getProduct(productId);
        if (product != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("catalogueId", product.getCatalogueId());
            builder.setParams(params);
        }

        WebServiceHelper.execute(builder.build());
    }

    @Override
    public int eventNotify(int event, Object data) {
        // Returns 1 for the chapters reply and 3 for any other event.
        int receiverCount = 1;
        switch (event) {
            // chapters request
            case 9150:
                WebServiceResult result = (WebServiceResult) data;
                // Only a result of type 0 with status 200 is parsed. Any other type or status is
                // logged and reported as event 156.
                switch (result.getType()) {
                    case 0:
                        if (result.getStatusCode() == 200) {
                            Logger.log(Log.ERROR, "ChapterController", "eventNotify Chapters Received");
                            int catalogueId = CatalogueController.getInstance().getCurrentCatalogueId();
                            HashMap<String, Object> params = result.getParams();
                            if (params != null && !params.isEmpty()) {
                                // The cast unboxes the stored value, so the param must be an
                                // Integer.
                                catalogueId = (int) params.get("catalogueId");
                                Logger.log(Log.ERROR, "ChapterController", "eventNotify POST_GET_CHAPTERS catalogue: " + catalogueId);
                            }
                            ProductChapter productChapter = WebServiceRequest.parseJson(ProductChapter.class,
                                    (String) result.getBody());

                            // A body that does not parse, or one without a chapter list, is
                            // reported as failure (156).
                            if (productChapter == null || productChapter.getChapters() == null) {
                                EventLogger.notifyEvent(8, 156, null);
                                Logger.log(Log.ERROR, "ChapterController", "eventNotify productChapter null ");
                            } else {
                                List<TrendCategory> chapters = productChapter.getChapters();
                                if (chapters != null) {
                                    Logger.log(Log.ERROR, "ChapterController", "eventNotify Chapters size " + chapters.size());

                                    // chats is the total number of trends over all chapters: two
                                    // chapters with 3 and 0 trends give 3, which is sent with
                                    // event 155. Chapters with no trends are still inserted.
                                    int chats = 0;
                                    for (int i = 0; i < chapters.size(); i++) {
                                        TrendCategory chapterReceived = chapters.get(i);
                                        // Each chapter is saved with the catalogue id chosen above
                                        // and the category and product ids from the response, not
                                        // the productId that was requested.
                                        Chapter chapterToSave = new Chapter(chapterReceived.getChapterId(),
                                                catalogueId,
                                                productChapter.getCategoryId(),
                                                productChapter.getProductId(),
                                                chapterReceived.getChapterName(), chapterReceived.getSortKey());
                                        ChapterManager.getInstance().insertChapter(chapterToSave);

                                        ArrayList<Trend> trends = chapterReceived.getTrends();
                                        if (trends != null && !trends.isEmpty()) {
                                            chats += trends.size();
                                            TrendRepository.getInstance().saveTrends(catalogueId,
                                                    productChapter.getCategoryId(),
                                                    productChapter.getProductId(),
                                                    chapterToSave.getChapterId(), trends);
                                        }
                                    }
                                    EventLogger.notifyEvent(8, 155, chats);
                                } else {
                                    EventLogger.notifyEvent(8, 156, null);
                                    Logger.log(Log.ERROR, "ChapterController", "eventNotify Chapters null ");
                                }
                            }
                        } else {
                            Logger.log(Log.ERROR, "ChapterController", "eventNotify Failed to get Chapters ");
                            EventLogger.notifyEvent(8, 156, null);
                        }
                        break;
                    case 1:
                        Logger.log(Log.ERROR, "ChapterController", "eventNotify Failed to get Chapters ");
                        EventLogger.notifyEvent(8, 156, null);
                        break;
                    default:
                        Logger.log(Log.ERROR, "ChapterController", "eventNotify Failed to get Chapters ");
                        EventLogger.notifyEvent(8, 156, null);
                        break;
                }
                break;
            default:
                receiverCount = 3;
                break;
        }
        return receiverCount;
    }
}
