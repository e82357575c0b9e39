/*
 * Declares two transmit-mode constants: Wi-Fi only (0), Wi-Fi preferred (1).
 */
package com.lanvenor.analytics;

public interface TransmitPolicy {

    short TRANSMIT_WIFI_ONLY = 0;

    short TRANSMIT_WIFI_PREFERRED = 1;

}
