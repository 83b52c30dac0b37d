/*
 * Gson-mapped country settings that store the two provider flags as ints and expose them as
 * booleans.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

public class SlingCountryConfiguration {

	@SerializedName("facebookEnabled")
	private int facebookEnabled = 0;
	/**
	 * The constructor never sets this field, so it stays 0 (disabled) unless deserialization fills
	 * it.
	 */
	@SerializedName("googleEnabled")
	private int googleEnabled = 0;

	@SerializedName("fontType")
	private String fontType;

	public SlingCountryConfiguration(int facebookEnabled, String fontType) {
		this.facebookEnabled = facebookEnabled;
		this.fontType = fontType;
	}

	/**
	 * @return the fontType
	 */
	public String getFontType() {
		return fontType;
	}

	/**
	 * @return the facebookEnabled
	 */
	public boolean isFacebookEnabled() {
		// Only the exact value 1 counts as enabled, so 0, 2 and -1 all give false.
		return facebookEnabled == 1;
	}

	/**
	 * @return the googleEnabled
	 */
	public boolean isGoogleEnabled() {
		return googleEnabled == 1;
	}
}
