/*
 * Holds display state for one catalogue product card. The constructor copies fields from a Product
 * and the given ids, then fills plan, purchase, premium, progress and session-text flags by
 * querying the singleton CatalogueController, PlanSubscriptionRepository, PlanStore and
 * ProductProgressStore. The init steps run in a fixed order because later ones read flags set by
 * earlier ones. Getters combine these flags into UI answers such as status and progress drawables,
 * score text and greyscale. Setters overwrite single stored values without recomputing anything
 * derived from them.
 */
package com.dordavia.sling.model.viewmodel;

import com.dordavia.sling.R;
import com.dordavia.sling.controller.CatalogueController;
import com.dordavia.sling.database.PlanStore;
import com.dordavia.sling.database.PlanSubscriptionRepository;
import com.dordavia.sling.database.ProductProgressStore;
import com.dordavia.sling.model.Plan;
import com.dordavia.sling.model.UserPlanSubscription;
import com.dordavia.sling.model.catalogue.Product;
import com.dordavia.sling.util.UiUtils;

import java.util.ArrayList;

public class ProductViewModel {

    private String productName;
    private String imageUrl;
    private String cost;
    private String costPromotional;
    private String sessionCount;

    private int topicCount;
    private float score;
    /**
     * Starts at -1; the constructor always replaces it through initProductProgress and
     * initProgressDrawable.
     */
    private int progressDrawableRes = -1;

    /**
     * All three ids start at -1, but the constructor assigns each of them before any lookup runs.
     */
    private int productId = -1;
    private int catalogueId = -1;
    private int categoryId = -1;

    private boolean isComingSoon;
    private boolean isSequentialUnlockingEnabled;
    private boolean isNew;
    private boolean isPremium;
    private boolean isPurchased;
    private boolean isCurrentCatalogueSubscription;
    private boolean isUserCatalogueSubscribed;
    private boolean isSequentiallyUnlocked;
    private boolean isPremiumJourneyCatalogueProduct;
    private boolean isRecommendedJourneyCatalogueProduct;

    private boolean hasFreePlans;
    private boolean hasPaidPlans;
    private boolean hasAnyPlans;

    private boolean firstItem;
    private boolean lastItem;

    /**
     * Package-private and filled from ProductProgressStore; isCompleted treats anything below 100,
     * including -1, as not done.
     */
    int productProgress;
    /**
     * Cached result of showGreyScale(), written only there and false until first set.
     */
    boolean showGreyScale;

    /**
     * productId, catalogueId and categoryId must be assigned before the init calls, since every
     * lookup keys on them. initIsPurchased must run before initSessionCount, and initHasPaidPlans
     * before initIsPremium, because each reads the earlier result. topicCount is copied last and
     * no init step reads it.
     */
    public ProductViewModel(Product product, int catalogueId, int categoryId, boolean isCurrentCatalogueSubscription, boolean isUserCatalogueSubscribed, boolean isSequentialUnlockingEnabled) {
        this.isCurrentCatalogueSubscription = isCurrentCatalogueSubscription;
        this.isUserCatalogueSubscribed = isUserCatalogueSubscribed;
        this.productId = product.getProductId();
        this.catalogueId = catalogueId;
        this.categoryId = categoryId;
        this.productName = product.getProductName();
        this.imageUrl = product.getImageURL();
        this.isComingSoon = product.isComingSoon();
        this.isNew = (product.getIsNew());
        this.isSequentialUnlockingEnabled = isSequentialUnlockingEnabled;
        initProductProgress();
        initHasAnyPlans();
        initHasPaidPlans();
        initHasFreePlans();
        initIsPurchased();
        initIsPremium();
        initSessionCount();
        topicCount = product.getProductTopicCount();
    }

    private void initHasAnyPlans() {
        CatalogueController catalogueController = CatalogueController.getInstance();
        // True when the controller returns at least one product-plan mapping of any kind,
        // independently of the free and paid checks.
        this.hasAnyPlans = !catalogueController.getProductPlanMappings(getProductId()).isEmpty();
    }

    private void initHasFreePlans() {
        CatalogueController catalogueController = CatalogueController.getInstance();
        // Set from the product's plans returned by getPlansInRange with argument 1;
        // initSessionCount repeats this same query to read the first plan's description.
        this.hasFreePlans = !catalogueController.getPlansInRange(getProductId(), 1).isEmpty();
    }

    private void initHasPaidPlans() {
        CatalogueController catalogueController = CatalogueController.getInstance();
        // Set from getPlans for the product; isPremium depends on it, so this must run before
        // initIsPremium.
        this.hasPaidPlans = !catalogueController.getPlans(getProductId()).isEmpty();
    }

    private void initIsPremium() {
        // Premium needs all three: the catalogue is the current subscription, the user is not
        // subscribed to it, and paid plans exist. For example, true, false, true gives premium,
        // while a subscribed user never gets it.
        isPremium = (isCurrentCatalogueSubscription() && !isUserCatalogueSubscribed() && hasPaidPlans());
    }

    private void initIsPurchased() {
        UserPlanSubscription userPlanSubscription;
        // isPurchased stays false when there is no active subscription for this catalogue,
        // category and product, or when PlanStore has no plan for its id.
        userPlanSubscription = PlanSubscriptionRepository.getInstance().findActiveSubscription(getCatalogueId(), getCategoryId(), getProductId());
        if (userPlanSubscription != null) {
            Plan plan = PlanStore.getInstance().getPlan(userPlanSubscription.getPlanId());
            if (plan != null) {
                // plan type 1 is the free plan type
                isPurchased = (plan.getPlanTypeId() != 1);
            }
        }
    }

    private void initSessionCount() {
        // Only products that are not purchased, offer both plan kinds and are not new get a
        // session label; otherwise sessionCount stays null unless a setter fills it.
        if (!isPurchased(false) && hasBothFreeAndPaidPlans() && !isNew()) {
            ArrayList<Plan> freePlans = CatalogueController.getInstance().getPlansInRange(getProductId(), 1);
            // Checked again because the list is fetched anew here, separately from the query that
            // set hasFreePlans.
            if (!freePlans.isEmpty()) {
                // The first plan in the returned list supplies the description shown as the
                // session count.
                this.sessionCount = freePlans.get(0).getPlanDescription();
            }
        }
    }

    public int getCatalogueId() {
        return catalogueId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getCost() {
        return cost;
    }

    public String getCostPromotional() {
        return costPromotional;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public int getProductProgress() {
        return productProgress;
    }

    public int getProgressDrawableRes() {
        return progressDrawableRes;
    }

    public float getScore() {
        return score;
    }

    public String getScoreForUI() {
        // Requires progress of at least 100, not coming soon, and a positive score. Progress 100
        // with score 7.5 gives "Score: " plus UiUtils.formatFloat(7.5); a score of 0 returns null.
        return isCompleted() && !isComingSoon() && score > 0.0f ? "Score: " + UiUtils.formatFloat(score) : null;
    }

    public String getSessionCount() {
        return sessionCount;
    }

    public int getStatusRes() {
        // Completion wins over sequential locking. With unlocking enabled, a product that is not
        // yet unlocked gets the incomplete circle; with it disabled, every unfinished product
        // shows as accessible.
        if (isCompleted()) {
            return R.drawable.bot_sesssion_complete_circle;
        }
        if (isSequentialUnlockingEnabled) {
            if (isSequentiallyUnlocked()) return R.drawable.ic_jp_accessible;
            return R.drawable.bot_session_incomplete_circle;
        }
        return R.drawable.ic_jp_accessible;
    }

    public int getTopicCount() {
        return topicCount;
    }

    public boolean hasAnyPlans() {
        return hasAnyPlans;
    }

    public boolean hasBothFreeAndPaidPlans() {
        return hasFreePlans() && hasPaidPlans();
    }

    public boolean hasFreePlans() {
        return hasFreePlans;
    }

    public boolean hasOnlyFreePlans() {
        return hasFreePlans() && !hasPaidPlans();
    }

    public boolean hasOnlyPaidPlans() {
        return hasPaidPlans() && !hasFreePlans();
    }

    public boolean hasPaidPlans() {
        return hasPaidPlans;
    }

    public void initProductProgress() {
        // Keyed by product, category and catalogue ids, so callers that change those through
        // setters must call this again to refresh the progress and its drawable.
        this.productProgress = ProductProgressStore.getInstance().getProgressOrMinusOne(productId, categoryId, catalogueId);
        initProgressDrawable();
    }

    public void initProgressDrawable() {
        // Only exactly 100 selects the complete background, whereas isCompleted accepts any value
        // of 100 or more.
        progressDrawableRes = (productProgress == 100) ?
                R.drawable.course_progressbar_complete_selector_bg :
                R.drawable.course_progressbar_selector_bg;
    }

    public boolean isComingSoon() {
        return isComingSoon;
    }

    boolean isCompleted() {
        // Any value of 100 or more counts as completed; -1 or partial progress does not.
        return getProductProgress() >= 100;
    }

    public boolean isCurrentCatalogueSubscription() {
        return isCurrentCatalogueSubscription;
    }

    public boolean isFirstItem() {
        return firstItem;
    }

    public boolean isFirstRecommendedJourneyProduct() {
        // Matches only the first item of a recommended-journey list; callers set firstItem through
        // setFirstItem.
        return isRecommendedJourneyCatalogueProduct() && isFirstItem();
    }

    public boolean isLastItem() {
        return lastItem;
    }

    public boolean isNew() {
        return isNew;
    }

    public boolean isPremium() {
        return this.isPremium;
    }

    public boolean isPremiumJourneyCatalogueProduct() {
        return isPremiumJourneyCatalogueProduct;
    }

    /**
     * With excludeCurrentSubscription true, a purchase made on the current catalogue subscription
     * reports false. For example, a stored true with current subscription true gives false, while
     * passing false just returns the stored flag.
     */
    public boolean isPurchased(boolean excludeCurrentSubscription) {
        if (excludeCurrentSubscription) {
            return !isCurrentCatalogueSubscription() && isPurchased;
        }
        return isPurchased;
    }

    public boolean isRecommendedJourneyCatalogueProduct() {
        return isRecommendedJourneyCatalogueProduct;
    }

    public boolean isSequentialUnlockingEnabled() {
        return isSequentialUnlockingEnabled;
    }

    public boolean isSequentiallyUnlocked() {
        return isSequentiallyUnlocked;
    }

    public boolean isUserCatalogueSubscribed() {
        return isUserCatalogueSubscribed;
    }

    public void setCatalogueId(int catalogueId) {
        this.catalogueId = catalogueId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setComingSoon(boolean comingSoon) {
        this.isComingSoon = comingSoon;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public void setCostPromotional(String costPromotional) {
        this.costPromotional = costPromotional;
    }

    public void setCurrentCatalogueSubscription(boolean currentCatalogueSubscription) {
        this.isCurrentCatalogueSubscription = currentCatalogueSubscription;
    }

    public void setFirstItem(boolean firstItem) {
        this.firstItem = firstItem;
    }

    public void setHasAnyPlans(boolean hasAnyPlans) {
        this.hasAnyPlans = hasAnyPlans;
    }

    public void setHasFreePlans(boolean hasFreePlans) {
        this.hasFreePlans = hasFreePlans;
    }

    public void setHasPaidPlans(boolean hasPaidPlans) {
        this.hasPaidPlans = hasPaidPlans;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLastItem(boolean lastItem) {
        this.lastItem = lastItem;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public void setPremium(boolean premium) {
        isPremium = premium;
    }

    public void setPremiumJourneyCatalogueProduct(boolean premiumJourneyCatalogueProduct) {
        this.isPremiumJourneyCatalogueProduct = premiumJourneyCatalogueProduct;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setPurchased(boolean purchased) {
        isPurchased = purchased;
    }

    public void setRecommendedJourneyCatalogueProduct(boolean recommendedJourneyCatalogueProduct) {
        this.isRecommendedJourneyCatalogueProduct = recommendedJourneyCatalogueProduct;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public void setSequentiallyUnlocked(boolean sequentiallyUnlocked) {
        this.isSequentiallyUnlocked = sequentiallyUnlocked;
    }

    public void setSessionCount(String sessionCount) {
        this.sessionCount = sessionCount;
    }

    public void setTopicCount(int topicCount) {
        this.topicCount = topicCount;
    }

    public void setUserCatalogueSubscribed(boolean userCatalogueSubscribed) {
        isUserCatalogueSubscribed = userCatalogueSubscribed;
    }

    /**
     * Coming soon always greys out, and with sequential unlocking on the card stays grey until
     * unlocked. In any other case the value from the previous call is returned unchanged, or false
     * on the first call.
     */
    public boolean showGreyScale() {
        if (isComingSoon()) {
            showGreyScale = true;
        } else if (isSequentialUnlockingEnabled) {
            showGreyScale = !isSequentiallyUnlocked();
        }
        return showGreyScale;
    }

    public boolean showPremiumJourneyProductIcon() {
        // Shows the premium icon for premium-journey products the user is not subscribed to,
        // except on the first recommended-journey item.
        return !isFirstRecommendedJourneyProduct() && isPremiumJourneyCatalogueProduct() && !isUserCatalogueSubscribed();
    }

}
