/*
 * Reads the running app's package name, version, signing certificates and channel meta-data from
 * PackageManager once, in the constructor, and serves them through the IPackageInfo getters.
 * getPackageInfo joins four of these values into one tab-separated line.
 */
package com.lanvenor.analytics.packageinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.lanvenor.analytics.InternalLog;
import com.lanvenor.analytics.utils.Tokener;

public class APackageInfo extends PackageInfo {
	private String mPackageName;
	private int mVersionCode;
	private String mVersionName;
	/**
	 * This keeps the "NULL" token when the app has no meta-data bundle or when the lookup throws.
	 */
	private String mChannelName = Tokener.NULL();
	private String mSignature;

	private static final String UMENG_CHANNEL = "UMENG_CHANNEL";

	public APackageInfo(Context context) {
		PackageManager packageManager = context.getPackageManager();

		android.content.pm.PackageInfo packageInfo = null;
		StringBuilder builder = new StringBuilder();

		try {
			mPackageName = context.getPackageName();

			packageInfo = packageManager.getPackageInfo(mPackageName,
					PackageManager.GET_SIGNATURES);
			mVersionName = packageInfo.versionName;
			mVersionCode = packageInfo.versionCode;
			// The character forms of the signatures are appended with no separator, so several
			// signers produce one long string.
			for (Signature signature : packageInfo.signatures) {
				builder.append(signature.toCharsString());
			}
			mSignature = builder.toString();

			ApplicationInfo ai = packageManager.getApplicationInfo(mPackageName, PackageManager.GET_META_DATA);
			if (null != ai && null != ai.metaData) {
				// If the bundle lacks the key, String.valueOf receives null and stores the text
				// "null", not the NULL token.
				mChannelName = String.valueOf(ai.metaData.get(UMENG_CHANNEL));
			}

		} catch (PackageManager.NameNotFoundException e) {
			// The package name is already set by this point. Fields not reached before the
			// exception keep their defaults, which are null or 0.
			InternalLog
					.logError(
							context,
							"AndroidPackageInfo",
							"System information constructed with a context that apparently doesn't exist.",
							e);
		}
	}

	@Override
	public String getPackageName() {
		return mPackageName;
	}

	@Override
	public int getVersionCode() {
		return mVersionCode;
	}

	@Override
	public String getVersionName() {
		return mVersionName;
	}

	@Override
	public String getChannelName() {
		return mChannelName;
	}

	@Override
	public String getSignature() {
		return mSignature;
	}

	@Override
	public String getPackageInfo() {
		// For example, a.b, 1.0, 3 and NULL give "a.b\t1.0\t3\tNULL". The signature is not
		// included.
		return getPackageName() + Tokener.TAB() +
				getVersionName() + Tokener.TAB() +
				getVersionCode() + Tokener.TAB() +
				getChannelName();
	}
}
