/*
 * Lazily created singleton that wraps one BluetoothConnector bound to the application context and
 * forwards enable, scan, connect, pair and write requests to it, adapting Callback objects into
 * connector callbacks. It keeps the connector's listener registered at most once and routes
 * connected devices to whichever ConnectedDeviceCallback was set last. Enabling Bluetooth ends in
 * an OnBluetoothEnabledEvent on the bus.
 */
package com.Renrivo.android.slitte.manager;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.Renrivo.android.bluetooth.BluetoothConnector;
import com.Renrivo.android.bluetooth.events.ConnectedDeviceCallback;
import com.Renrivo.android.bluetooth.events.OnBluetoothEnabledEvent;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.events.EventBus;

/**
 * The app's one BluetoothConnector. Receivers are registered on the application context, so any
 * view may start what another one stops.
 */
public class BluetoothManager {
    private static BluetoothManager INSTANCE;
    /**
     * Built with the instance, so SlitteApp.onCreate must have run before the first getInstance.
     */
    private final BluetoothConnector connector = new BluetoothConnector(SlitteApp.getAppContext());
    /**
     * Last non-null callback given to registerListener; a later caller replaces the target without
     * registering again.
     */
    private ConnectedDeviceCallback connectionListener;
    /**
     * Tracks whether the connector listener is registered, so repeated calls neither register
     * twice nor unregister twice.
     */
    private boolean listening;

    public static BluetoothManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new BluetoothManager();
        }
        return INSTANCE;
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device without a Bluetooth adapter counts as disabled.
        return adapter != null && adapter.isEnabled();
    }

    public void enableBluetooth(Context context) {
        // The state is read when the connector reports back, so the event carries the actual
        // result, not the request.
        connector.enableBluetooth(context, () -> EventBus.getInstance().post(new OnBluetoothEnabledEvent(isBluetoothEnabled())));
    }

    /**
     * Registers (or unregisters) the connector's listener once. The scan registers it without a
     * callback of its own and keeps the connection listener's one.
     */
    public void registerListener(boolean enabled, ConnectedDeviceCallback callback) {
        if (callback != null) {
            connectionListener = callback;
        }
        // Only a state change reaches the connector: registerListener(true, cb) twice registers
        // once, and a later (false, null) unregisters while cb stays stored.
        if (enabled != listening) {
            listening = enabled;
            // The lambda reads connectionListener on each device, so it follows later
            // replacements.
            connector.registerListener(enabled, SlitteApp.getAppContext(), device -> {
                if (connectionListener != null) {
                    connectionListener.callback(device);
                }
            });
        }
    }

    public void startScan() {
        connector.startScan(SlitteApp.getAppContext());
    }

    public void stopScan() {
        connector.stopScan(SlitteApp.getAppContext());
    }

    public void getCurrentDevice(ConnectedDeviceCallback callback) {
        connector.getCurrentDevice(callback);
    }

    public void connect(String mac, String uuid, String heartbeat, Callback<Boolean> callback) {
        // The method reference adapts the Callback to the connector's callback type; connect,
        // disconnect, pair and unpair all do this.
        connector.connectToDevice(mac, uuid, heartbeat, callback::callback);
    }

    public void disconnectFromDevice(Callback<Boolean> callback) {
        connector.disconnectFromDevice(callback::callback);
    }

    public void pair(String mac, Callback<Boolean> callback) {
        connector.pairDevice(mac, callback::callback);
    }

    public void unpair(String mac, Callback<Boolean> callback) {
        connector.unpairDevice(mac, callback::callback);
    }

    public void write(String data) {
        connector.writeToDevice(data);
    }
}
