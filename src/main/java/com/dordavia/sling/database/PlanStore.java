/*
 * Single shared entry point for plan and subscription data. Every method hands its call to one
 * PlanDao and returns that result, with no caching or checks of its own.
 */
package com.dordavia.sling.database;

import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.PlanSubscription;
import com.dordavia.sling.model.viewmodel.PlanItemViewModel;

import java.util.ArrayList;

public class PlanStore {

    private static final PlanStore ourInstance = new PlanStore();

    /**
     * The one DAO behind every method here. It is created with the singleton, so every caller goes
     * through the same instance.
     */
    private PlanDao planRepository = new PlanDao();

    private PlanStore() {

    }

    public static PlanStore getInstance() {
        return ourInstance;
    }

    /**
     * Both writers return the DAO's boolean result unchanged.
     */
    public boolean savePlanSubscription(PlanSubscription subscription) {
        return planRepository.savePlan(subscription);
    }

    public boolean clearSubscriptions() {
        return planRepository.clearPlans();
    }

    /**
     * Plan names here are the SKU ids returned by the DAO's getSkuIds.
     */
    public ArrayList<String> getPlanNames() {
        return planRepository.getSkuIds();
    }

    public ArrayList<Plan> getPlansForProduct(int productId) {
        return planRepository.getPlansForProduct(productId);
    }

    public ArrayList<PlanItemViewModel> getAvailablePlanItems(String sortOrder) {
        return planRepository.getAvailablePlanItems(sortOrder);
    }

    public ArrayList<PlanItemViewModel> getPlanItems(String sortOrder, int type) {
        return planRepository.getPlanItemsByType(sortOrder, type);
    }

    /**
     * "All" here means what the DAO's getAvailablePlans returns.
     */
    public ArrayList<Plan> getAllPlans() {
        return planRepository.getAvailablePlans();
    }

    public ArrayList<Plan> getPlans(int type) {
        return planRepository.getPlansByType(type);
    }

    public Plan getPlan(int planId) {
        return planRepository.getPlanById(planId);
    }

    /**
     * Arguments are passed on in the same order, productId then type.
     */
    public ArrayList<Plan> getPlansForProductAndType(int productId, int type) {
        return planRepository.getPlansForProductAndType(productId, type);
    }

}
