package gov.syrotor.cspro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Runs the main looper until work done on other threads (AsyncTasks, server threads) has come
 * back to it.
 */
public final class MainLooper {

    private MainLooper() {
    }

    public static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // The wait gives up after 60 seconds of wall time and fails the test, naming what it
        // waited for.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Idling runs the tasks that other threads posted back to the main looper. The sleep
            // gives those threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
