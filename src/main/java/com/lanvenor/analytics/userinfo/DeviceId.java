/*
 * Builds and caches a device identifier from getMmci and getImei. The first part is replaced by a
 * name-based UUID of the getImei value when getMmci looks like a placeholder.
 */
package com.lanvenor.analytics.userinfo;

import android.content.Context;

import com.lanvenor.analytics.deviceinfo.APhoneInfo;
import com.lanvenor.analytics.deviceinfo.PhoneInfo;

import java.util.UUID;

public class DeviceId {
    private Context mContext = null;
    private String mDeviceId = null;

    public DeviceId(Context context) {
        mContext = context;
    }

    public String getDeviceId() {
        if (mDeviceId == null) {
            PhoneInfo phone = new APhoneInfo(mContext);
            String deviceid = phone.getMmci();
            String imei = phone.getImei();
            // The hashed form is used only when getMmci fails validate and getImei passes.
            // Otherwise both raw values are joined, whether or not they are placeholders.
            if (!validate(deviceid) && validate(imei)) {
                deviceid = genUuid(imei) + "_" + imei;
            } else {
                deviceid = deviceid + "_" + imei;
            }
            mDeviceId = deviceid;
        }
        return mDeviceId;
    }

    public boolean validate(String device) {
        // Any string containing fifteen zeros in a row counts as invalid.
        if (device.contains("000000000000000")) {
            return false;
        }
        return true;
    }

    private String genUuid(String deviceid) {
        String tmp = UUID.nameUUIDFromBytes(deviceid.getBytes()).toString();
        // Removes the four hyphens from the 36-character UUID text, leaving 32 hex digits.
        tmp = tmp.substring(0, 8) + tmp.substring(9, 13) + tmp.substring(14, 18) + tmp.substring(19, 23) + tmp.substring(24);
        return tmp;
    }
}
