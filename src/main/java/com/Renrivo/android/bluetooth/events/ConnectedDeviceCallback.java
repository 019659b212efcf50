/*
 * Callback taking one Device, through which BluetoothManager forwards devices its connector
 * reports.
 */
package com.Renrivo.android.bluetooth.events;

import com.Renrivo.android.bluetooth.models.Device;

public interface ConnectedDeviceCallback {
    void callback(Device device);
}
