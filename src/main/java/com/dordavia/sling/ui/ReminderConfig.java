/*
 * Holds a reminder's title, subtitle and summary together with three option flags built from
 * integer codes. The constructor first passes the person-type codes to applyOptions, which can
 * enable SMS, and then turns the option codes into flags.
 */
package com.dordavia.sling.ui;

import com.dordavia.sling.util.UiUtils;

public class ReminderConfig {

	private UiMarker host = null;
	private String title = null;
	private String subtitle = null;
	private String summary = null;
	/**
	 * After construction this always has three entries, and entry i is true when code i appeared
	 * in the options.
	 */
	private boolean[] flags;

	public String getSummary() {
		return summary;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}


	public ReminderConfig(UiMarker host, String title, String subtitle, String summary, int[] personTypes, int[] options) {
		this.host = host;
		this.title = title;
		this.subtitle = subtitle;
		this.summary = summary;
		applyOptions(personTypes);
		setFlags(options);
	}

	public void setFlags(int[] flags) {
		// Each call starts from all false, so flags from an earlier call are dropped. For example,
		// options {2, 0, 7} give {true, false, true}, and codes other than 0, 1 and 2 are ignored.
		this.flags = new boolean[]{false, false, false};
		if (flags != null && flags.length > 0) {
			for (int i = 0; i < flags.length; i++) {
				if (flags[i] == 0) {
					this.flags[0] = true;
				} else if (flags[i] == 1) {
					this.flags[1] = true;
				} else if (flags[i] == 2) {
					this.flags[2] = true;
				}
			}
		}else {
			this.flags[0] = false;
			this.flags[1] = false;
			this.flags[2] = false;
		}
	}

	public void applyOptions(int[] personTypes) {
		if (personTypes != null && personTypes.length > 0) {
			for (int i = 0; i < personTypes.length; i++) {
				// SMS is enabled only for code 2 and only when UiUtils.hasSim reports a SIM.
				// enableSms runs once for each matching entry.
				if (personTypes[i] == 2 && UiUtils.hasSim()) {
					UiUtils.enableSms();
				}
			}
		}
	}
}
