package com.lanvenor.analytics.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-tolerant reads and writes of the JSON records kept in the stored preferences.
 */
public class JSONUtils {

	private JSONUtils() {
	}

	public static Long getLongFromJson(JSONObject json, String key, Long def) {
		return (json == null) ? def : json.optLong(key, def);
	}

	public static int getIntFromJson(JSONObject json, String key, int def) {
		return (json == null) ? def : json.optInt(key, def);
	}

	public static boolean getBoolFromJson(JSONObject json, String key, boolean def) {
		return (json == null) ? def : json.optBoolean(key, def);
	}

	/**
	 * Null when the object is null or lacks the key.
	 */
	public static String getStrFromJson(JSONObject json, String key) {
		return (json == null) ? null : json.optString(key, null);
	}

	public static String json2Str(JSONObject json) {
		return (json == null) ? null : json.toString();
	}

	/**
	 * Returns the object with the value set under key; a new object when given null.
	 */
	public static JSONObject putValToJson(JSONObject json, String key, Object value) {
		JSONObject ret = (json == null) ? new JSONObject() : json;
		try {
			ret.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Takes key, value, key, value, ... and puts only the values that are neither null nor empty.
	 */
	public static void fillJSONIfValuesNotEmpty(JSONObject json, String... keyValues) {
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			String value = keyValues[i + 1];
			if (value != null && value.length() > 0) {
				putValToJson(json, keyValues[i], value);
			}
		}
	}
}
