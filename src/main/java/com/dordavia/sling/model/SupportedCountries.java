/*
 * Gson wrapper that holds the list of supported countries under the JSON key
 * "supportedCountryList".
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SupportedCountries {

	@SerializedName("supportedCountryList")
	private ArrayList<SupportedCountry> supportedCountryList;

	/**
	 * The list reference is stored as passed, not copied, so the caller's later changes show
	 * through this object, and null is kept as is.
	 */
	public SupportedCountries(ArrayList<SupportedCountry> supportedCountryList) {
		this.supportedCountryList = supportedCountryList;
	}

	/**
	 * @return the supportedCountryList
	 */
	public ArrayList<SupportedCountry> getSupportedCountryList() {
		return supportedCountryList;
	}

	/**
	 * @param supportedCountryList the supportedCountryList to set
	 */
	public void setSupportedCountryList(ArrayList<SupportedCountry> supportedCountryList) {
		this.supportedCountryList = supportedCountryList;
	}
}
