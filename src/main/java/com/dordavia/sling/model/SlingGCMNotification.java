/*
 * Holds a notification type and a key/value payload mapped by Gson, and toString turns the whole
 * object back into JSON through JsonUtils.
 */
package com.dordavia.sling.model;

import com.dordavia.sling.util.JsonUtils;
import com.google.gson.annotations.SerializedName;

/** GCM notification received from server */
public class SlingGCMNotification {

	/**
	 * Carries one string key and one string value with the notification, and the no-arg
	 * constructor lets deserialization build it.
	 */
	public static class Payload {

		@SerializedName("key")
		String key;

		@SerializedName("value")
		String value;

		public Payload() {
		}

		public Payload(String key, String value) {
			this.key = key;
			this.value = value;
		}

		/**
		 * @return the key
		 */
		public String getKey() {
			return key;
		}

		/**
		 * @return the value
		 */
		public String getValue() {
			return value;
		}
	}

	@SerializedName("notificationType")
	SlingGCMNotifications.SlingGCMNotificationType notificationType;

	@SerializedName("payload")
	Payload payload;

	public SlingGCMNotification() {

	}

	public SlingGCMNotification(SlingGCMNotifications.SlingGCMNotificationType notificationType, Payload payload) {
		this.notificationType = notificationType;
		this.payload = payload;
	}

	/**
	 * The topic is the enum constant's toString text, and this throws NullPointerException when
	 * notificationType is null, for example after the no-arg constructor.
	 */
	public String getNotificationTopic() {
		return notificationType.toString();
	}

	/**
	 * @return the notificationType
	 */
	public SlingGCMNotifications.SlingGCMNotificationType getNotificationType() {
		return notificationType;
	}

	/**
	 * @return the payload
	 */
	public Payload getPayload() {
		return payload;
	}

	@Override
	public String toString() {
		return JsonUtils.toJson(this);
	}
}
