/*
 * Reads the getImsi value through a fresh APhoneInfo on first use and caches it for later calls.
 */
package com.lanvenor.analytics.userinfo;

import android.content.Context;

import com.lanvenor.analytics.deviceinfo.APhoneInfo;
import com.lanvenor.analytics.deviceinfo.PhoneInfo;

public class SubscriberId {
        private Context mContext = null;
        private String mSubscriberId = null;

        public SubscriberId(Context context) {
                mContext = context;
        }

        public String getSubscriberId() {
                // A null result from getImsi is not cached, so the next call queries the phone
                // again.
                if (mSubscriberId == null) {
                        PhoneInfo phone = new APhoneInfo(mContext);
                        mSubscriberId = phone.getImsi();
                }
                return mSubscriberId;
        }
}
