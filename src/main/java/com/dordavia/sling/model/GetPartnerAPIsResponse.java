/*
 * Gson response holding the per-country partner API list and a self-SMS flag.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GetPartnerAPIsResponse {

	@SerializedName("countryAPIMappingList")
	private ArrayList<CountryAPI> countryAPIMappingList;

	@SerializedName("isSelfSMS")
	private int isSelfSMS;

	public GetPartnerAPIsResponse() {

	}

	public ArrayList<CountryAPI> getCountryAPIMappingList(){
		return countryAPIMappingList;
	}

	/**
	 * True only when the flag equals 1. A value of 0, a missing key or any other number gives
	 * false.
	 */
	public boolean getIsSelfSMS(){
		return isSelfSMS == 1;
	}
}
