/*
 * Stand-in for the game framework's channel parameters (read from its configuration).
 */
package com.bzsuper.sdk;

import java.util.Map;

public class SDKParams {

	private final Map<String, String> values;

	public SDKParams(Map<String, String> values) {
		this.values = values;
	}

	public String getString(String key) {
		return values.get(key);
	}
}
