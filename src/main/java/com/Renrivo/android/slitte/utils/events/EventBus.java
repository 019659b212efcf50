package com.Renrivo.android.slitte.utils.events;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * The app's one event bus. Events are delivered on the main thread, whichever thread posts them.
 */
public class EventBus {
    private static final EventBus INSTANCE = new EventBus();
    /**
     * Otto's Bus checks that it is used on the main thread, so register and unregister must be
     * called there too.
     */
    private final Bus bus = new Bus();

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public void register(Object subscriber) {
        bus.register(subscriber);
    }

    public void unregister(Object subscriber) {
        bus.unregister(subscriber);
    }

    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bus.post(event);
        } else {
            // Posts from other threads are delivered later on the main looper, not at once.
            new Handler(Looper.getMainLooper()).post(() -> bus.post(event));
        }
    }
}
