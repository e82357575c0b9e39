package com.lanvenor.analytics;

import android.content.Context;
import android.util.Log;

/**
 * The library's own log output. It always logs; callers decide whether a message is worth it.
 */
public class InternalLog {

    private InternalLog() {
    }

    public static void logDebug(Context context, String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logError(Context context, String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logError(Context context, String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
