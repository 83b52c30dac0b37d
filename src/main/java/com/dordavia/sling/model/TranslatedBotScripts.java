package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

/**
 * It contains the translated script of the bot
 */
public class TranslatedBotScripts {

	/**
	 * Keys are capitalised here, unlike the camelCase keys in the other models.
	 */
	@SerializedName("Bubbles")
	private BubbleTranslation[] bubbles;

	@SerializedName("BotId")
	private long botId;

	/**
	 * @return the bubbles
	 */
	public BubbleTranslation[] getBubbles() {
		return bubbles;
	}
}
