package com.lanvenor.analytics.userinfo;

import android.content.Context;
import android.provider.Settings;

public class AppId {
    private Context mContext = null;
    private String mAppId = null;

    public AppId(Context context) {
        mContext = context;
    }

    /**
     * The package name, "_" and the device's ANDROID_ID; null while ANDROID_ID is unavailable.
     * Cached once found.
     */
    public String getAppId() {
        if (mAppId == null) {
            String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null && androidId.length() > 0) {
                mAppId = mContext.getPackageName() + "_" + androidId;
            }
        }
        return mAppId;
    }
}
