/*
 * Serializable configuration holding a service id, a config id, an app secret and a product name,
 * each mapped to its own JSON key. The string fields default to empty, but the only constructor
 * overwrites them with whatever it is given, null included. Being Serializable, an instance can be
 * placed in an Android Bundle or Intent extra.
 */
package com.dordavia.sling.model.payment;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FortumoConfig implements Serializable {

    @SerializedName("serviceId")
    private String serviceId="";

    @SerializedName("fortumoConfigId")
    private int fortumoConfigId;

    @SerializedName("appSecret")
    private String appSecret="";

    @SerializedName("productName")
    private String productName="";

    public FortumoConfig(int fortumoConfigId, String serviceId, String appSecret, String productName) {
        this.fortumoConfigId=fortumoConfigId;
        this.serviceId=serviceId;
        this.appSecret=appSecret;
        this.productName=productName;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public int getFortumoConfigId() {
        return fortumoConfigId;
    }

    public String getProductName() {
        return productName;
    }

    public String getServiceId() {
        return serviceId;
    }
}
