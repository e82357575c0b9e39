/*
 * A read-only view of an app's package identity, version, channel, signature and combined summary
 * line.
 */
package com.lanvenor.analytics.packageinfo;

public interface IPackageInfo {
    public String getPackageName();
    public int getVersionCode();
    public String getVersionName();
    public String getChannelName();
    public String getSignature();
    public String getPackageInfo();
}
