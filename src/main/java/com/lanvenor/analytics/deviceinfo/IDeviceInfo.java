/*
 * Declares the brand, model and manufacturer strings every device info type supplies.
 */
package com.lanvenor.analytics.deviceinfo;

public interface IDeviceInfo {

    public String getBrand();

    public String getModel();

    public String getManufacturer();
}
