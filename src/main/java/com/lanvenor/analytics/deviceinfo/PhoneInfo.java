package com.lanvenor.analytics.deviceinfo;

/**
 * Base of the phone info implementations, which supply every field.
 */
public abstract class PhoneInfo implements IPhoneInfo {
}
