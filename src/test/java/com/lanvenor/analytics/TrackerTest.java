package com.lanvenor.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import org.json.JSONObject;
import org.junit.Test;

public class TrackerTest extends Host {

    @Test
    public void startIdentifiesANewDevice() throws Exception {
        policy("");
        network(ConnectivityManager.TYPE_MOBILE);
        assertNull(EventTracker.createTracker(null));
        EventTracker tracker = start();
        assertSame(tracker, EventTracker.createTracker(app));

        JSONObject userInfo = new JSONObject(app.getSharedPreferences(
                "com.lanvenor.analytics.DotAnalytics_storedPreferences", 0).getString("userInfo", null));
        assertEquals("com.lanvenor.analytics_a1b2c3", userInfo.getString("appId"));
        assertEquals("0102", userInfo.getString("signature"));
        assertEquals(1, userInfo.getInt("purpose"));
        assertEquals(0, stored("userInfoNewly").getInt("purpose"));
        assertTrue(stored("flag").getBoolean("userInfoNewlyChanged"));
        assertEquals("TRUE", stored("idInfo").getString("com.lanvenor.analytics_appIdOk"));
        // Mobile data only: the user record waits for Wi-Fi, the P0 event is rolled at once.
        assertTrue(requests.isEmpty());
        assertTrue(logs(0).contains("\tUSER_INCREASE\t2\tcom.lanvenor.analytics\t"));
    }
}
