/*
 * Answers device and environment queries on Android by reading Build constants, system services
 * reached through the stored Context, the default Locale and TimeZone, and a native helper for one
 * ID. Several string getters replace a missing value with the literal text NULL, while the three
 * identifier getters use fifteen zeros instead. getIpAddress picks between a wifi lookup and an
 * interface scan by the active network type. getPhoneInfo gathers OS, hardware and screen values
 * into one JSON object.
 */
package com.lanvenor.analytics.deviceinfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.lanvenor.analytics.utils.JSONUtils;
import com.lanvenor.analytics.utils.Jni;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class APhoneInfo extends PhoneInfo
{
    /**
     * Used only to reach system services for the telephony, window, connectivity and wifi getters.
     */
    private final Context mContext;
    private static final String OS = "Android";
    /**
     * A real string stands in for a missing value, so callers get text, not a Java null, from the
     * getters that use it.
     */
    private static final String UNKNOWN = "NULL";

    public APhoneInfo(Context context)
    {
        mContext = context;
    }

    @Override
    public String getOs() {
        return OS;
    }

    @Override
    public String getOsVersion()
    {
        return (Build.VERSION.RELEASE == null)? UNKNOWN : Build.VERSION.RELEASE;
    }

    @Override
    public String getImsi()
    {
        TelephonyManager telMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // A null or an empty subscriber ID both fall back to fifteen zeros, so this result is
        // never null or empty.
        String imsi = telMgr.getSubscriberId();
        if (imsi == null || imsi.equals("")) {
            imsi = "000000000000000";
        }
        return imsi;
    }

    @Override
    public String getImei()
    {
        TelephonyManager telMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Same fallback as getImsi: a null or an empty device ID becomes fifteen zeros.
        String imei = telMgr.getDeviceId();
        if (imei == null || imei.equals("")) {
            imei = "000000000000000";
        }
        return imei;
    }

    @Override
    public String getMmci() {
        // The value comes from the Jni singleton's getEmmcId; a null or an empty result gets the
        // same fifteen-zero fallback as the telephony IDs.
        String mmcId = Jni.getInstance().getEmmcId();
        if (mmcId == null || mmcId.equals("")) {
            mmcId = "000000000000000";
        }
        return mmcId;
    }

    @Override
    public String getBrand()
    {
        return (Build.BRAND == null)? UNKNOWN : Build.BRAND;
    }

    @Override
    public String getModel()
    {
        return (Build.MODEL == null)? UNKNOWN : Build.MODEL;
    }

    @Override
    public String getManufacturer()
    {
        return (Build.MANUFACTURER == null)? UNKNOWN : Build.MANUFACTURER;
    }

    @Override
    public DisplayMetrics getMetrics()
    {
        // A new metrics object is filled from the default display on each call, so the values
        // reflect the display at call time and nothing is cached.
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(metrics);
        return metrics;
    }

    @Override
    public String getCarrier() {
        String carrier = UNKNOWN;

        TelephonyManager telephonyManager = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE));
        // A null service leaves carrier as NULL, and an empty operator name is turned into NULL
        // just below.
        if(telephonyManager != null)
            carrier = telephonyManager.getNetworkOperatorName();
        if (null == carrier || 0 == carrier.length())
            carrier = UNKNOWN;

        return carrier;
    }

    @Override
    public String getLocale() {
        Locale locale = Locale.getDefault();
        // Joins language and country with an underscore, so en and US give en_US; an empty country
        // leaves a trailing underscore, as in en_.
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    @Override
    public String getTimeZone() {
        // Passing false asks for the standard-time name, so the short name stays the same while
        // daylight saving is in effect.
        return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
    }

    @Override
    public String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    @Override
    public String getNetworkType() {
        String type = UNKNOWN;
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null)
            {
                // The type name of the active network; with no active network the value stays
                // NULL.
                type =  networkInfo.getTypeName();
            }
        }
        if (null == type || 0 == type.length())
            type = UNKNOWN;
        return type;
    }

    @Override
    public String getIpAddress() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            // No active network gives NULL, and active types other than wifi and mobile fall
            // through to NULL as well.
            if (networkInfo == null)
                return UNKNOWN;
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return getWifiIpAddress();
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return getMobileIpAddress();
            }
        }
        return UNKNOWN;
    }

    /**
     * Reads the bytes from lowest to highest as octets one to four, so 0x0100A8C0 gives C0=192,
     * A8=168, 00=0 and 01=1, that is 192.168.0.1.
     */
    public String int2ip(int ipInt) {
        StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF).append(".");
        sb.append((ipInt >> 16) & 0xFF).append(".");
        // The shift keeps the sign, but the 0xFF mask still keeps the top octet in 0..255 when the
        // int is negative.
        sb.append((ipInt >> 24) & 0xFF);
        return sb.toString();
    }

    public String getWifiIpAddress() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        String ip = int2ip(ipAddress);
        if (null == ip || 0 == ip.length())
            ip = UNKNOWN;
        return ip;
    }

    public String getMobileIpAddress() {
        try {
            // Walks every interface and returns the first non-loopback address found; that address
            // may be IPv6 and may belong to any interface, not only the mobile one.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("DotAnalytics.PhoneInfo", "getMobileIpAddress IpAddress" + ex.toString());
        }
        // Reached when no such address exists or the enumeration throws; a Java null is returned
        // here, and getIpAddress passes it through.
        return null;
    }

    @Override
    public JSONObject getPhoneInfo() {
        JSONObject phoneInfo = new JSONObject();
        // Keys and values alternate in the argument list, and identifiers, locale and network
        // values are left out; getMetrics runs three times, each time querying the display anew.
        JSONUtils.fillJSONIfValuesNotEmpty(phoneInfo, "Os", getOs(),
                "OsVersion", getOsVersion(),
                "Brand", getBrand(),
                "Model", getModel(),
                "Manufacture", getManufacturer(),
                "ScreenDpi", String.valueOf(getMetrics().densityDpi),
                "ScreenHeight", String.valueOf(getMetrics().heightPixels),
                "ScreenWidth", String.valueOf(getMetrics().widthPixels));
        return phoneInfo;
    }
}
