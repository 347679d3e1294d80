/*
 * Test helpers that pump the main looper while tests wait. until polls a condition about every 20
 * ms for up to 20 s, settle pumps for a fixed time, and backgroundTasksDone blocks until the
 * serial AsyncTask queue has drained.
 */
package evtetra.android.hireadroid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Lets the app's AsyncTasks and loaders finish: runs the main looper's posted work until a
 * condition holds.
 */
public final class Waits {

    private Waits() {
    }

    public static void until(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                // Runs everything posted to the main looper so far, so results handed over from
                // background threads reach the UI before the check.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    // fail throws an AssertionError, which is not an Exception, so it passes the
                    // catch below unwrapped; exceptions from the condition or from sleep are
                    // wrapped instead.
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper for a while, for work that shows no sign when it is done. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Lets the app's AsyncTasks, which run one after another, end in this test: run later, they
     * would write into the next test's database.
     */
    public static void backgroundTasksDone() {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so the count-down runs only after
        // every task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            if (!done.await(30, TimeUnit.SECONDS)) {
                fail("background tasks still running");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
