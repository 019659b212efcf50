// Stand-in for the pages' call library: the Bluetooth calls a page makes.
package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.data.Callback;

public interface BluetoothFactory {
    boolean isBluetoothEnabled();

    void connectBluetoothDevice(String mac, String uuid, String heartbeat, Callback<Boolean> callback);

    void disconnectBluetoothDevice(Callback<Boolean> callback);

    void scanForBluetoothDevices(Callback<Object> callback);

    void pairBluetoothDevice(String mac, Callback<Boolean> callback);

    void unpairBluetoothDevice(String mac, Callback<Boolean> callback);

    void stopBluetoothScan();

    void writeToBluetoothDevice(String data, Callback<Object> callback);

    void enabledBluetooth(Callback<Boolean> callback);

    void startBluetoothConnectionListener(boolean enabled, Callback<Object> callback);

    void getConnectedBluetoothDevice(Callback<Object> callback);
}
