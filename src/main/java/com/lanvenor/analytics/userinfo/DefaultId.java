/*
 * Builds an identifier from the phone's getMmci, getImei and getImsi values joined by underscores,
 * and caches it.
 */
package com.lanvenor.analytics.userinfo;

import android.content.Context;

import com.lanvenor.analytics.deviceinfo.APhoneInfo;
import com.lanvenor.analytics.deviceinfo.PhoneInfo;

public class DefaultId {
    private Context mContext = null;
    private String mDefaultId = null;

    public DefaultId(Context context) {
        mContext = context;
    }

    public String getDefaultId() {
        // The identifier is computed on the first call only. Later calls return the cached string
        // even if the phone values change.
        if (mDefaultId == null) {
            PhoneInfo phone = new APhoneInfo(mContext);
            mDefaultId = phone.getMmci() + "_" + phone.getImei() + "_" + phone.getImsi();
        }
        return mDefaultId;
    }
}
