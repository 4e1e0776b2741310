package au.com.pelnovex.pelnovex;

import android.app.Activity;
import android.widget.TextView;

import au.com.pelnovex.utils.BookingApiTest;
import au.com.pelnovex.utils.PrefStore;

import org.junit.Test;

/**
 * The start command (no test, so not in the test run): signs in on the launcher screen, prints what it shows
 */
public class StartApp extends BookingApiTest {

    @Test
    public void run() throws Exception {
        Activity screen = AuthActivityTest.signIn(System.getProperty("email"), System.getProperty("password"));
        System.out.println(screen.isFinishing()
                ? "Signed in: the screen closed, token " + PrefStore.getAuthToken(screen) + " stored"
                : "The screen shows: " + ((TextView) screen.findViewById(R.id.message)).getText());
    }
}
