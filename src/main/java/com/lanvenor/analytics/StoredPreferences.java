/*
 * Wraps a Future that yields SharedPreferences, so callers block for the loaded store only when
 * they first need it. Callers first get the instance from readPreferences and then pass it back
 * into a writePreferences overload. Each overload stores one typed value under a key and commits
 * it through one shared helper. Load failures are logged with the held Context and come back as
 * null.
 */
package com.lanvenor.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class StoredPreferences {
    private Context mContext;
    /**
     * Every readPreferences call uses this one Future; once it has completed, get returns without
     * waiting.
     */
    private final Future<SharedPreferences> mLoadStoredPreferences;

    private static final String LOGTAG = "DotAnalytics.Identity";

    public StoredPreferences(Context context, Future<SharedPreferences> storedPreferences) {
        mContext = context;
        mLoadStoredPreferences = storedPreferences;
    }

    /**
     * Blocks until the Future completes; returns null if loading threw or the wait was
     * interrupted, so callers must check for null.
     */
    public SharedPreferences readPreferences() {
        SharedPreferences prefs = null;
        try {
            prefs = mLoadStoredPreferences.get();
        } catch (final ExecutionException e) {
            InternalLog.logError(mContext, LOGTAG, "Cannot read distinct ids from sharedPreferences.", e);
        } catch (final InterruptedException e) {
            InternalLog.logError(mContext, LOGTAG, "Cannot read distinct ids from sharedPreferences.", e);
        }
        return prefs;
    }

    public void writePreferences(SharedPreferences prefs, String name,String value) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(name, value);
        writeEdits(prefsEditor);
    }
    /**
     * A null Long throws NullPointerException when unboxed for putLong.
     */
    public void writePreferences(SharedPreferences prefs, String name,Long value) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putLong(name, value);
        writeEdits(prefsEditor);
    }
    public void writePreferences(SharedPreferences prefs, String name,boolean value) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(name, value);
        writeEdits(prefsEditor);
    }
    /**
     * commit writes the edits synchronously before returning.
     */
    private void writeEdits(SharedPreferences.Editor editor) {
        editor.commit();
    }
}
