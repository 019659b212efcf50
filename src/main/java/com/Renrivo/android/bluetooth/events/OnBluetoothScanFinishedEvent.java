/*
 * Bus event with a finished flag that ChaynsWebView hands to the BLUETOOTH callback as a Boolean.
 */
package com.Renrivo.android.bluetooth.events;

public class OnBluetoothScanFinishedEvent {
    private final boolean finished;

    public OnBluetoothScanFinishedEvent(boolean finished) {
        this.finished = finished;
    }

    public boolean isFinished() {
        return finished;
    }
}
