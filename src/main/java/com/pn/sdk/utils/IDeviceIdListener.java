/*
 * Receives the id that PnUtils.initDeviceId chose for this device.
 */
package com.pn.sdk.utils;

public interface IDeviceIdListener {
    void onDeviceId(String deviceId);
}
