package com.dordavia.sling.model;

import com.dordavia.sling.model.translate.Language;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Server Translation configuration details
 */
public class TranslationConfigurationResponse {

	@SerializedName("customTranslationCode")
	private String customTranslationCode;

	@SerializedName("languages")
	private ArrayList<Language> languages;

	@SerializedName("primaryTranslationCode")
	private String primaryTranslationCode;

	/**
	 * @return the customTranslationCode
	 */
	public String getCustomTranslationCode() {
		return customTranslationCode;
	}

	/**
	 * @return the languages
	 */
	public ArrayList<Language> getLanguages() {
		return languages;
	}

	/**
	 * @return the primaryTranslationCode
	 */
	public String getPrimaryTranslationCode() {
		return primaryTranslationCode;
	}

	/**
	 * @return true if given language code is found in the list of supported languages
	 */
	public boolean isLanguageCodePresent(String languageCode) {

		// Throws NullPointerException if languages was never set, since there is no setter and the
		// JSON may omit it.
		for (Language language : getLanguages()) {

			// Exact, case-sensitive match; a null languageCode never matches, but an entry whose
			// code is null throws.
			if (language.getLanguage().equals(languageCode)) return true;
		}

		// An empty list returns false.
		return false;
	}

	/**
	 * @param customTranslationCode the customTranslationCode to set
	 */
	public void setCustomTranslationCode(String customTranslationCode) {
		this.customTranslationCode = customTranslationCode;
	}

	/**
	 * @param primaryTranslationCode the primaryTranslationCode to set
	 */
	public void setPrimaryTranslationCode(String primaryTranslationCode) {
		this.primaryTranslationCode = primaryTranslationCode;
	}
}
