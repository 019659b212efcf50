// Stand-in for the pages' call library: how a call answers the page.
package com.Renrivo.android.chayns.calls.data;

public interface Callback<T> {
    void callback(T value);
}
