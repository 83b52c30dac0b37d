/*
 * Holds one catalogue, either decoded by Gson through the @SerializedName keys on its fields or
 * built by one of three constructors. Most yes/no properties are stored as int flags and exposed
 * as booleans by comparing with 1, so any stored value other than 1, such as 0, 2 or -1, reads as
 * false. Each constructor fills only a subset of the fields, and the rest keep Java defaults (0,
 * null, false). The category list is never set by a constructor, only by Gson or setCategories.
 * The class implements Serializable.
 */
package com.dordavia.sling.model.catalogue;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Catalogue implements Serializable {

    @SerializedName("catalogueName")
    private String catalogueName;

    @SerializedName("sortKey")
    private int sortKey;

    @SerializedName("catalogueDescription")
    private String catalogueDescription;

    /**
     * Int flag read by isPremiumCatalogue(), which is true only when the value is exactly 1.
     */
    @SerializedName("isPremiumCatalogue")
    private int isPremiumCatalogue;

    /**
     * Package-private and not set by any constructor, so it stays null until setCategories is
     * called or Gson finds a "categories" key.
     */
    @SerializedName("categories")
    List<Category> categories;

    @SerializedName("catalogueId")
    private int catalogueId;

    @SerializedName("catalogueType")
    private int catalogueType;

    @SerializedName("isAllPaid")
    private int isAllPaid;

    @SerializedName("imageURL")
    private String imageURL;

    @SerializedName("logoURL")
    private String logoURL;

    @SerializedName("thumbnailURL")
    private String thumbnailURL;

    @SerializedName("isCatalogueSubscription")
    private int isCatalogueSubscription;

    @SerializedName("categoryViewId")
    private int categoryViewId;

    /**
     * Read two ways: getIsCoupon() returns the raw int, and isCatalogueLocked() treats it as a
     * flag, so setIsCoupon(1) makes the catalogue read as locked.
     */
    @SerializedName("isCoupon")
    private int isCoupon;

    @SerializedName("isAutoBotDownload")
    private boolean isAutoBotDownload;

    private int isBotsFetchListRequired;

    @SerializedName("unlockExpertBotCount")
    private int unlockExpertBotCount;

    /**
     * The JSON key "isAdsEnabled" differs from the field name. Renaming the field keeps the
     * mapping, but editing the annotation changes which key fills it.
     */
    @SerializedName("isAdsEnabled")
    private boolean isAdMobsEnabled;

    /**
     * This and meaningEnabled are filled only by the second constructor or by Gson. After the
     * first or third constructor both stay 0, so isTranslationEnabled() and isMeaningEnabled()
     * return false.
     */
    @SerializedName("translationEnabled")
    private int translationEnabled;

    @SerializedName("meaningEnabled")
    private int meaningEnabled;

    /**
     * Fullest constructor. It leaves translationEnabled, meaningEnabled, isAdMobsEnabled and
     * categories at their defaults, and its categoryViewID parameter fills the categoryViewId
     * field.
     */
    public Catalogue(int catalogueId, int catalogueType, String catalogueName, String catalogueDescription, int isPremiumCatalogue, int isCoupon, String imageURL, String thumbnailURL, String logoURL, int categoryViewID, int isAllPaid, int isCatalogueSubscription, int sortKey, boolean isAutoBotDownload, int isBotsFetchListRequired, int unlockExpertBotCount) {
        this.catalogueId = catalogueId;
        this.catalogueType = catalogueType;
        this.catalogueName = catalogueName;
        this.catalogueDescription = catalogueDescription;
        this.isPremiumCatalogue = isPremiumCatalogue;
        this.isCoupon = isCoupon;
        this.imageURL = imageURL;
        this.thumbnailURL = thumbnailURL;
        this.logoURL = logoURL;
        this.categoryViewId = categoryViewID;
        this.isAllPaid = isAllPaid;
        this.isCatalogueSubscription = isCatalogueSubscription;
        this.sortKey = sortKey;
        this.isAutoBotDownload = isAutoBotDownload;
        this.isBotsFetchListRequired = isBotsFetchListRequired;
        this.unlockExpertBotCount = unlockExpertBotCount;
    }

    /**
     * Leaves isCoupon and isAllPaid at 0, so isCatalogueLocked() and isAllPaid() return false. It
     * also leaves logoURL and thumbnailURL null and categoryViewId and isBotsFetchListRequired at
     * 0.
     */
    public Catalogue(int catalogueId, int catalogueType, String catalogueName, String catalogueDescription, int isPremiumCatalogue, String imageURL, int isCatalogueSubscription, int sortKey, int translationEnabled, int meaningEnabled, boolean isAutoBotDownload, int unlockExpertBotCount) {
        this.catalogueId = catalogueId;
        this.catalogueType = catalogueType;
        this.catalogueName = catalogueName;
        this.catalogueDescription = catalogueDescription;
        this.isPremiumCatalogue = isPremiumCatalogue;
        this.imageURL = imageURL;
        this.isCatalogueSubscription = isCatalogueSubscription;
        this.sortKey = sortKey;
        this.translationEnabled = translationEnabled;
        this.meaningEnabled = meaningEnabled;
        this.isAutoBotDownload = isAutoBotDownload;
        this.unlockExpertBotCount = unlockExpertBotCount;
    }

    /**
     * Minimal constructor: the description and the logo and thumbnail URLs stay null, and every
     * int flag except isPremiumCatalogue stays 0. Its imageURL parameter comes before
     * isPremiumCatalogue, an order unlike the other constructors, so check argument order when
     * calling it.
     */
    public Catalogue(int catalogueId, int catalogueType, String catalogueName,String imageURL, int isPremiumCatalogue, int sortKey) {
        this.catalogueId = catalogueId;
        this.catalogueType = catalogueType;
        this.catalogueName = catalogueName;
        this.imageURL = imageURL;
        this.isPremiumCatalogue = isPremiumCatalogue;
        this.sortKey = sortKey;
    }

    public String getCatalogueDescription() {
        return catalogueDescription;
    }

    public int getCatalogueId() {
        return catalogueId;
    }

    public String getCatalogueName() {
        return catalogueName;
    }

    public int getCatalogueType() {
        return catalogueType;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public int getCategoryViewId() {
        return categoryViewId;
    }

    public String getImageURL() {
        return imageURL;
    }

    public int getIsCoupon() {
        return isCoupon;
    }

    public String getLogoURL() {
        return logoURL;
    }

    public int getSortKey() {
        return sortKey;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    public int getUnlockExpertBotCount() {
        return unlockExpertBotCount;
    }

    public boolean isAdMobsEnabled() {
        return isAdMobsEnabled;
    }

    /**
     * For example, a stored 1 gives true, while 0 or 2 gives false.
     */
    public boolean isAllPaid() {
        return isAllPaid == 1;
    }

    public boolean isAutoBotDownload() {
        return isAutoBotDownload;
    }

    public boolean isBotsFetchListRequired() {
        return isBotsFetchListRequired == 1;
    }

    /**
     * Lock state is derived from isCoupon rather than kept in a field of its own.
     */
    public boolean isCatalogueLocked() {
        return isCoupon == 1;
    }

    /**
     * Returns the raw int, unlike the other flag getters, so callers must do their own comparison.
     */
    public int isCatalogueSubscription() {
        return isCatalogueSubscription;
    }

    /**
     * Only catalogue type 1 counts as a journey, and every other type reads false. The value is
     * read through getCatalogueType().
     */
    public boolean isJourneyCatalogue() {
        return getCatalogueType() == 1;
    }

    public boolean isMeaningEnabled() {
        return meaningEnabled == 1;
    }

    public boolean isPremiumCatalogue() {
        return isPremiumCatalogue == 1;
    }


    public boolean isTranslationEnabled() {
        return translationEnabled == 1;
    }

    public void setAdMobsEnabled(boolean adMobsEnabled) {
        isAdMobsEnabled = adMobsEnabled;
    }

    public void setCatalogueDescription(String catalogueDescription) {
        this.catalogueDescription = catalogueDescription;
    }

    public void setCatalogueId(int catalogueId) {
        this.catalogueId = catalogueId;
    }

    public void setCatalogueName(String catalogueName) {
        this.catalogueName = catalogueName;
    }

    public void setCatalogueType(int catalogueType) {
        this.catalogueType = catalogueType;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public void setCategoryViewId(int categoryViewId) {
        this.categoryViewId = categoryViewId;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    /**
     * Takes a boolean and stores 1 or 0, so the value round-trips through isAllPaid(). There is no
     * int setter for this flag.
     */
    public void setIsAllPaid(boolean allPaid) {
        isAllPaid = allPaid ? 1 : 0;
    }

    public void setIsBotsFetchListRequired(int isBotsFetchListRequired) {
        this.isBotsFetchListRequired = isBotsFetchListRequired;
    }

    public void setIsCoupon(int isCoupon) {
        this.isCoupon = isCoupon;
    }

    public void setIsPremiumCatalogue(int isPremiumCatalogue) {
        this.isPremiumCatalogue = isPremiumCatalogue;
    }

    public void setLogoURL(String logoURL) {
        this.logoURL = logoURL;
    }

    public void setSortKey(int sortKey) {
        this.sortKey = sortKey;
    }

    public void setThumbnailURL(String thumbnailURL) {
        this.thumbnailURL = thumbnailURL;
    }

    public void setUnlockExpertBotCount(int unlockExpertBotCount) {
        this.unlockExpertBotCount = unlockExpertBotCount;
    }
}
