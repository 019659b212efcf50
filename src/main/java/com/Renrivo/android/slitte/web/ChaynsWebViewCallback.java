package com.Renrivo.android.slitte.web;

/**
 * The answers that a web view hands to its page's pending calls.
 */
public enum ChaynsWebViewCallback {
    /**
     * Keys for IChaynsWebView.setCallback, one per kind of pending answer.
     */
    BLUETOOTH,
    BLUETOOTH_CONNECT,
    BLUETOOTH_WRITE,
    BLUETOOTH_ENABLED,
    CLOSE_INTERNAL
}
