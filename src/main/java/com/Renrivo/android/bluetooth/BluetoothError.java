/*
 * Error kinds that the Bluetooth layer reports, each carried by an OnBluetoothErrorEvent.
 */
package com.Renrivo.android.bluetooth;

public enum BluetoothError {
    BLUETOOTH_NOT_AVAILABLE,
    BLUETOOTH_NOT_ENABLED,
    DEVICE_NOT_FOUND,
    UUID_NULL,
    CONNECTION_ALREADY_ESTABLISHED
}
