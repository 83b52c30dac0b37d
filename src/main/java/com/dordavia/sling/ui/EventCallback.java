/*
 * Callback that receives an integer event id along with an untyped payload.
 */
package com.dordavia.sling.ui;

public interface EventCallback {
	void onEvent(int id, Object data);
}
