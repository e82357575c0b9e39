/*
 * A base IPackageInfo whose every getter returns null, or 0 for the version code, so a subclass
 * overrides only what it can supply.
 */
package com.lanvenor.analytics.packageinfo;

public abstract class PackageInfo implements IPackageInfo {

    @Override
    public String getPackageName() {
        return null;
    }

    @Override
    public int getVersionCode() {
        return 0;
    }

    @Override
    public String getVersionName() {
        return null;
    }

    @Override
    public String getChannelName() {
        return null;
    }

    @Override
    public String getSignature() {
        return null;
    }

    @Override
    public String getPackageInfo() {
        return null;
    }

}
