package com.elrevia.params;

import com.google.gson.annotations.SerializedName;

/**
 * A result status: the wallet server sends {"code":…,"description":…}, the BLE plugin answers
 * {"status":n}.
 */
public class Status {

	/**
	 * Gson reads either name into code but writes it back as "code".
	 */
	@SerializedName(value = "code", alternate = {"status"})
	private int code;

	/**
	 * Stays null in the plugin's answer, which has no description.
	 */
	private String description;

	public Status(final int code, final String description) {
		this.code = code;
		this.description = description;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}
}
