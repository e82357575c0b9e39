package com.lanvenor.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the poster's alarms (ACTION_FLUSH_TRIGGER) and does the work of their request code.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        EventTracker tracker = EventTracker.createTracker(context);
        int requestCode = intent.getIntExtra("requestCode", -1);
        if (requestCode >= 0 && requestCode <= 2) {
            tracker.flushVariableData(requestCode, 0);
        } else if (requestCode == 3) {
            tracker.flushFixedData(0);
        } else if (requestCode == 4) {
            tracker.updatePolicy(0);
        } else if (requestCode == 5) {
            tracker.aliveReport();
        }
    }
}
