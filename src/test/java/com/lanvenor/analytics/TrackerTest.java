package com.lanvenor.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Tests of identification at start and of the tab-separated columns that events write. Column 16
 * is the event name, 13 the per-name count, 15 the duration or NULL, 17 the event type, 22 the
 * value and 23 the properties.
 */
public class TrackerTest extends Host {
    private static final String PN = "com.lanvenor.analytics";
    private static final String APP_ID = PN + "_a1b2c3";
    private static final String ZEROS = "000000000000000";

    @Test
    public void startIdentifiesANewDevice() throws Exception {
        policy("");
        network(ConnectivityManager.TYPE_MOBILE);
        // A null context gives no tracker. A second create returns the same instance.
        assertNull(EventTracker.createTracker(null));
        EventTracker tracker = start();
        assertSame(tracker, EventTracker.createTracker(app));

        JSONObject userInfo = new JSONObject(app.getSharedPreferences(
                "com.lanvenor.analytics.DotAnalytics_storedPreferences", 0).getString("userInfo", null));
        assertEquals(APP_ID, userInfo.getString("appId"));
        assertEquals("0102", userInfo.getString("signature"));
        // The stored record keeps purpose 1, while the pending new-user copy in userInfoNewly has
        // purpose 0, which is what the first upload sends.
        assertEquals(1, userInfo.getInt("purpose"));
        assertEquals(0, stored("userInfoNewly").getInt("purpose"));
        assertTrue(stored("flag").getBoolean("userInfoNewlyChanged"));
        assertEquals("TRUE", stored("idInfo").getString(PN + "_appIdOk"));
        // Mobile data only: the user record waits for Wi-Fi, the P0 event is rolled at once.
        assertTrue(requests.isEmpty());
        assertTrue(logs(0).contains("\tUSER_INCREASE\t2\t" + PN + "\t"));
    }

    @Test
    public void flushStraightAfterCreateKeepsThePosterAlive() throws Exception {
        policy("");
        // Holding PolicyParser's lock keeps the tracker's LOAD_POLICY waiting until both calls return.
        synchronized (PolicyParser.class) {
            EventTracker.createTracker(app).flushVariableData(1, 0);
        }
        idle();
        assertFalse(EventPoster.getInstance(app, null).isDead());
    }

    @Test
    public void newDeviceWithoutIdsFallsBackToTheAppId() throws Exception {
        policy("");
        start();
        JSONObject userInfo = stored("userInfo");
        // No IMEI, IMSI or eMMC id: the zero placeholders give way to the app id, and stay unaccepted.
        assertEquals(APP_ID, userInfo.getString("deviceId"));
        assertEquals(APP_ID, userInfo.getJSONObject("deftIdList").getString("000000000000000"));
        assertFalse(stored("idInfo").has(PN + "_deviceIdOk"));
        assertFalse(stored("idInfo").has(PN + "_000000000000000_defaultIdOk"));
    }

    @Test
    public void knownDeviceKeepsItsRecordAndAddsANewSubscriber() throws Exception {
        policy("");
        JSONObject known = new JSONObject().put("appId", APP_ID).put("deviceId", APP_ID).put("signature", "old")
                .put("subscriberList", new JSONArray().put("460000000000001"))
                .put("deftIdList", new JSONObject().put("460000000000001", "first"));
        StoredPreferencesUtils.putAppInfo(app, "userInfo", known);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSubscriberId("460000000000002");
        shadowOf(telephony).setDeviceId("867530912345678");
        start();

        JSONObject userInfo = stored("userInfo");
        assertEquals("old", userInfo.getString("signature"));
        assertEquals(1, userInfo.getInt("purpose"));
        // The new subscriber is appended after the known one, which keeps its own default id.
        assertEquals("[\"460000000000001\",\"460000000000002\"]", userInfo.getJSONArray("subscriberList").toString());
        assertEquals("first", userInfo.getJSONObject("deftIdList").getString("460000000000001"));
        // No eMMC id: the new subscriber's default id is the app id, and it stays unaccepted.
        assertEquals(APP_ID, userInfo.getJSONObject("deftIdList").getString("460000000000002"));
        assertFalse(stored("idInfo").has(PN + "_460000000000002_defaultIdOk"));
        // The device id ends with "_" followed by the IMEI.
        assertTrue(userInfo.getString("deviceId").endsWith("_867530912345678"));
        assertEquals("TRUE", stored("idInfo").getString(PN + "_deviceIdOk"));
        assertEquals("460000000000002", stored("idInfo").getString(PN + "_userRole"));
        // A known device is marked changed rather than new, so no userInfoNewly copy is made and
        // no USER_INCREASE line is logged.
        assertTrue(stored("flag").getBoolean("userInfoChanged"));
        assertNull(stored("userInfoNewly"));
        assertEquals("", logs(0));
    }

    @Test
    public void anEventThatCorrectsTheLastIdFlushesTheUserRecord() throws Exception {
        policy("<FlushFixedSince>0</FlushFixedSince><FlushFixedUntil>1</FlushFixedUntil>");
        // A known device whose device and default ids were accepted before; ANDROID_ID can't be read yet.
        StoredPreferencesUtils.putAppInfo(app, "userInfo", new JSONObject()
                .put("subscriberList", new JSONArray().put(ZEROS)).put("deftIdList", new JSONObject().put(ZEROS, "d")));
        StoredPreferencesUtils.putAppInfo(app, "idInfo", new JSONObject().put(PN + "_deviceIdOk", "TRUE")
                .put(PN + "_" + ZEROS + "_defaultIdOk", "TRUE"));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        EventTracker tracker = start();
        assertTrue(requests.isEmpty());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // The first event after ANDROID_ID becomes readable both carries the corrected app id and
        // pushes out a user record with it.
        tracker.trackEvent("OPEN", 0);
        idle();
        assertEquals(APP_ID, new JSONObject(requests("/putDataHttp").get(0)[2]).getString("appId"));
        assertEquals(APP_ID, line(logs(0), "OPEN")[3]);
    }

    @Test
    public void recordWithoutDeftIdListEndsTheIdentification() throws Exception {
        policy("");
        StoredPreferencesUtils.putAppInfo(app, "userInfo", new JSONObject().put("subscriberList", new JSONArray()));
        start();
        // A record with no deftIdList is left as stored, and neither idInfo nor flag is created.
        assertEquals("{\"subscriberList\":[]}", stored("userInfo").toString());
        assertNull(stored("idInfo"));
        assertNull(stored("flag"));
    }

    @Test
    public void trackEventWritesTheHeaderAndBodyColumns() throws Exception {
        policy("");
        EventTracker tracker = start();
        tracker.trackEvent("OPEN", "v1", 0);
        idle();
        String[] columns = line(logs(0), "OPEN");
        assertTrue(columns[0].startsWith(">") && columns[0].endsWith(" - UTF-8"));
        assertEquals("1.0.2", columns[1]);
        assertEquals(APP_ID, columns[3]);
        assertEquals("0", columns[12]);
        assertEquals("1", columns[13]);
        assertEquals("NULL", columns[15]);
        assertEquals("2", columns[17]);
        assertEquals(PN, columns[18]);
        assertEquals("v1", columns[22]);
        assertEquals("NULL", columns[23]);
    }

    @Test
    public void eventCountersAndTimings() throws Exception {
        policy("");
        EventTracker tracker = start();
        // The timing set by timeEvent is used by the first PLAY only, so the second line has NULL
        // for the duration.
        tracker.timeEvent("PLAY");
        tracker.trackEvent("PLAY", 0);
        tracker.trackEvent("PLAY", 0);
        idle();
        List<String[]> plays = lines(logs(0), "PLAY");
        assertEquals("1", plays.get(0)[13]);
        assertEquals("2", plays.get(1)[13]);
        assertTrue(plays.get(0)[15].matches("\\d+"));
        assertEquals("NULL", plays.get(1)[15]);
    }

    @Test
    public void eventBodiesFillAbsentColumnsWithNull() throws Exception {
        policy("");
        EventTracker tracker = start();
        tracker.trackEvent("NOVALUE", (String) null, 0);
        tracker.trackEvent("JSON", new JSONObject().put("k", 1), 0);
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("m", "x");
        tracker.trackEvent("MAP", properties, 0);
        // A map with a null key drops the whole event, so no line is written.
        properties.put(null, "y");
        tracker.trackEvent("NULLKEY", properties, 0);
        tracker.trackEvent("NOMAP", (Map<String, Object>) null, 0);
        idle();
        String log = logs(0);
        assertEquals("NULL NULL", line(log, "NOVALUE")[22] + " " + line(log, "NOVALUE")[23]);
        assertEquals("NULL {\"k\":1}", line(log, "JSON")[22] + " " + line(log, "JSON")[23]);
        assertEquals("{\"m\":\"x\"}", line(log, "MAP")[23]);
        assertEquals("NULL", line(log, "NOMAP")[23]);
        assertTrue(lines(log, "NULLKEY").isEmpty());
    }

    @Test
    public void trackErrorFollowsThePolicy() throws Exception {
        policy("");
        EventTracker tracker = start();
        tracker.trackError("FAILED", "info", new IllegalStateException("boom"), 0);
        // Turning TRACK_EXTER_ERROR off stops later errors from being logged.
        PolicyParser.getInstance(app).TRACK_EXTER_ERROR = false;
        tracker.trackError("SILENT", "info", new IllegalStateException("quiet"), 0);
        idle();
        String[] columns = line(logs(0), "FAILED");
        assertEquals("3", columns[17]);
        assertEquals("Android", columns[22]);
        assertEquals("robolectric", columns[25]);
        assertEquals("info", columns[27]);
        assertTrue(new JSONObject(columns[28]).getString("StackTrace").contains("IllegalStateException: boom"));
        assertTrue(lines(logs(0), "SILENT").isEmpty());
    }

    @Test
    public void uncaughtExceptionIsRecordedAndHandedOn() throws Exception {
        final List<Throwable> handedOn = new ArrayList<Throwable>();
        // The handler is installed before start so that the tracker's handler can hand the crash
        // on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        // RolloverLimitP2 1 rolls each P2 line into a gzip at once, where logs(2) reads it.
        policy("<RolloverLimitP2>1</RolloverLimitP2>");
        start();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        RuntimeException crash = new RuntimeException("crash");
        handler.uncaughtException(Thread.currentThread(), crash);
        idle();
        assertTrue(line(logs(2), "UNCAUGHT_EXCEPTION")[27].contains("crash"));
        assertEquals(1, handedOn.size());
        assertSame(crash, handedOn.get(0));
    }

    @Test
    public void logStaysUnderItsLimitThenRollsIntoOneGzip() throws Exception {
        // After one event p1.log is still under 300 bytes. logs(1) reads only the gzips, so it is
        // empty. The second event crosses the limit and rolls both lines into one gzip.
        policy("<RolloverLimitP1>300</RolloverLimitP1>");
        EventTracker tracker = start();
        tracker.trackEvent("A", 1);
        idle();
        assertTrue(new File(logDir(), "p1.log").length() > 0);
        assertEquals("", logs(1));
        tracker.trackEvent("B", 1);
        idle();
        assertFalse(new File(logDir(), "p1.log").exists());
        assertEquals(1, logDir().list((dir, name) -> name.endsWith(".p1.gz")).length);
        assertEquals(2, logs(1).split("\n").length);
        assertEquals("A", lines(logs(1), "A").get(0)[16]);
    }

    @Test
    public void watchedPackagesAreRecorded() throws Exception {
        policy("<WatchPackage>true</WatchPackage><RolloverLimitP2>1</RolloverLimitP2>");
        start();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.gone")));
        idle();
        // Column 22 holds the package name taken from the broadcast's package: URI.
        assertEquals("com.example.other", line(logs(2), "PACKAGE_ADDED")[22]);
        assertEquals("com.example.gone", line(logs(2), "PACKAGE_REMOVED")[22]);
    }

    /** The columns of every line whose event name column is name. */
    private static List<String[]> lines(String log, String name) {
        List<String[]> found = new ArrayList<String[]>();
        for (String line : log.split("\n")) {
            // The -1 limit keeps trailing empty columns, so the indexes stay aligned. Lines with
            // 16 columns or fewer are skipped.
            String[] columns = line.split("\t", -1);
            if (columns.length > 16 && columns[16].equals(name)) {
                found.add(columns);
            }
        }
        return found;
    }

    private static String[] line(String log, String name) {
        // Exactly one matching line is required.
        List<String[]> found = lines(log, name);
        assertEquals(1, found.size());
        return found.get(0);
    }
}
