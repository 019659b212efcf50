/*
 * Bus event carrying one found Device, which ChaynsWebView passes on to the page's BLUETOOTH
 * callback.
 */
package com.Renrivo.android.bluetooth.events;

import com.Renrivo.android.bluetooth.models.Device;

public class OnBluetoothDeviceFoundEvent {
    private final Device device;

    public OnBluetoothDeviceFoundEvent(Device device) {
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }
}
