package com.lanvenor.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.net.ConnectivityManager;

import com.lanvenor.analytics.net.HttpService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Tests of the upload side: when the user record and the gzip logs are posted, what each reply
 * code does to the stored flags, the log files and the stored alarm times, and how the alarms are
 * set.
 */
public class PosterTest extends Host {
    private static final String PN = "com.lanvenor.analytics";

    @Test
    public void userRecordIsUploadedNewlyFirstThenOnlyWhenChanged() throws Exception {
        policy("");
        EventTracker tracker = start();
        // Start-up posts the new user's record once, with purpose 0, and clears
        // userInfoNewlyChanged only after that upload.
        List<String[]> posted = requests("/putDataHttp");
        assertEquals(1, posted.size());
        assertEquals(0, new JSONObject(posted.get(0)[2]).getInt("purpose"));
        assertFalse(stored("flag").getBoolean("userInfoNewlyChanged"));

        // With neither flag set, a further fixed-data flush posts nothing.
        tracker.flushFixedData(0);
        idle();
        assertEquals(1, requests("/putDataHttp").size());

        // Setting userInfoChanged by hand makes the next flush post the record again, this time
        // with purpose 1.
        StoredPreferencesUtils.putAppInfo(app, "flag", stored("flag").put("userInfoChanged", true));
        tracker.flushFixedData(0);
        idle();
        assertEquals(1, new JSONObject(requests("/putDataHttp").get(1)[2]).getInt("purpose"));
        assertFalse(stored("flag").getBoolean("userInfoChanged"));
    }

    @Test
    public void eventLogIsUploadedWithTheAppIdAndDeletedAfter200() throws Exception {
        policy("");
        EventTracker tracker = start();
        // The single P0 gzip right after start holds the USER_INCREASE event logged at start-up.
        // Index 0 of the requests is the user record, so the log upload is index 1.
        File[] gz = gzipLogs(0);
        assertEquals(1, gz.length);
        tracker.flushVariableData(0, 0);
        idle();
        String[] upload = requests("/putDataHttp").get(1);
        assertEquals(PN + "_a1b2c3", upload[1]);
        assertTrue(upload[2].contains("\tUSER_INCREASE\t"));
        assertFalse(gz[0].exists());
    }

    @Test
    public void smallLogsAreSkippedAndFilesStayUntilA200() throws Exception {
        policy("");
        EventTracker tracker = start();
        // An empty GZIP stream from GZIPOutputStream is 20 bytes. A log that small is not
        // uploaded, so only the start-up request is counted.
        File small = new File(logDir(), "0.p0.gz");
        new GZIPOutputStream(new FileOutputStream(small)).close();
        assertEquals(20, small.length());
        tracker.flushVariableData(0, 0);
        idle();
        assertEquals(1, requests.size());

        small.delete();
        // A 500 reply still counts as a request, but the log file is kept until an upload gets
        // 200.
        answer = 500;
        tracker.flushVariableData(0, 0);
        idle();
        assertEquals(2, requests.size());
        assertEquals(1, gzipLogs(0).length);
        answer = 200;
        tracker.flushVariableData(0, 0);
        idle();
        assertEquals(0, gzipLogs(0).length);
    }

    @Test
    public void onlyPriorityZeroSkipsTheWifiWait() throws Exception {
        policy("");
        // On mobile data only the P0 log is sent and deleted. The P1 log and the user record stay
        // behind, and alarm 1 is set for a later attempt.
        network(ConnectivityManager.TYPE_MOBILE);
        EventTracker tracker = start();
        tracker.trackEvent("LATER", 1);
        tracker.flushVariableData(0, 0);
        tracker.flushVariableData(1, 0);
        idle();
        assertEquals(1, requests("/putDataHttp").size());
        assertEquals(0, gzipLogs(0).length);
        assertEquals(1, gzipLogs(1).length);
        assertTrue(alarmTime(1) > 0);
        assertTrue(stored("flag").getBoolean("userInfoNewlyChanged"));
    }

    @Test
    public void wifiOnlyGivesUpOnMobileAfterWaitWifiTimesLimitAndSendsOnWifi() throws Exception {
        // With TransmitPolicy 0 nothing goes out on mobile data, and the same flush succeeds once
        // Wi-Fi is up.
        policy("<TransmitPolicy>0</TransmitPolicy><WaitWifiTimesLimit>1</WaitWifiTimesLimit>"
                + "<WaitOnlineTimesLimit>3</WaitOnlineTimesLimit>");
        network(ConnectivityManager.TYPE_MOBILE);
        EventTracker tracker = start();
        tracker.flushFixedData(0);
        idle();
        assertTrue(requests.isEmpty());
        network(ConnectivityManager.TYPE_WIFI);
        tracker.flushFixedData(0);
        idle();
        assertEquals(1, requests("/putDataHttp").size());
    }

    @Test
    public void trackingOffWritesAndSendsNothing() throws Exception {
        // With tracking off, no event is written, no request is made and the new-user flag is
        // never cleared.
        policy("<EnableTracking>false</EnableTracking>");
        EventTracker tracker = start();
        tracker.trackEvent("OPEN", 0);
        tracker.flushFixedData(0);
        tracker.updatePolicy(0);
        idle();
        assertTrue(requests.isEmpty());
        assertTrue(stored("flag").getBoolean("userInfoNewlyChanged"));
        assertFalse(logDir().exists() && logDir().list().length > 0);
    }

    @Test
    public void offlineKeepsTheTriggerUpToWaitOnlineTimesLimit() throws Exception {
        // FlushFixedSince and FlushFixedUntil differ by 1 ms, so a rescheduled alarm 3 lands about
        // 500000000 ms (about 5.8 days) from now. The check allows one minute of slack.
        policy("<WaitOnlineTimesLimit>2</WaitOnlineTimesLimit><FlushFixedSince>500000000</FlushFixedSince>"
                + "<FlushFixedUntil>500000001</FlushFixedUntil>");
        network(-1);
        EventTracker tracker = start();
        long sentinel = System.currentTimeMillis() + 900000000L;
        putAlarmTime(3, sentinel);
        tracker.flushFixedData(0);
        // The first offline attempt is within WaitOnlineTimesLimit, so the stored trigger time is
        // left at the sentinel. The second attempt moves it into the window.
        idle();
        assertEquals(sentinel, alarmTime(3));
        tracker.flushFixedData(0);
        idle();
        assertTrue(Math.abs(alarmTime(3) - System.currentTimeMillis() - 500000000L) < 60000);
        assertTrue(requests.isEmpty());
    }

    @Test
    public void failedUploadKeepsTheTriggerUpToFailRetryTimesLimit() throws Exception {
        policy("<FailRetryTimesLimit>1</FailRetryTimesLimit><FlushFixedSince>500000000</FlushFixedSince>"
                + "<FlushFixedUntil>500000001</FlushFixedUntil>");
        answer = 503;
        // The start-up upload gets 503, so its request is counted but the new-user flag stays set.
        EventTracker tracker = start();
        assertEquals(1, requests.size());
        assertTrue(stored("flag").getBoolean("userInfoNewlyChanged"));
        long sentinel = System.currentTimeMillis() + 900000000L;
        putAlarmTime(3, sentinel);
        tracker.flushFixedData(0);
        idle();
        // With FailRetryTimesLimit 1, this failed flush already moves alarm 3 into the window.
        assertNotEquals(sentinel, alarmTime(3));
        assertTrue(Math.abs(alarmTime(3) - System.currentTimeMillis() - 500000000L) < 60000);

        answer = 200;
        // A 200 clears the flag, zeroes the stored time and cancels alarm 3.
        tracker.flushFixedData(0);
        idle();
        assertFalse(stored("flag").getBoolean("userInfoNewlyChanged"));
        assertEquals(0, alarmTime(3));
        assertNull(alarm(3));
    }

    @Test
    public void policyIsLoadedSavedAndAppliedAtOnce() throws Exception {
        policy("<EffectImmediately>true</EffectImmediately>");
        EventTracker tracker = start();
        // The first broadcast is an earlier one, so the policy's IntentAction2 is expected as the
        // second.
        servedPolicy = "<Policy><BroadcastIntent>true</BroadcastIntent><IntentAction2>com.example.POLICY</IntentAction2>"
                + "<RolloverLimitP1>77</RolloverLimitP1></Policy>";
        tracker.updatePolicy(0);
        idle();
        // The policy is saved byte for byte and, with EffectImmediately, applied at once.
        assertEquals(servedPolicy, new String(Files.readAllBytes(new File(app.getFilesDir(), "policy.xml").toPath()),
                StandardCharsets.UTF_8));
        assertEquals(77L, (long) PolicyParser.getInstance(app).RolloverLimitP1);
        assertEquals("com.example.POLICY", shadowOf(app).getBroadcastIntents().get(1).getAction());
    }

    @Test
    public void httpServiceReturnsTheAnswerAndSavesThePolicyOnlyOn200() throws Exception {
        policy("");
        start();
        HttpService http = new HttpService(app);
        String url = "http://127.0.0.1:" + collector.getAddress().getPort();
        // A non-200 reply is returned as the code, and the policy file is not written.
        answer = 503;
        assertEquals(503, http.performRequest(url + "/putDataHttp", "{}", SSLSocketFactory.getSocketFactory()));
        answer = 404;
        assertEquals(404, http.performRequest(url + "/config/policy", app.getCacheDir().toString(), "p.xml",
                SSLSocketFactory.getSocketFactory()));
        assertFalse(new File(app.getCacheDir(), "p.xml").exists());
        // No Content: each kind of request returns the code instead of throwing.
        answer = 204;
        // An empty gzip file exercises the overload that posts a file body.
        File gz = new File(app.getCacheDir(), "0.p0.gz");
        new GZIPOutputStream(new FileOutputStream(gz)).close();
        assertEquals(204, http.performRequest(url + "/putDataHttp", "{}", SSLSocketFactory.getSocketFactory()));
        assertEquals(204, http.performRequest(url + "/putDataHttp", gz, SSLSocketFactory.getSocketFactory()));
        assertEquals(204, http.performRequest(url + "/config/policy", app.getCacheDir().toString(), "p.xml",
                SSLSocketFactory.getSocketFactory()));
        assertFalse(new File(app.getCacheDir(), "p.xml").exists());
    }

    @Test
    public void scheduleSetsTheAlarmsAndAlarmsReachTheReceiver() throws Exception {
        policy("");
        network(ConnectivityManager.TYPE_MOBILE);
        start();
        for (int code = 3; code <= 5; code++) {
            assertEquals(alarmTime(code), alarm(code).triggerAtTime);
        }
        // Wi-Fi is switched on first so that the fired alarms are not held back waiting for it.
        // Alarm 4 fetches the policy and alarm 3 posts fixed data.
        network(ConnectivityManager.TYPE_WIFI);
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm(4));
        idle();
        assertEquals(1, requests("/config/policy").size());
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm(3));
        idle();
        assertEquals(1, requests("/putDataHttp").size());
    }

    @Test
    public void aliveReportRecordsAndRestartsTheAliveAlarm() throws Exception {
        policy("<RolloverLimitP2>1</RolloverLimitP2><AliveReportInterval>700000000</AliveReportInterval>");
        EventTracker tracker = start();
        // A stale stored time shows that aliveReport rewrites it. RolloverLimitP2 1 rolls the P2
        // log at once so that logs(2) can read it.
        putAlarmTime(5, 1L);
        long before = System.currentTimeMillis();
        tracker.aliveReport();
        idle();
        assertTrue(logs(2).contains("\tALIVE_EVENT\t"));
        assertTrue(alarm(5).triggerAtTime >= before + 700000000L);
        assertEquals(alarmTime(5), alarm(5).triggerAtTime);
    }

    @Test
    public void hardKillCancelsTheAlarmsAndStopsTheWorker() throws Exception {
        policy("");
        network(ConnectivityManager.TYPE_MOBILE);
        start();
        EventPoster poster = EventPoster.getInstance(app, null);
        poster.hardKill(0);
        idle();
        assertTrue(poster.isDead());
        // The kill cancels alarms 3 and 4, and a later post on Wi-Fi still sends nothing.
        assertNull(alarm(3));
        assertNull(alarm(4));
        network(ConnectivityManager.TYPE_WIFI);
        poster.postVariableData(0, 0);
        idle();
        assertTrue(requests.isEmpty());
    }

    private File[] gzipLogs(int priority) {
        File[] files = logDir().listFiles((dir, name) -> name.endsWith(".p" + priority + ".gz"));
        // listFiles gives null when the log folder does not exist.
        return files == null ? new File[0] : files;
    }

    private long alarmTime(int requestCode) {
        // optLong gives 0 for a request code with no stored time.
        return stored("AlarmInfo").optLong(PN + "_flushTriggerTime" + requestCode);
    }

    private void putAlarmTime(int requestCode, long time) throws Exception {
        StoredPreferencesUtils.putAppInfo(app, "AlarmInfo", stored("AlarmInfo").put(PN + "_flushTriggerTime" + requestCode, time));
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(int requestCode) {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Alarms are matched by the requestCode extra of their saved intent. The method
            // returns null when none is scheduled.
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("requestCode", -1) == requestCode) {
                return alarm;
            }
        }
        return null;
    }
}
