package com.Renrivo.android.slitte.web;

import android.app.Activity;

import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;

/**
 * What the call factories need of the web view whose page calls them.
 */
public interface IChaynsWebView {

    Activity getActivity();

    Tab getTab();

    /**
     * Stores the callback that later answers the page's pending call of the given kind.
     */
    void setCallback(ChaynsWebViewCallback key, IValueCallback<?> callback);

    void enableBluetoothScan(boolean enabled);

    /**
     * True also drops cached disk files, as WebView.clearCache does.
     */
    void clearCache(boolean includeDiskFiles);

    void reload();
}
