/*
 * Singleton front over two DAOs, UserReportsDao for saved user reports and DeviceProgressDao for
 * progress records. Each method picks one of them, forwards its arguments in the order received
 * and returns the DAO's result unchanged.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.model.UserReports;
import com.dordavia.sling.model.catalogue.DeviceProgressTrackerResponse;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceProgressTracker {

    private UserReportsDao reportDao;
    private DeviceProgressDao progressDao;
    /**
     * Both DAOs are built in the private constructor when this instance is created at class load.
     */
    private static final DeviceProgressTracker instance = new DeviceProgressTracker();

    private DeviceProgressTracker() {
        reportDao = new UserReportsDao();
        progressDao = new DeviceProgressDao();
    }

    public static DeviceProgressTracker getInstance() {
        return instance;
    }

    /**
     * Writes through the progress DAO; the long is that DAO's result as returned.
     */
    public long insertProgress(DeviceProgressTrackerResponse response){
        return progressDao.insertProgress(response);
    }

    /**
     * Reports go to the report DAO, whose boolean result is passed back.
     */
    public boolean saveUserReports(UserReports reports){
        return reportDao.saveReport(reports);
    }

    public HashMap<Integer,UserReports> getReportsByProduct(int productId){
        return reportDao.getReportsByProduct(productId);
    }

    /**
     * The userName and catalogueId are handed to getReportsByCatalogue.
     */
    public HashMap<Integer,UserReports> getUserReportsByKey(String userName, int catalogueId){
        return reportDao.getReportsByCatalogue(userName, catalogueId);
    }

    /**
     * The count comes from the report DAO's countReportsSince, using the given time.
     */
    public int countReportsSince(long sinceMillis){
        return reportDao.countReportsSince(sinceMillis);
    }

    /**
     * The count comes from the progress DAO's countTopicsForUser.
     */
    public int countTopicsForUser(int catalogueId, String userName){
        return progressDao.countTopicsForUser(catalogueId, userName);
    }

    /**
     * All three ids are handed to countProductProgress in the same order.
     */
    public int countProgress(int catalogueId, int categoryId, int productId){
        return progressDao.countProductProgress(catalogueId, categoryId, productId);
    }

    public ArrayList<DeviceProgressTrackerResponse> getProgressList(int catalogueId, int categoryId, int productId) {
        return progressDao.getProgressList(catalogueId, categoryId, productId);
    }

    /**
     * This returns whatever getLatestProgress selects for the user and catalogue.
     */
    public DeviceProgressTrackerResponse getProgress(String username, int catalogueId){
        return progressDao.getLatestProgress( username, catalogueId);
    }

    /**
     * The five keys go to getProgressForTopic in the order received, username first.
     */
    public DeviceProgressTrackerResponse getProgressDetail(String username, int catalogueId, int categoryId, int productId, int topicId) {
        return progressDao.getProgressForTopic( username, catalogueId, categoryId, productId, topicId);
    }

}
