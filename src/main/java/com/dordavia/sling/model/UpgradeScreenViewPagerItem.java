package com.dordavia.sling.model;

/**
 * One page of the upgrade screen's carousel: two lines of text over an illustration.
 */
public class UpgradeScreenViewPagerItem {
    private String mainText;
    private String subText;
    private int imageResource;

    public UpgradeScreenViewPagerItem(String mainText, String subText, int imageResource) {
        this.mainText = mainText;
        this.subText = subText;
        this.imageResource = imageResource;
    }

    public String getMainText() {
        return mainText;
    }

    public String getSubText() {
        return subText;
    }

    public int getImageResource() {
        return imageResource;
    }
}
