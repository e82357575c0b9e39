package com.lanvenor.analytics;

import android.content.Context;

import com.lanvenor.analytics.deviceinfo.APhoneInfo;
import com.lanvenor.analytics.deviceinfo.PhoneInfo;
import com.lanvenor.analytics.utils.Tokener;

/**
 * The system-info column of error records.
 */
public class SystemInfo {

    private SystemInfo() {
    }

    public static String getSystemInfo(Context context) {
        PhoneInfo phone = new APhoneInfo(context);
        return phone.getOs() + Tokener.TAB() +
                phone.getOsVersion() + Tokener.TAB() +
                phone.getBrand() + Tokener.TAB() +
                phone.getModel() + Tokener.TAB() +
                phone.getManufacturer();
    }
}
