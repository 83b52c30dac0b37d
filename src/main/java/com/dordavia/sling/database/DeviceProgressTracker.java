package com.dordavia.sling.database;

import com.dordavia.sling.model.UserReports;
import com.dordavia.sling.model.catalogue.DeviceProgressTrackerResponse;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Eagerly created singleton over report and progress daos. Every method delegates, and the dao
 * method called is the one that defines the result.
 */
public class DeviceProgressTracker {

    private UserReportsDao reportDao;
    private DeviceProgressDao progressDao;
    private static final DeviceProgressTracker instance = new DeviceProgressTracker();

    private DeviceProgressTracker() {
        reportDao = new UserReportsDao();
        progressDao = new DeviceProgressDao();
    }

    public static DeviceProgressTracker getInstance() {
        return instance;
    }

    public long insertProgress(DeviceProgressTrackerResponse response){
        return progressDao.insertProgress(response);
    }

    public boolean saveUserReports(UserReports reports){
        return reportDao.saveReport(reports);
    }

    public HashMap<Integer,UserReports> getReports(int productId){
        return reportDao.getReportsByProduct(productId);
    }

    /**
     * The key and catalogueId are handed to getReportsByCatalogue.
     */
    public HashMap<Integer,UserReports> getUserReportsByKey(String key, int catalogueId){
        return reportDao.getReportsByCatalogue(key, catalogueId);
    }

    /**
     * The count comes from countReportsSince, using the given time.
     */
    public int countUserReports(long time){
        return reportDao.countReportsSince(time);
    }

    /**
     * The count comes from countTopicsForUser, not from a single status lookup.
     */
    public int getProgressStatus(int status, String username){
        return progressDao.countTopicsForUser(status, username);
    }

    public int countProgress(int productId, int count, int status){
        return progressDao.countProductProgress(productId, count, status);
    }

    public ArrayList<DeviceProgressTrackerResponse> getProgressList(int productId, int catalogueId, int status) {
        return progressDao.getProgressList(productId, catalogueId, status);
    }

    /**
     * This returns whatever getLatestProgress selects for the user and catalogue.
     */
    public DeviceProgressTrackerResponse getProgress(String username, int catalogueId){
        return progressDao.getLatestProgress( username, catalogueId);
    }

    public DeviceProgressTrackerResponse getProgressDetail(String username, int topicId, int topicCount, int catalogueId, int productId) {
        return progressDao.getProgressForTopic( username, topicId, topicCount, catalogueId, productId);
    }

}
