/*
 * Holds one earned ad reward: the ad unit it came from, the amount and the reward type, all set in
 * the constructor; toString prints all three for logging.
 */
package com.dordavia.sling.ads;

public class AdReward {

    String adUnitId;
    int amount;
    String rewardType;

    public AdReward(String adUnitId, int amount, String rewardType) {
        this.adUnitId = adUnitId;
        this.amount = amount;
        this.rewardType = rewardType;
    }

    @Override
    public String toString() {
        return "AdReward{" +
                "adUnitId='" + adUnitId + '\'' +
                ", amount=" + amount +
                ", rewardType='" + rewardType + '\'' +
                '}';
    }
}
