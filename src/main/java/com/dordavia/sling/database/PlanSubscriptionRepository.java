/*
 * Exposes subscription storage through one eagerly created shared instance. That instance owns a
 * single UserPlanSubscriptionData and forwards every call to it, returning its results as they
 * are. Parameters pass straight through, so the names here need not match the delegate's. For
 * example, getSubscriptionsByUser hands its groupId to getSubscriptionsByPlanType, and
 * getSubscriptionCount returns whatever getTotalLiveSessions computes.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.model.UserPlanSubscription;

import java.util.ArrayList;

public class PlanSubscriptionRepository {

    private UserPlanSubscriptionData subscriptionDao;

    /**
     * Created during class initialisation, so the delegate exists before getInstance first
     * returns.
     */
    private static final PlanSubscriptionRepository INSTANCE = new PlanSubscriptionRepository();

    private PlanSubscriptionRepository() {
        subscriptionDao = new UserPlanSubscriptionData();
    }

    public static PlanSubscriptionRepository getInstance() {
        return INSTANCE;
    }

    public boolean saveSubscription(final UserPlanSubscription subscription) {
        return subscriptionDao.addSubscription(subscription);
    }

    public UserPlanSubscription findSubscription(final int userId, final int planId, final int groupId, final int status) {
        return subscriptionDao.getSubscription(userId, planId, groupId, status);
    }

    /**
     * Takes no status argument; which subscription counts as active is decided by
     * getSubscriptionForProduct.
     */
    public UserPlanSubscription findActiveSubscription(final int userId, final int groupId, final int productId) {
        return subscriptionDao.getSubscriptionForProduct(userId, groupId, productId);
    }

    public void saveSubscriptions(ArrayList<UserPlanSubscription> subscriptions) {
        subscriptionDao.addOrUpdateSubscriptions(subscriptions);
    }

    public boolean clearSubscriptions() {
        return subscriptionDao.deleteAllSubscriptions();
    }

    public int getSubscriptionCount(final int userId, final String courseId) {
        return subscriptionDao.getTotalLiveSessions(userId, courseId);
    }

    public ArrayList<UserPlanSubscription> getSubscriptionsByUser(final int groupId) {
        return subscriptionDao.getSubscriptionsByPlanType(groupId);
    }

    public ArrayList<UserPlanSubscription> getSubscriptionsByStatus(final int userId, final int groupId, final int status) {
        return subscriptionDao.getSubscriptionsForProduct(userId, groupId, status);
    }

    public long setSubscriptionsActive(boolean isActiveSubscription) {
        return subscriptionDao.updateIsSubscription(isActiveSubscription);
    }
}
