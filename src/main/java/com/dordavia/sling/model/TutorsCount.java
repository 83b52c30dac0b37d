/*
 * Serializable holder for a count read from the JSON key "count", where getCount unboxes the
 * Integer and throws NullPointerException if it is null.
 */
package com.dordavia.sling.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TutorsCount implements Serializable {

	@SerializedName("count")
	private Integer count;

	/**
	 * @return count
	 */
	public int getCount() {
		return count;
	}

}
