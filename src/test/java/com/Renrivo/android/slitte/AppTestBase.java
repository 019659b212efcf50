/*
 * Lets each Robolectric test start the app's activities through their full lifecycle, follow the
 * activity that one of them started, and wait for work done on other threads. Each activity
 * started through start is recorded and torn down after the test. The Bluetooth manager singleton
 * is cleared before each test.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.Renrivo.android.slitte.manager.BluetoothManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app's activities as Android would and ends them after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void newBluetoothManager() throws Exception {
        // Clears the singleton by reflection so the next getInstance call builds a new manager;
        // otherwise a socket, scan or listener from an earlier test would carry over.
        java.lang.reflect.Field instance = BluetoothManager.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void endActivities() {
        for (ActivityController<?> controller : started) {
            // Moves each activity from resumed back through pause, stop and destroy, so its
            // teardown code runs before the next test.
            controller.pause().stop().destroy();
        }
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Starts the activity that the given one started last, as Android would. */
    protected Activity startNext(Activity from) throws Exception {
        // Taking the intent removes it from the shadow's queue, so a second call gets the next
        // one; it is null when nothing was started.
        Intent next = shadowOf(from).getNextStartedActivity();
        return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** Runs the main thread's tasks until the condition holds (other threads answer meanwhile). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds with a 10 ms sleep each, about five seconds; the final assert
        // fails the test if the condition still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
