package com.Renrivo.android.bluetooth.events;

/**
 * Posted once an enable request is done, with the adapter's state.
 */
public class OnBluetoothEnabledEvent {
    /**
     * The adapter's state after the request, so it may still be false.
     */
    private final boolean enabled;

    public OnBluetoothEnabledEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
