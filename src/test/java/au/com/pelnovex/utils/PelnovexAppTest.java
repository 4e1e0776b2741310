/*
 * Checks the application's start-up against the FirebaseInstanceId stub. The token the stub hands
 * out must end up in PrefStore, a failed look-up must store nothing, and getDefaultTracker must
 * keep returning the same object.
 */
package au.com.pelnovex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PelnovexAppTest {
    private final PelnovexApp app = (PelnovexApp) RuntimeEnvironment.getApplication();

    @Test
    public void startStoresDeviceTokenAndHandsOutOneTracker() {
        // Idling first lets the start-up's queued main-looper work run before the stored token is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), PrefStore.getDeviceId(app));
        assertSame(app.getDefaultTracker(), app.getDefaultTracker());
    }

    @Test
    public void failedTokenLookUpStoresNothing() {
        shadowOf(Looper.getMainLooper()).idle();
        PrefStore.setDeviceId(app, "");
        FirebaseInstanceId.failure = new IOException("SERVICE_NOT_AVAILABLE");
        app.onCreate();
        // failure is static and would make later look-ups fail as well, so it is cleared right
        // after onCreate. The test relies on onCreate having asked for the token by then.
        FirebaseInstanceId.failure = null;
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", PrefStore.getDeviceId(app));
    }
}
