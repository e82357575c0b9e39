/*
 * Saves and loads JSON objects as strings in one named SharedPreferences file, through a
 * StoredPreferences instance created on first use. Both public methods block on readPreferences
 * and stop with a logged error if it yields null. putAppInfo stores toString output, which
 * getAppInfo parses back.
 */
package com.lanvenor.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class StoredPreferencesUtils {

    private static final String LOGTAG = "DotAnalytics.PrefsUtils";

    /**
     * Cached; the Context and Future from the first getPreferences call are kept, and later calls
     * reuse them.
     */
    private static StoredPreferences preferences = null;

    public static StoredPreferences getPreferences(Context context) {
        final String PREFERENCES_NAME = "com.lanvenor.analytics.DotAnalytics_storedPreferences";
        final Future<SharedPreferences> storedPreferences = sPrefsLoader.loadPreferences(context, PREFERENCES_NAME, null);
        if (preferences == null) {
            preferences = new StoredPreferences(context, storedPreferences);
        }
        return preferences;
    }

    /**
     * Returns null if the preferences are unavailable, the key is absent, or the text is not a
     * JSON object; e.g. a stored "[1]" makes the JSONObject constructor throw, which is logged and
     * gives null.
     */
    public static JSONObject getAppInfo(Context context, String key) {
        SharedPreferences prefs = getPreferences(context).readPreferences();
        if (prefs == null) {
            InternalLog.logError(context, LOGTAG, key + " stored preferences is null!");
            return null;
        }
        String value = prefs.getString(key, null);
        if (value == null) {
            return null;
        }

        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(value);

        } catch (final JSONException e) {
            InternalLog.logError(context, LOGTAG, "Get " + key + " error", e);
        }

        return jsonObject;
    }


    public static void putAppInfo(Context context, String key, JSONObject jsonObject) {
        SharedPreferences prefs = getPreferences(context).readPreferences();
        if (prefs == null) {
            InternalLog.logError(context, LOGTAG, key + " stored preferences is null!");
            return;
        }

        getPreferences(context).writePreferences(prefs, key, jsonObject.toString());

    }

    private static final SharedPreferencesLoader sPrefsLoader = new SharedPreferencesLoader();
}
