/*
 * Gson model for one country's partner API mapping: the endpoint URL, the partner id and an MFA
 * flag, as listed in GetPartnerAPIsResponse.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class CountryAPI {

	@SerializedName("partnerAPIURL")
	private String partnerAPIURL;

	/**
	 * Kept as the int flag sent in the JSON. A missing key leaves it at 0.
	 */
	@SerializedName("isMFAEnabled")
	private int isMFAEnabled;

	@SerializedName("partnerId")
	private int partnerId;

	public CountryAPI() {
	}

	public int getIsMFAEnabled(){
		return isMFAEnabled;
	}

	public String getPartnerAPIURL(){
		return partnerAPIURL;
	}

	public int getPartnerId(){
		return partnerId;
	}

	public void setIsMFAEnabled(int isMFAEnabled){
		this.isMFAEnabled=isMFAEnabled;
	}

	public void setPartnerAPIURL(String partnerAPIURL){
		this.partnerAPIURL=partnerAPIURL;
	}

	public void setPartnerId(int partnerId){
		this.partnerId=partnerId;
	}

}
