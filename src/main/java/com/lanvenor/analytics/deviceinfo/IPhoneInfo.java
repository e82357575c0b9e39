/*
 * Extends the device identity contract with OS, telephony identifiers, display metrics, locale,
 * time zone, network and carrier queries, plus one JSON summary.
 */
package com.lanvenor.analytics.deviceinfo;

import android.util.DisplayMetrics;

import org.json.JSONObject;

public interface IPhoneInfo extends IDeviceInfo
{

    public String getOs();

    public String getOsVersion();

    public String getImsi();

    public String getImei();

    public String getMmci();

    public DisplayMetrics getMetrics();

    public String getLocale();

    public String getTimeZone();

    public String getTimeZoneId();

    String getNetworkType();

    String getIpAddress();

    String getCarrier();

    JSONObject getPhoneInfo();
}
