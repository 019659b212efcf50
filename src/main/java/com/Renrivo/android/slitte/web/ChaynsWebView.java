/*
 * WebView with JavaScript enabled that remembers its tab and keeps one callback per
 * ChaynsWebViewCallback key, to which results and Bluetooth bus events are delivered. It joins the
 * event bus when built and leaves it in destroy, so it gets events only while alive. Found
 * devices, errors and scan-finished flags all go to the BLUETOOTH key, read data to
 * BLUETOOTH_WRITE and the enabled state to BLUETOOTH_ENABLED.
 */
package com.Renrivo.android.slitte.web;

import android.app.Activity;
import android.webkit.WebView;

import com.Renrivo.android.bluetooth.events.OnBluetoothDataReadEvent;
import com.Renrivo.android.bluetooth.events.OnBluetoothDeviceFoundEvent;
import com.Renrivo.android.bluetooth.events.OnBluetoothEnabledEvent;
import com.Renrivo.android.bluetooth.events.OnBluetoothErrorEvent;
import com.Renrivo.android.bluetooth.events.OnBluetoothScanFinishedEvent;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.manager.BluetoothManager;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.squareup.otto.Subscribe;

import java.util.EnumMap;
import java.util.Map;

/**
 * Shows a tab's page and keeps one pending callback per key for the page's calls. Bluetooth events
 * are answered on their keys while the view lives.
 */
public class ChaynsWebView extends WebView implements IChaynsWebView {
    /**
     * The EnumMap holds at most one callback per key; setting a key again replaces the previous
     * one.
     */
    private final Map<ChaynsWebViewCallback, IValueCallback<?>> callbacks = new EnumMap<>(ChaynsWebViewCallback.class);
    private Tab tab;

    public ChaynsWebView(Activity activity) {
        super(activity);
        getSettings().setJavaScriptEnabled(true);
        EventBus.getInstance().register(this);
    }

    @Override
    public Activity getActivity() {
        // The only constructor takes an Activity, so the cast holds.
        return (Activity) getContext();
    }

    @Override
    public Tab getTab() {
        return tab;
    }

    public void setTab(Tab tab) {
        this.tab = tab;
    }

    @Override
    public void setCallback(ChaynsWebViewCallback key, IValueCallback<?> callback) {
        callbacks.put(key, callback);
    }

    @SuppressWarnings("unchecked")
    public void callback(ChaynsWebViewCallback key, Object value) {
        // The value's type isn't checked against what the callback expects, so callers must pass
        // the right type for the key.
        IValueCallback<Object> callback = (IValueCallback<Object>) callbacks.get(key);
        // With no callback set for the key the value is dropped; a set callback stays and can fire
        // again.
        if (callback != null) {
            callback.callback(value);
        }
    }

    @Override
    public void enableBluetoothScan(boolean enabled) {
        if (enabled) {
            // Null keeps any earlier connection callback in place while the scan uses the
            // listener.
            BluetoothManager.getInstance().registerListener(true, null);
            BluetoothManager.getInstance().startScan();
        } else {
            // Stopping the scan leaves the listener registered.
            BluetoothManager.getInstance().stopScan();
        }
    }

    @Subscribe
    public void onDeviceFound(OnBluetoothDeviceFoundEvent event) {
        callback(ChaynsWebViewCallback.BLUETOOTH, event.getDevice());
    }

    @Subscribe
    public void onError(OnBluetoothErrorEvent event) {
        callback(ChaynsWebViewCallback.BLUETOOTH, event.getError());
    }

    @Subscribe
    public void onScanFinished(OnBluetoothScanFinishedEvent event) {
        callback(ChaynsWebViewCallback.BLUETOOTH, event.isFinished());
    }

    @Subscribe
    public void onDataRead(OnBluetoothDataReadEvent event) {
        callback(ChaynsWebViewCallback.BLUETOOTH_WRITE, event.getData());
    }

    @Subscribe
    public void onBluetoothEnabled(OnBluetoothEnabledEvent event) {
        callback(ChaynsWebViewCallback.BLUETOOTH_ENABLED, event.isEnabled());
    }

    @Override
    public void destroy() {
        // Leaves the bus before the WebView is torn down, so no event arrives during destruction.
        EventBus.getInstance().unregister(this);
        super.destroy();
    }
}
