/*
 * Generic callback that receives one value of type T.
 */
package com.Renrivo.android.bluetooth.events;

public interface PairCallback<T> {
    void callback(T value);
}
