package com.lanvenor.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lanvenor.analytics.deviceinfo.APhoneInfo;
import com.lanvenor.analytics.packageinfo.APackageInfo;
import com.lanvenor.analytics.userinfo.AppId;
import com.lanvenor.analytics.userinfo.DefaultId;
import com.lanvenor.analytics.userinfo.DeviceId;
import com.lanvenor.analytics.userinfo.SubscriberId;

import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;

public class FactsTest extends Host {
    private static final String ZEROS = "000000000000000";

    @Test
    public void deviceAndPackageFacts() throws Exception {
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setDeviceId("867530912345678");
        shadowOf(telephony).setSubscriberId("460011234567890");
        APhoneInfo phone = new APhoneInfo(app);
        assertEquals("867530912345678", phone.getImei());
        assertEquals("460011234567890", phone.getImsi());
        assertEquals(ZEROS, phone.getMmci());
        assertEquals("en_US", phone.getLocale());
        assertEquals(TimeZone.getDefault().getID(), phone.getTimeZoneId());
        assertEquals("NULL", phone.getCarrier());
        assertEquals("0.0.0.0", phone.getIpAddress());
        assertEquals("1.2.3.4", phone.int2ip(0x04030201));
        JSONObject json = phone.getPhoneInfo();
        assertEquals("Android", json.getString("Os"));
        assertEquals("robolectric", json.getString("Brand"));

        // No eMMC id and a valid IMEI: the name-based UUID of the IMEI, without dashes.
        String uuid = UUID.nameUUIDFromBytes("867530912345678".getBytes()).toString().replace("-", "");
        assertEquals(uuid + "_867530912345678", new DeviceId(app).getDeviceId());
        assertEquals(ZEROS + "_867530912345678_460011234567890", new DefaultId(app).getDefaultId());
        assertEquals("460011234567890", new SubscriberId(app).getSubscriberId());
        assertEquals("com.lanvenor.analytics_a1b2c3", new AppId(app).getAppId());

        APackageInfo pkg = new APackageInfo(app);
        assertEquals("0102", pkg.getSignature());
        assertEquals("com.lanvenor.analytics\tnull\t0\tNULL", pkg.getPackageInfo());
    }

    @Test
    public void missingIdsAndNetworkFallBack() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        network(-1);
        APhoneInfo phone = new APhoneInfo(app);
        assertEquals(ZEROS, phone.getImei());
        assertEquals(ZEROS, phone.getImsi());
        assertEquals("NULL", phone.getNetworkType());
        assertEquals("NULL", phone.getIpAddress());
        assertEquals(ZEROS + "_" + ZEROS, new DeviceId(app).getDeviceId());
        assertNull(new AppId(app).getAppId());
    }

    @Test
    public void storedPreferencesKeepJsonValues() throws Exception {
        StoredPreferencesUtils.putAppInfo(app, "record", new JSONObject().put("a", 1));
        assertEquals(1, StoredPreferencesUtils.getAppInfo(app, "record").getInt("a"));
        assertEquals("{\"a\":1}", app.getSharedPreferences("com.lanvenor.analytics.DotAnalytics_storedPreferences", 0)
                .getString("record", null));
        assertNull(StoredPreferencesUtils.getAppInfo(app, "absent"));
        app.getSharedPreferences("com.lanvenor.analytics.DotAnalytics_storedPreferences", 0).edit()
                .putString("broken", "{not json").commit();
        assertNull(StoredPreferencesUtils.getAppInfo(app, "broken"));
    }
}
