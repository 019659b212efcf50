/*
 * Bus event carrying one BluetoothError, which ChaynsWebView passes to the page's BLUETOOTH
 * callback, the same key that found devices use.
 */
package com.Renrivo.android.bluetooth.events;

import com.Renrivo.android.bluetooth.BluetoothError;

public class OnBluetoothErrorEvent {
    private final BluetoothError error;

    public OnBluetoothErrorEvent(BluetoothError error) {
        this.error = error;
    }

    public BluetoothError getError() {
        return error;
    }
}
