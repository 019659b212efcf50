/*
 * Holds what is known about one Bluetooth device: name, MAC address, service UUID strings, an
 * integer type and its paired and connected flags, all set once by the constructor and only read
 * afterwards.
 */
package com.Renrivo.android.bluetooth.models;

import java.util.ArrayList;

public class Device {
    private final String name;
    private final String macAddress;
    private final ArrayList<String> uuids;
    private final int type;
    private final boolean paired;
    private final boolean connected;

    public Device(String name, String macAddress, ArrayList<String> uuids, int type, boolean paired, boolean connected) {
        this.name = name;
        this.macAddress = macAddress;
        // The list is stored as given, so getUUIDS returns the caller's own list and later changes
        // to it show through.
        this.uuids = uuids;
        this.type = type;
        this.paired = paired;
        this.connected = connected;
    }

    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public ArrayList<String> getUUIDS() {
        return uuids;
    }

    public int getType() {
        return type;
    }

    public boolean isPaired() {
        return paired;
    }

    public boolean isConnected() {
        return connected;
    }
}
