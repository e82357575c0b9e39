package com.lanvenor.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads SharedPreferences off the caller's thread, so the disk read does not block it.
 */
class SharedPreferencesLoader {

    interface OnPrefsLoadedListener {
        void onPrefsLoaded(SharedPreferences prefs);
    }

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public Future<SharedPreferences> loadPreferences(final Context context, final String name, final OnPrefsLoadedListener listener) {
        return mExecutor.submit(new Callable<SharedPreferences>() {
            @Override
            public SharedPreferences call() {
                final SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
                if (listener != null) {
                    listener.onPrefsLoaded(prefs);
                }
                return prefs;
            }
        });
    }
}
