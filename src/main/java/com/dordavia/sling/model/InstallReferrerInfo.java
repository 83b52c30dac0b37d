/*
 * Collects the key names and splitters used to read install-referrer data, and parses a referrer
 * string into values. getPartsFromGPReferrerResponse splits the string into key=value parts, then
 * getValueDataFromGPReferrerResponse picks one value by key from those parts. The three utm fields
 * form a plain holder that callers set.
 */
package com.dordavia.sling.model;

import com.dordavia.sling.util.StringUtils;

public class InstallReferrerInfo {

    public static final String KEY_BRANCH_FEATURE = "~feature";
    public static final String KEY_BRANCH_CHANNEL = "~channel";
    public static final String KEY_BRANCH_CAMPAIGN = "~campaign";
    public static final String KEY_BRANCH_CLICKED_BRANCH_LINK = "+clicked_branch_link";
    public static final String KEY_BRANCH_IS_FIRST_SESSION = "+is_first_session";

    public static final String KEY_BRANCH_UTTER_GROUP_ID = "utter_group_id";
    public static final String KEY_BRANCH_UTTER_DEEP_LINK = "utter_deep_link";

    public static final String KEY_GPIR_UTM_MEDIUM = "utm_medium";
    public static final String KEY_GPIR_UTM_SOURCE = "utm_source";
    public static final String KEY_GPIR_UTM_CAMPAIGN = "utm_campaign";
    public static final String KEY_GPIR_CAMPAIGNID = "campaignid";
    public static final String KEY_GPIR_NETWORK = "network";
    public static final String KEY_GPIR_CAMPAIGNTYPE = "campaigntype";
    public static final String KEY_GPIR_UTM_FEATURE = "utm_feature";
    public static final String KEY_GPIR_CONV = "conv";
    public static final String KEY_GPIR_ADSPLAYLOAD = "adsplayload";
    
    //Parsing of receiving InstallReferrer response
    public static final String GPIR_PRIMARY_SPLITTER = "&";
    /**
     * String.split takes a regular expression, in which a bare pipe means alternation, so the pipe
     * is escaped here to split on the literal character.
     */
    public static final String GPIR_PRIMARY_SPLITTER_2 = "\\|";
    public static final String GPIR_SECONDARY_SPLITTER = "=";

    public static final String VAL_BRANCH_FEATURE_PAID_ADVERTISING = "paid advertising";
    public static final String VAL_BRANCH_FEATURE_MARKETING = "marketing";

    public static final String VAL_UTM_SOURCE_BRANCH = "Branch";
    public static final String VAL_UTM_SOURCE_FACEBOOK_AD = "Facebook Ads";
    public static final String VAL_UTM_SOURCE_GOOGLE_AD = "Google Ads";
    public static final String VAL_UTM_MEDIUM_UAC = "UAC";

    public static final String VAL_GPIR_PCAMPAIGN_INLINE = "pcampaignid=inline";
    public static final String VAL_GPIR_YOUTUBEADS = "youtubeads";

    private String utmCampaign;
    private String utmMedium;
    private String utmSource;

    /**
     * A null or blank response returns an empty array, so the lookup below finds nothing.
     * Otherwise, for example, utm_source=a&utm_medium=b split on & gives two parts.
     */
    public static String[] getPartsFromGPReferrerResponse(String gpReferrerResponse, String primarySplitter) {
        String[] referrerContents = new String[0];
        return StringUtils.isNotBlank(gpReferrerResponse) ? gpReferrerResponse.split(primarySplitter):referrerContents;
    }

    public static String getValueDataFromGPReferrerResponse(String referrerKey,String[] referrerContents) {
        for (String referrerContent : referrerContents) {
            // Matches by substring, not by exact key, so the first part that contains the key
            // anywhere wins.
            if (referrerContent.contains(referrerKey)){
                String[] contentParts = referrerContent.split(InstallReferrerInfo.GPIR_SECONDARY_SPLITTER);
                // Only the text between the first and second equals sign is returned, so x=1=2
                // yields 1. A part such as x= splits to one element and is skipped, and the search
                // goes on.
                if (contentParts.length >=2)
                    return contentParts[1];
            }
        }
        // An empty string, not null, signals no match, so callers test for emptiness.
        return "";
    }

    public String getUtmCampaign() {
        return utmCampaign;
    }

    public String getUtmMedium() {
        return utmMedium;
    }

    public String getUtmSource() {
        return utmSource;
    }

    public void setUtmCampaign(String utmCampaign) {
        this.utmCampaign = utmCampaign;
    }

    public void setUtmMedium(String utmMedium) {
        this.utmMedium = utmMedium;
    }

    public void setUtmSource(String utmSource) {
        this.utmSource = utmSource;
    }
}
