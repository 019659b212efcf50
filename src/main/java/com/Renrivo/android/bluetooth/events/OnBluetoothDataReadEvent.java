package com.Renrivo.android.bluetooth.events;

/**
 * Posted for each piece of data that the connected device sends.
 */
public class OnBluetoothDataReadEvent {
    /**
     * ChaynsWebView hands this text to the BLUETOOTH_WRITE callback, not to BLUETOOTH.
     */
    private final String data;

    public OnBluetoothDataReadEvent(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
