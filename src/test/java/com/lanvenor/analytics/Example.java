package com.lanvenor.analytics;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lanvenor.analytics.utils.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The library's start: an app that embeds it, on a device that Robolectric plays, against
 * stubs/Collector.java (see the README). Left out of the normal test run.
 *
 *   mvn -B test -Dtest=Example -Dimei=... -Dimsi=... -Dandroidid=... [-Dpackage=...]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // The host's part: the package's signing certificate, a Wi-Fi network, the telephony ids,
        // ANDROID_ID, and the policy that the device already holds.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("30820122300d06092a864886f70d01010105000382010f00")};
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        if (System.getProperty("imei") != null) {
            shadowOf(telephony).setDeviceId(System.getProperty("imei"));
        }
        if (System.getProperty("imsi") != null) {
            shadowOf(telephony).setSubscriberId(System.getProperty("imsi"));
        }
        if (System.getProperty("androidid") != null) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty("androidid"));
        }
        Files.copy(Paths.get("stubs/policy.xml"), new File(app.getFilesDir(), "policy.xml").toPath(),
                StandardCopyOption.REPLACE_EXISTING);

        // The app's part: start the tracker, then flush every priority.
        EventTracker tracker = EventTracker.createTracker(app);
        Host.idle();
        flushAll(tracker);

        // The host again: the alarms that the poster set go off, and a package is installed.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            alarms.fireAlarm(alarm);
            Host.idle();
        }
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.parse("package:" + System.getProperty("package", "com.example.other"))));
        Host.idle();

        // The app again.
        flushAll(tracker);

        System.out.println("userInfo: " + StoredPreferencesUtils.getAppInfo(app, "userInfo"));
        System.out.println("idInfo: " + StoredPreferencesUtils.getAppInfo(app, "idInfo"));
        System.out.println("analytics-logs: " + FileUtils.getFiles(app.getFilesDir() + "/analytics-logs"));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            System.out.println("alarm: request code " + shadowOf(alarm.operation).getSavedIntent().getIntExtra("requestCode", -1)
                    + " at " + new Date(alarm.triggerAtTime));
        }
    }

    private static void flushAll(EventTracker tracker) throws InterruptedException {
        for (int priority = 0; priority <= 2; priority++) {
            tracker.flushVariableData(priority, 0);
        }
        Host.idle();
    }
}
