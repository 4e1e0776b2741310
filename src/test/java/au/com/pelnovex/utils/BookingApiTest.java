/*
 * Base class for Robolectric tests that talk to the local BookingApiServer. The server is started
 * before each test class, but start() returns early once it is running, so all classes share one
 * server.
 */
package au.com.pelnovex.utils;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import booking.BookingApiServer;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public abstract class BookingApiTest {
    @BeforeClass
    public static void startServer() throws Exception {
        BookingApiServer.start();
    }

    /** Lets the main looper deliver Volley's answers until done */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Runs up to 1000 rounds, each running the main looper's queued tasks (where Volley's
        // answers arrive) and then sleeping 10 ms. That gives roughly ten seconds before the
        // assertion fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no answer in time", done.getAsBoolean());
    }
}
