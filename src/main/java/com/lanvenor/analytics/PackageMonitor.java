package com.lanvenor.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Records the packages added to and removed from the device, while the policy's WatchPackage is on.
 */
public class PackageMonitor extends BroadcastReceiver {

    public static final IntentFilter sPackageFilt = new IntentFilter();

    static {
        sPackageFilt.addAction(Intent.ACTION_PACKAGE_ADDED);
        sPackageFilt.addAction(Intent.ACTION_PACKAGE_REMOVED);
        sPackageFilt.addDataScheme("package");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String name = Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) ? "PACKAGE_ADDED" : "PACKAGE_REMOVED";
        EventTracker.createTracker(context).trackEvent(name, intent.getData().getSchemeSpecificPart(), 2);
    }
}
