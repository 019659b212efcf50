// Stand-in for the pages' call library: a Bluetooth device as the page receives it.
package com.Renrivo.android.chayns.calls.data;

import java.util.ArrayList;

public class BluetoothDevice {
    public final String name;
    public final String macAddress;
    public final ArrayList<String> uuids;
    public final int type;
    public final boolean paired;
    public final boolean connected;

    public BluetoothDevice(String name, String macAddress, ArrayList<String> uuids, int type, boolean paired, boolean connected) {
        this.name = name;
        this.macAddress = macAddress;
        this.uuids = uuids;
        this.type = type;
        this.paired = paired;
        this.connected = connected;
    }
}
