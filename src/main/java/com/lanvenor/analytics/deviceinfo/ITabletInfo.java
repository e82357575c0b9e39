/*
 * Marks tablet device info; it adds nothing beyond brand, model and manufacturer.
 */
package com.lanvenor.analytics.deviceinfo;

public interface ITabletInfo extends IDeviceInfo
{
}
