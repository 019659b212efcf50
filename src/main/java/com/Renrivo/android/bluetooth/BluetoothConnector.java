/*
 * Manages Bluetooth scanning, bonding, A2DP audio connections and one RFCOMM data link for the
 * app. registerListener(true) must run first: it sets the adapter and registers mReceiver. Only
 * then can startScan fill two address-keyed maps, bonded devices at once and discovered devices as
 * ACTION_FOUND broadcasts arrive. Connect, pair and unpair look devices up in those maps and hand
 * work to two inner threads. Scan results, data and errors go out as EventBus events. Outcomes
 * reach the most recently stored PairCallback from the broadcast receiver. The A2DP proxy arrives
 * asynchronously through serviceListener, and both it and the receiver update the shared
 * connectedDevice.
 */
package com.Renrivo.android.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import com.Renrivo.android.bluetooth.events.ConnectedDeviceCallback;
import com.Renrivo.android.bluetooth.events.OnBluetoothDataReadEvent;
import com.Renrivo.android.bluetooth.events.OnBluetoothDeviceFoundEvent;
import com.Renrivo.android.bluetooth.events.OnBluetoothErrorEvent;
import com.Renrivo.android.bluetooth.events.OnBluetoothScanFinishedEvent;
import com.Renrivo.android.bluetooth.events.PairCallback;
import com.Renrivo.android.bluetooth.models.Device;
import com.Renrivo.android.slitte.utils.events.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

/**
 * Holds mutable state that the caller's thread, the main-thread broadcast receiver and the worker
 * threads all read and write, with no synchronization anywhere in the class.
 */
public class BluetoothConnector {

	//#region "Fields"
	private static BluetoothSocket mSocket;
	/**
	 * Assigned only in registerListener(true); while it is null, startScan posts
	 * BLUETOOTH_NOT_AVAILABLE.
	 */
	private BluetoothAdapter m_BluetoothAdapter;
	/**
	 * At most one live connect thread is allowed; disconnectFromDevice cancels it and clears the
	 * reference.
	 */
	private BluetoothConnectThread m_connectThread;
	/**
	 * Shared by pairDevice and unpairDevice; it may hold a thread that was never started (see
	 * unpairDevice).
	 */
	private BluetoothPairThread m_pairThread;
	/**
	 * Set true when startScan begins discovery, or when another call cancels a running discovery.
	 * It gates the scan-finished event in the receiver, which resets it to false.
	 */
	private boolean wasDiscovering;
	/**
	 * Assigned only when mReceiver receives a broadcast, so it stays null until the first one
	 * arrives.
	 */
	private Context context;
	/**
	 * Each of connect, disconnect, pair and unpair replaces this with its own callback. The
	 * receiver answers whichever call came last.
	 */
	private PairCallback<Boolean> iPairDevice;
	private ConnectedDeviceCallback connectedDeviceCallback;
	/**
	 * Set from the A2DP proxy and from ACL_CONNECTED broadcasts. Cleared on a matching
	 * ACL_DISCONNECTED, when the proxy service disconnects, and after a successful A2DP disconnect
	 * call.
	 */
	private Device connectedDevice;
	/**
	 * Null until serviceListener.onServiceConnected delivers the proxy, and null again after
	 * onServiceDisconnected.
	 */
	BluetoothA2dp mBluetoothA2dp;
	//#endregion

	//#region "Constructor"
	public BluetoothConnector(Context _context)
	{
	}
	//#endregion

	//#region "Public methods"
	
	/**
	 * This method passes the current connected device to the given callback.
	 * @param _connectedDeviceCallback Callback which receives the current connected device.
	 */
	public void getCurrentDevice(ConnectedDeviceCallback _connectedDeviceCallback) {
        // Creating a Device from nulls, zero and false here means the callback never receives
        // null, even before any connection has been seen.
        if (connectedDevice == null) {
            connectedDevice = new Device(null, null, null, 0, false, false);
        }
		// The callback runs synchronously on the caller's thread.
		_connectedDeviceCallback.callback(connectedDevice);
	}
	
	/**
	 * This method registers the BroadcastReceiver of bluetooth events for the calling activity.
	 * @param _context How the application environment can be accessed and what things it can access.
	 */
    public void registerListener(boolean enabled, final Context _context, final ConnectedDeviceCallback _connectedDeviceCallback) {
        // True registers everything; false only unregisters the receiver and leaves the stored
        // callback and adapter in place.
        if (enabled) {
            m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // The A2DP proxy arrives asynchronously through serviceListener, which fills
            // mBluetoothA2dp and connectedDevice later. Nothing here waits for it.
            m_BluetoothAdapter.getProfileProxy(_context, serviceListener, BluetoothProfile.A2DP);

            // Found, the two ACL link events, bond state changes and discovery finished are the
            // five broadcasts that mReceiver handles.
            IntentFilter filter = new IntentFilter();
            // Register the BroadcastReceiver
            filter.addAction(BluetoothDevice.ACTION_FOUND); // Don't forget to unregister during onDestroy
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            // Android throws IllegalArgumentException when a receiver is unregistered without
            // being registered. Calling both registerListener(false) and unregisterListener, or
            // either one twice, therefore throws.
            _context.registerReceiver(mReceiver, filter);
            connectedDeviceCallback = _connectedDeviceCallback;
        }
        else
        {
            _context.unregisterReceiver(mReceiver);
        }
    }

    public void unregisterListener(final Context _context) {
        _context.unregisterReceiver(mReceiver);
    }
	
	/**
	 * This method starts the scan for new bluetooth devices.
	 * @param _context How the application environment can be accessed and what things it can access.
	 */
	public void startScan(final Context _context) {
        // Both maps are replaced before the adapter is checked, so even a failed scan discards
        // earlier results. connectToDevice and pairDevice can only find devices seen since this
        // call.
        m_devices = new HashMap<>();
        m_pairedDevices = new HashMap<>();
        if (this.m_BluetoothAdapter == null) {
            EventBus.getInstance().post(new OnBluetoothErrorEvent(BluetoothError.BLUETOOTH_NOT_AVAILABLE));
        }
        else if (!this.m_BluetoothAdapter.isEnabled()) {
            EventBus.getInstance().post(new OnBluetoothErrorEvent(BluetoothError.BLUETOOTH_NOT_ENABLED));
        }
        else
        {
            // Every bonded device is stored under its address, whether or not it reports any
            // UUIDs.
            Set<BluetoothDevice> pairedDevices = m_BluetoothAdapter.getBondedDevices();
            if (pairedDevices != null && pairedDevices.size() > 0) {
                for (BluetoothDevice pDevice : pairedDevices) {
                    if (pDevice.getUuids() != null && pDevice.getUuids().length > 0)
                    {
                        ArrayList<String> uuids = new ArrayList<>();
                        for (int i = 0; i < pDevice.getUuids().length; i++){
                            uuids.add(pDevice.getUuids()[i].getUuid().toString());
                        }
                    }
                    m_pairedDevices.put(pDevice.getAddress(), pDevice);
                }
            }

            // Set before discovery starts, so the DISCOVERY_FINISHED broadcast will post the
            // scan-finished event. The result of startDiscovery is not checked.
            wasDiscovering = true;
            this.m_BluetoothAdapter.startDiscovery();
        }
	}

	/**
	 * This method stops the scan for new bluetooth devices.
	 * @param _context How the application environment can be accessed and what things it can access.
	 */
	public void stopScan(final Context _context) {
		// Only discovery is cancelled. The receiver stays registered until registerListener(false),
		// so the scan-finished event still arrives and connection events keep coming.
		if (this.m_BluetoothAdapter != null && this.m_BluetoothAdapter.isDiscovering())
		{
			this.m_BluetoothAdapter.cancelDiscovery();
		}
	}
	
	/**
	 * This method connects to the device with the given mac address
	 * @param _macAddress Mac address of the device which should be connected to
	 */
	public void connectToDevice(final String _macAddress, final String _uuid, final String _hearbeat, final PairCallback<Boolean> callback) {
		// Stored before validation, so even a call that only posts an error can later be answered
		// by the receiver on ACL or bond events.
		this.iPairDevice = callback;
		// m_devices holds devices found by discovery in the current scan, plus the connected
		// device added when the scan ends. A bonded device that discovery did not report is not
		// found here.
		final BluetoothDevice device = m_devices.get(_macAddress);
		if (device == null) {
            EventBus.getInstance().post(new OnBluetoothErrorEvent(BluetoothError.DEVICE_NOT_FOUND));
		}
		else if (_uuid == null) {
			EventBus.getInstance().post(new OnBluetoothErrorEvent(BluetoothError.UUID_NULL));
		}
		else if (m_connectThread != null && m_connectThread.isAlive()) {
			EventBus.getInstance().post(new OnBluetoothErrorEvent(BluetoothError.CONNECTION_ALREADY_ESTABLISHED));
		}
		else {
            // Discovery is cancelled before the RFCOMM connect. wasDiscovering is set true so that
            // the resulting DISCOVERY_FINISHED still posts the scan-finished event.
            if (this.m_BluetoothAdapter != null && this.m_BluetoothAdapter.isDiscovering()) {
                this.m_BluetoothAdapter.cancelDiscovery();
                wasDiscovering = true;
            } else {
                wasDiscovering = false;
            }
            // UUID.fromString throws IllegalArgumentException on a malformed string, and it does
            // so on the caller's thread before any thread starts.
            m_connectThread = new BluetoothConnectThread(device, UUID.fromString(_uuid), _hearbeat, callback);
            m_connectThread.start();
        }
	}
	
	/**
	 * This method sends the given value to the device.
	 * @param _value Value which should get sent.
	 */
	public void writeToDevice(String _value) {
		// Writes run on the caller's thread through the shared socket. Nothing happens when no
		// connect thread exists.
		if (m_connectThread != null)
		{
			m_connectThread.write(_value);
		}
	}
	
	/**
	 * This method disconnects from current connected device.
	 */
	public void disconnectFromDevice(PairCallback<Boolean> iConnectDevice) {
		iPairDevice = iConnectDevice;

        if (m_connectThread != null)
        {
            // Closing the socket makes the blocked read in the thread's loop throw, which ends the
            // thread.
            m_connectThread.cancel();
            m_connectThread = null;
        }


        // The A2DP disconnect is only tried when the connected device's address is in the bonded
        // map filled by the last startScan.
        if (connectedDevice != null) {
            // If a BluetoothDevice already exists, it must be in the BluetoothAdapter's list of bondedDevices.
            BluetoothDevice device = null;
            if (m_pairedDevices != null && m_pairedDevices.size() > 0) {
                device = m_pairedDevices.get(connectedDevice.getMacAddress());
            }
            if (device != null) {
                try {
                    // getProfileProxy does not wait. The invoke below uses whatever proxy is set
                    // at this moment; without one it fails and the current device stays.
                    if(mBluetoothA2dp == null)
                        m_BluetoothAdapter.getProfileProxy(context, serviceListener, BluetoothProfile.A2DP);
                    // disconnect is not a public BluetoothA2dp method, so it is reached by
                    // reflection; when it is absent, the lookup throws and the error is only
                    // logged.
                    Method disconnect = BluetoothA2dp.class.getDeclaredMethod("disconnect", BluetoothDevice.class);
                    disconnect.setAccessible(true);
                    disconnect.invoke(mBluetoothA2dp, device);

                    // Same discovery bookkeeping as connectToDevice, so a cancelled scan still
                    // reports that it finished.
                    if (this.m_BluetoothAdapter != null && this.m_BluetoothAdapter.isDiscovering())
                    {
                        this.m_BluetoothAdapter.cancelDiscovery();
                        wasDiscovering = true;
                    }
                    else
                        wasDiscovering = false;
                    // Cleared only after invoke returns normally. An ACL_DISCONNECTED broadcast
                    // for the same address would clear it as well.
                    connectedDevice = null;
                } catch (java.lang.reflect.InvocationTargetException ex) {
                    // On every caught failure the callback is not answered here, and
                    // connectedDevice keeps its value.
                    Log.e("pairDevice", "Unable to invoke connect(BluetoothDevice) method on proxy. " + ex.toString());
                } catch (IllegalAccessException ex) {
                    Log.e("pairDevice", "Illegal Access! " + ex.toString());
                } catch (NoSuchMethodException ex) {
                    Log.e("pairDevice", "NoSuchMethodException! " + ex.toString());
                } catch (NullPointerException ex) {
                    Log.e("pairDevice", "No A2DP proxy yet. " + ex.toString());
                }
            }
        }
	}
	
	/**
	 * Bonded devices are first connected over A2DP through the non-public "connect" method. The
	 * method returns on success. If reflection throws, or the A2DP proxy has not connected yet, it
	 * falls through to bonding from the scan results.
	 */
	public void pairDevice(final String _macAddress, final PairCallback<Boolean> _iPairDevice) {
		iPairDevice = _iPairDevice;
        // The first attempt works only for a bonded device that already exists: connect it over
        // A2DP instead of bonding it again.
        if (m_pairedDevices != null && m_pairedDevices.size() > 0) {
            BluetoothDevice device = m_pairedDevices.get(_macAddress);
            if (device != null) {
                try {
                    if(mBluetoothA2dp == null)
                        m_BluetoothAdapter.getProfileProxy(context, serviceListener, BluetoothProfile.A2DP);
                    Method connect = BluetoothA2dp.class.getDeclaredMethod("connect", BluetoothDevice.class);
                    connect.setAccessible(true);
                    // Invoking with a null proxy throws NullPointerException, which is caught
                    // below so the method falls through to bonding.
                    connect.invoke(mBluetoothA2dp, device);
                    if (this.m_BluetoothAdapter != null && this.m_BluetoothAdapter.isDiscovering())
                    {
                        this.m_BluetoothAdapter.cancelDiscovery();
                        wasDiscovering = true;
                    }
                    else
                        wasDiscovering = false;
                    // Returns without answering the callback; the later ACL_CONNECTED broadcast
                    // calls iPairDevice with true.
                    return;
                } catch (java.lang.reflect.InvocationTargetException ex) {
                    Log.e("pairDevice", "Unable to invoke connect(BluetoothDevice) method on proxy. " + ex.toString());
                } catch (IllegalAccessException ex) {
                    Log.e("pairDevice", "Illegal Access! " + ex.toString());
                } catch (NoSuchMethodException ex) {
                    Log.e("pairDevice", "NoSuchMethodException! " + ex.toString());
                } catch (NullPointerException ex) {
                    Log.e("pairDevice", "No A2DP proxy yet. " + ex.toString());
                }
            }
        }
		// When the scan map is empty, nothing is posted and the callback is never answered.
		if(this.m_devices != null && this.m_devices.size() > 0) {
			BluetoothDevice device = m_devices.get(_macAddress);
			if(device == null)
			{
                EventBus.getInstance().post(new OnBluetoothErrorEvent(BluetoothError.DEVICE_NOT_FOUND));
			}
			else if(m_pairThread != null && m_pairThread.isAlive()) {
                EventBus.getInstance().post(new OnBluetoothErrorEvent(BluetoothError.CONNECTION_ALREADY_ESTABLISHED));
                m_pairThread.pair(device);
			}
			else {
                if (this.m_BluetoothAdapter != null && this.m_BluetoothAdapter.isDiscovering())
                {
                    this.m_BluetoothAdapter.cancelDiscovery();
                    wasDiscovering = true;
                }
                else
                    wasDiscovering = false;
                // A fresh thread calls createBond off the caller's thread. The result arrives
                // later as BOND_STATE_CHANGED broadcasts.
                m_pairThread = new BluetoothPairThread(device, _iPairDevice);
                m_pairThread.start();
                }
			}
	}

    public void unpairDevice(final String _macAddress, final PairCallback<Boolean> _iPairDevice) {
        iPairDevice = _iPairDevice;
        if(this.m_pairedDevices != null && this.m_pairedDevices.size() > 0) {
            BluetoothDevice device = m_pairedDevices.get(_macAddress);
            if (device != null) {
                // The device is removed from the bonded map before removeBond is even tried, so
                // later pairDevice or disconnect lookups miss it either way.
                this.m_pairedDevices.remove(_macAddress);
                    if (m_pairThread != null && m_pairThread.isAlive()) {
                        m_pairThread.unpair(device);
                    } else {
                        // This thread is never started, so unpair runs on the caller's thread.
                        // Because m_pairThread is not alive, a later pairDevice replaces it.
                        m_pairThread = new BluetoothPairThread(device, iPairDevice);
                        m_pairThread.unpair(device);
                    }
                }
            }
        // Discovery is cancelled whether or not the address was found.
        if (this.m_BluetoothAdapter != null && this.m_BluetoothAdapter.isDiscovering())
        {
            this.m_BluetoothAdapter.cancelDiscovery();
            wasDiscovering = true;
        }
        else
            wasDiscovering = false;
    }
	//#endregion

	//#region "Private methods"
	
	/**
	 * This method enables bluetooth and runs the given action afterwards.
	 * @param context How the application environment can be accessed and what things it can access.
	 * @param onBtEnabledAction After the bluetooth enabling.
	 */
	public void enableBluetooth(Context context, final Runnable onBtEnabledAction)
	{
		// One-shot receiver. It runs the action on the first ACTION_STATE_CHANGED of any kind,
		// which can be an intermediate state such as turning on rather than fully on.
		BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				onBtEnabledAction.run();
				context.unregisterReceiver(this);
			}
		};

        IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		context.registerReceiver(bluetoothStateReceiver, intentFilter);

        // When enable() returns false, no state broadcast is expected, so the action runs at once
        // and the receiver is removed.
        if (!BluetoothAdapter.getDefaultAdapter().enable())
		{
			onBtEnabledAction.run(); // Won't invoke the receiver. Manually invoke the callback 
			context.unregisterReceiver(bluetoothStateReceiver);
		}
	}
	//#endregion
	
	//#region BluetoothReceiver
	// BroadcastReceiver for discovery, connection and bond state events
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context _context, Intent intent) {
			// Captures the broadcast context so that pairDevice, disconnectFromDevice and the
			// audio step below can use it.
			context = _context;
	        String action = intent.getAction();
	        switch (action) {
                case BluetoothDevice.ACTION_FOUND:
                    // Get the BluetoothDevice object from the Intent
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Discovery may report a device more than once. Only the first report per
                    // address in the current scan is stored and posted.
                    BluetoothDevice tempDevice = m_devices.get(device.getAddress());
                    if (tempDevice == null) {
                        m_devices.put(device.getAddress(), device);
                        ArrayList<String> uuids = null;
                        if (device.getUuids() != null && device.getUuids().length > 0)
                        {
                            uuids = new ArrayList<>();
                            for (int i = 0; i < device.getUuids().length; i++){
                                uuids.add(device.getUuids()[i].getUuid().toString());
                            }
                        }
                        boolean paired = false;
                        // The paired flag comes from the adapter's bonded set at broadcast time,
                        // not from m_pairedDevices.
                        Set<BluetoothDevice> pairedDevices = m_BluetoothAdapter.getBondedDevices();

                        // If there are paired devices
                        if (pairedDevices != null && pairedDevices.size() > 0) {
                            // Loop through paired devices
                            for (BluetoothDevice pDevice : pairedDevices) {
                                m_BluetoothAdapter.getRemoteDevice(pDevice.getAddress());

                                if (pDevice.getAddress().equals(device.getAddress()))
                                {
                                    paired = true;
                                    boolean connected = false;
                                    // connected is true only when the found address equals
                                    // connectedDevice's address; it stays false when
                                    // connectedDevice or its address is null.
                                    if (connectedDevice != null && connectedDevice.getMacAddress() != null)
                                        connected = (connectedDevice.getMacAddress().equals(device.getAddress()));
                                    System.out.println("Device Name: " + device.getName() + ", type: " + device.getBluetoothClass().getDeviceClass() + ", connected: " + connected);
                                    // For a bonded device that is also the connected one, the
                                    // event carries paired true and connected true; the loop stops
                                    // at the first address match.
                                    EventBus.getInstance().post(new OnBluetoothDeviceFoundEvent(new Device(device.getName(), device.getAddress(), uuids, device.getBluetoothClass().getDeviceClass(), true, connected)));
                                    break;
                                }
                            }
                            // When the address matched no bonded device, or the bonded set is
                            // empty (below), the event carries paired false and connected false.
                            if (!paired) {
                                System.out.println("Device Name: " + device.getName() + ", type: " + device.getBluetoothClass().getDeviceClass());
                                EventBus.getInstance().post(new OnBluetoothDeviceFoundEvent(new Device(device.getName(), device.getAddress(), uuids, device.getBluetoothClass().getDeviceClass(), false, false)));
                            }
                        }
                        else {
                            System.out.println("Device Name: " + device.getName() + ", type: " + device.getBluetoothClass().getDeviceClass());
                            EventBus.getInstance().post(new OnBluetoothDeviceFoundEvent(new Device(device.getName(), device.getAddress(), uuids, device.getBluetoothClass().getDeviceClass(), false, false)));
                        }
                    }
                    break;
                //Scan completed
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    // After stopScan cancels discovery, wasDiscovering is still true, so the
                    // scan-finished event is still posted. A finished broadcast with the flag
                    // false posts nothing.
                    if (wasDiscovering) {
                        if (connectedDevice != null) {
                            // When discovery did not report the connected device, it is taken from
                            // the bonded map and posted as paired and connected. This way the
                            // result list includes it.
                            BluetoothDevice cDevice = m_devices.get(connectedDevice.getMacAddress());
                            if (cDevice == null) {
                                cDevice = m_pairedDevices.get(connectedDevice.getMacAddress());
                                if (cDevice != null) {
                                    ArrayList<String> uuids = null;
                                    if (cDevice.getUuids() != null && cDevice.getUuids().length > 0)
                                    {
                                        uuids = new ArrayList<>();
                                        for (int i = 0; i < cDevice.getUuids().length; i++){
                                            uuids.add(cDevice.getUuids()[i].getUuid().toString());
                                        }
                                    }
                                    m_devices.put(cDevice.getAddress(), cDevice);
                                    EventBus.getInstance().post(new OnBluetoothDeviceFoundEvent(new Device(cDevice.getName(), cDevice.getAddress(), uuids, cDevice.getBluetoothClass().getDeviceClass(), true, true)));
                                }
                            }
                        }
                        EventBus.getInstance().post(new OnBluetoothScanFinishedEvent(true));
                    }
                    // Reset in every case, so each started or cancelled scan produces at most one
                    // scan-finished event.
                    wasDiscovering = false;
                    break;
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    // The proxy is requested again so serviceListener refreshes mBluetoothA2dp and
                    // connectedDevice; that update arrives after this method returns.
                    m_BluetoothAdapter.getProfileProxy(_context, serviceListener, BluetoothProfile.A2DP);
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null && m_BluetoothAdapter != null)
                    {
                        // Any ACL link sets connectedDevice, not only A2DP links, and it replaces
                        // whatever device was there before.
                        connectedDevice = new Device(device.getName(), device.getAddress(), null, device.getBluetoothClass().getDeviceClass(), true, true);

                        if (connectedDeviceCallback != null)
                            connectedDeviceCallback.callback(new Device(device.getName(), device.getAddress(), null, device.getBluetoothClass().getDeviceClass(), true, true));
                        // Answers true for any ACL connection, whichever call stored iPairDevice
                        // last.
                        if(iPairDevice != null)
                            iPairDevice.callback(true);
                        // The music stream's maximum index is used as the index for the Bluetooth
                        // SCO stream, with no flags, so no UI is shown.
                        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
                        if (audioManager != null) {
                            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            audioManager.setStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO, maxVolume, 0);
                        }
                    }
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    m_BluetoothAdapter.getProfileProxy(_context, serviceListener, BluetoothProfile.A2DP);
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (connectedDevice != null && connectedDevice.getMacAddress() != null) {
                        // connectedDevice is cleared only when the disconnected address matches
                        // it. A disconnect of another device leaves it unchanged.
                        if (connectedDevice.getMacAddress().equals(device.getAddress()))
                            connectedDevice = null;
                    }
                    if (connectedDeviceCallback != null)
                        connectedDeviceCallback.callback(new Device(device.getName(), device.getAddress(), null, device.getBluetoothClass().getDeviceClass(), true, false));
                    // A disconnect also answers the stored callback with true.
                    if(iPairDevice != null)
                        iPairDevice.callback(true);
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    switch(device.getBondState())
                    {
                        case BluetoothDevice.BOND_BONDING:

                            Log.d("BlueToothTestActivity","it is pairing");
                            break;
                        // BOND_BONDED answers true. BOND_NONE answers false, both for failed
                        // bonding and for a bond that unpairDevice removed successfully.
                        case BluetoothDevice.BOND_BONDED:

                            Log.d("BlueToothTestActivity","finish");
                            if(iPairDevice != null)
                                iPairDevice.callback(true);
                            break;
                        case BluetoothDevice.BOND_NONE:

                            Log.d("BlueToothTestActivity","cancel");
                            if(iPairDevice != null)
                                iPairDevice.callback(false);
                            break;
                        default:
                            break;
                    }
                    break;
	        }
	    }
	};
	//#endregion
	
	//#region "Variables"
	private HashMap<String, BluetoothDevice> m_devices = new HashMap<>();
	private HashMap<String, BluetoothDevice> m_pairedDevices = new HashMap<>();
	//#endregion

    private BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceDisconnected(int profile)
        {
            // Losing the proxy also forgets the connected device until a new proxy or ACL
            // broadcast sets it again.
            mBluetoothA2dp = null;
            connectedDevice = null;
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy)
        {
            mBluetoothA2dp = (BluetoothA2dp) proxy;

            // When several devices are connected, the last one in the proxy's list becomes
            // connectedDevice.
            for (BluetoothDevice device : mBluetoothA2dp.getConnectedDevices()) {
                if (proxy.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED)
                    connectedDevice = new Device(device.getName(), device.getAddress(), null, device.getBluetoothClass().getDeviceClass(), true, true);
                Log.i("onServiceConnected","|" + device.getName() + " | " + device.getAddress() + " | " + mBluetoothA2dp.getConnectionState(device) + "(connected = " + (mBluetoothA2dp.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) + ")");
            }
        }
    };

	//#region "Threads"
	/**
	 * Opens the RFCOMM socket to the device, answers the callback with the result, sends the
	 * heartbeat and then posts everything the device sends until the socket closes.
	 */
	private class BluetoothConnectThread extends Thread {
		private final BluetoothDevice device;
		private final UUID uuid;
		private final String heartbeat;
		private final PairCallback<Boolean> callback;

		BluetoothConnectThread(BluetoothDevice _device, UUID _uuid, String _heartbeat, PairCallback<Boolean> _callback) {
			device = _device;
			uuid = _uuid;
			heartbeat = _heartbeat;
			callback = _callback;
		}

		@Override
		public void run() {
			try {
				// The socket is static and assigned before connect blocks. A cancel from another
				// thread can therefore close it mid-connect, which throws here and answers false.
				mSocket = device.createRfcommSocketToServiceRecord(uuid);
				mSocket.connect();
			} catch (IOException ex) {
				Log.e("connectToDevice", "Unable to connect. " + ex);
				// Closes the half-open socket before reporting failure.
				cancel();
				callback.callback(false);
				return;
			}
			// The callback runs on this worker thread, not on the caller's thread.
			callback.callback(true);
			if (heartbeat != null) {
				write(heartbeat);
			}
			// Each read is posted as its own event, so one message can arrive in pieces. For
			// example, 1500 bytes might come as events of 1024 and 476 bytes.
			byte[] buffer = new byte[1024];
			try {
				InputStream inputStream = mSocket.getInputStream();
				int length;
				// read returns -1 at end of stream; closing the socket makes it throw instead, and
				// the catch below ends the thread.
				while ((length = inputStream.read(buffer)) != -1) {
					EventBus.getInstance().post(new OnBluetoothDataReadEvent(new String(buffer, 0, length)));
				}
			} catch (IOException ex) {
				Log.d("connectToDevice", "Connection closed. " + ex);
			}
		}

		/**
		 * Encodes with the platform default charset. It can run on the caller's thread and on this
		 * thread at once, with no locking.
		 */
		void write(String _value) {
			try {
				if (mSocket != null) {
					mSocket.getOutputStream().write(_value.getBytes());
				}
			} catch (IOException ex) {
				Log.e("writeToDevice", "Unable to write. " + ex);
			}
		}

		void cancel() {
			try {
				if (mSocket != null) {
					mSocket.close();
				}
			} catch (IOException ex) {
				Log.e("disconnectFromDevice", "Unable to close the socket. " + ex);
			}
		}
	}

	/**
	 * Bonds with a device or removes its bond. The bond broadcasts answer the request; a request
	 * that the adapter refuses at once is answered with false here.
	 */
	private class BluetoothPairThread extends Thread {
		/**
		 * Not final because pair replaces it with the device it is given.
		 */
		private BluetoothDevice device;
		private final PairCallback<Boolean> callback;

		BluetoothPairThread(BluetoothDevice _device, PairCallback<Boolean> _callback) {
			device = _device;
			callback = _callback;
		}

		@Override
		public void run() {
			pair(device);
		}

		void pair(BluetoothDevice _device) {
			device = _device;
			// createBond returning false means the request was refused at once. True only means
			// bonding started, and the result comes later as a bond broadcast.
			if (!_device.createBond() && callback != null) {
				callback.callback(false);
			}
		}

		void unpair(BluetoothDevice _device) {
			try {
				// removeBond is not part of the public API, so it is looked up by reflection. A
				// false result answers the callback directly, while success arrives later as
				// BOND_NONE.
				Method removeBond = BluetoothDevice.class.getMethod("removeBond");
				if (!(Boolean) removeBond.invoke(_device) && callback != null) {
					callback.callback(false);
				}
			} catch (ReflectiveOperationException ex) {
				Log.e("unpairDevice", "Unable to invoke removeBond. " + ex);
			}
		}
	}
	//#endregion
}
