/*
 * Bridges the web view's Bluetooth calls to the shared BluetoothManager and answers each caller
 * through its call-layer Callback. Calls that expect a later answer first register an
 * IValueCallback on the web view under a ChaynsWebViewCallback key, then start the manager
 * operation. Connect, pair and unpair all register under the same BLUETOOTH_CONNECT key. Device
 * results from the manager are converted by answerDevice into BluetoothDevice data objects.
 * Scanning runs through the web view and starts only once location permission is granted.
 */
package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.bluetooth.events.ConnectedDeviceCallback;
import com.Renrivo.android.bluetooth.models.Device;
import com.Renrivo.android.chayns.calls.data.BluetoothDevice;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.BluetoothFactory;
import com.Renrivo.android.slitte.manager.BluetoothManager;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;

public class ChaynsBluetoothFactory implements BluetoothFactory {

    /**
     * Written only by pair and unpair, just before it is handed to the manager, so it always holds
     * the caller's callback from the latest of those two calls.
     */
    private Callback<Boolean> pairCallback;
    private IChaynsWebView webView;

    public ChaynsBluetoothFactory(IChaynsWebView webView){
        this.webView = webView;
    }

    @Override
    public boolean isBluetoothEnabled() {
        return BluetoothManager.getInstance().isBluetoothEnabled();
    }

    @Override
    public void connectBluetoothDevice(String mac, String uuid, String heartbeat, final Callback<Boolean> callback) {
        // The same caller callback is also passed straight to the manager below, so the answer can
        // arrive through the web view's BLUETOOTH_CONNECT callback or directly from the manager.
        webView.setCallback(ChaynsWebViewCallback.BLUETOOTH_CONNECT, new IValueCallback<Boolean>() {
            @Override
            public void callback(Boolean aBoolean) {
                callback.callback(aBoolean);
            }
        });
        BluetoothManager.getInstance().connect(mac,uuid,heartbeat,callback);
    }

    @Override
    public void disconnectBluetoothDevice(Callback<Boolean> callback) {
        BluetoothManager.getInstance().disconnectFromDevice(callback);
    }

    @Override
    public void scanForBluetoothDevices(final Callback<Object> callback) {
        // Without location permission nothing is registered, the scan is not started and the
        // caller's callback is never invoked.
        PermissionManager.checkPermission(webView.getActivity(), PermissionManager.PERMISSIONS.LOCATION, new IValueCallback<Boolean>() {
            @Override
            public void callback(Boolean aBoolean) {
                if(aBoolean) {
                    webView.setCallback(ChaynsWebViewCallback.BLUETOOTH, new IValueCallback<Object>() {
                        @Override
                        public void callback(Object value) {
                            // Found devices reach the caller as BluetoothDevice objects; any other
                            // value is passed on unchanged.
                            if (value instanceof Device) {
                                answerDevice(callback).callback((Device) value);
                            } else {
                                callback.callback(value);
                            }
                        }
                    });
                    // The listener is registered before the scan is switched on; stopBluetoothScan
                    // switches it off again through the same web view.
                    webView.enableBluetoothScan(true);
                }
            }
        });
    }

    @Override
    public void pairBluetoothDevice(String mac, final Callback<Boolean> callback) {
        this.pairCallback = callback;
        webView.setCallback(ChaynsWebViewCallback.BLUETOOTH_CONNECT, new IValueCallback<Boolean>() {
            @Override
            public void callback(Boolean aBoolean) {
                callback.callback(aBoolean);
            }
        });
        // pairCallback is the same object as callback here, since it was assigned at the start of
        // this method.
        BluetoothManager.getInstance().pair(mac, pairCallback);
    }

    @Override
    public void unpairBluetoothDevice(String mac, final Callback<Boolean> callback) {
        pairCallback = callback;
        webView.setCallback(ChaynsWebViewCallback.BLUETOOTH_CONNECT, new IValueCallback<Boolean>() {
            @Override
            public void callback(Boolean aBoolean) {
                callback.callback(aBoolean);
            }
        });
        BluetoothManager.getInstance().unpair(mac, pairCallback);
    }

    @Override
    public void stopBluetoothScan() {
        webView.enableBluetoothScan(false);
    }

    @Override
    public void writeToBluetoothDevice(String data, final Callback<Object> callback) {
        webView.setCallback(ChaynsWebViewCallback.BLUETOOTH_WRITE, new IValueCallback<Object>() {
            @Override
            public void callback(Object value) {
                callback.callback(value);
            }
        });
        // write takes no callback, so its result reaches the caller only through the
        // BLUETOOTH_WRITE registration above.
        BluetoothManager.getInstance().write(data);
    }

    @Override
    public void enabledBluetooth(final Callback<Boolean> callback) {
        webView.setCallback(ChaynsWebViewCallback.BLUETOOTH_ENABLED, new IValueCallback<Boolean>() {
            @Override
            public void callback(Boolean aBoolean) {
                callback.callback(aBoolean);
            }
        });
        // The manager needs the activity to ask for Bluetooth to be switched on; the outcome comes
        // back through BLUETOOTH_ENABLED.
        BluetoothManager.getInstance().enableBluetooth(webView.getActivity());

    }

    @Override
    public void startBluetoothConnectionListener(boolean enabled, Callback<Object> callback) {
        // When enabled is false a null listener is passed and the caller's callback is not used.
        BluetoothManager.getInstance().registerListener(enabled, enabled ? answerDevice(callback) : null);
    }

    @Override
    public void getConnectedBluetoothDevice(Callback<Object> callback) {
        BluetoothManager.getInstance().getCurrentDevice(answerDevice(callback));
    }

    /**
     * Copies the name, MAC address, UUIDs, type and the paired and connected flags into a
     * BluetoothDevice, so callers only ever see the call-layer type.
     */
    private static ConnectedDeviceCallback answerDevice(final Callback<Object> callback) {
        return new ConnectedDeviceCallback() {
            @Override
            public void callback(Device device) {
                callback.callback(new BluetoothDevice(device.getName(), device.getMacAddress(), device.getUUIDS(), device.getType(), device.isPaired(), device.isConnected()));
            }
        };
    }
}
