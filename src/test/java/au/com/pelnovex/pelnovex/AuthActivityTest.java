/*
 * Drives the launcher screen end to end against the local BookingApiServer. signIn types the
 * credentials, taps sign in and waits. Each test then checks whether the screen closed, what
 * message it shows and what PrefStore holds.
 */
package au.com.pelnovex.pelnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import au.com.pelnovex.utils.BookingApiTest;
import au.com.pelnovex.utils.PrefStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AuthActivityTest extends BookingApiTest {

    /** Opens the launcher screen from the manifest, types, taps sign in and waits for the answer */
    public static Activity signIn(String email, String password) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class is taken from the manifest's launch intent, so the tests follow
        // whichever activity the app launches. setup() takes the activity through create, start
        // and resume so that its views exist.
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        ((TextView) screen.findViewById(R.id.email)).setText(email);
        ((TextView) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.sign_in).performClick();
        TextView message = screen.findViewById(R.id.message);
        // The wait ends on either outcome: a successful sign-in finishes the screen, and a refusal
        // fills the message view.
        await(() -> screen.isFinishing() || message.length() > 0);
        return screen;
    }

    @Test
    public void signsInAndCloses() throws Exception {
        Activity screen = signIn("ben@example.com", "ben-secret");
        assertTrue(screen.isFinishing());
        // The token is checked only by its length, because the server issues a new random UUID for
        // each sign-in.
        assertEquals("ben@example.com ben-secret 36", PrefStore.getEmail(screen) + " " + PrefStore.getPassword(screen)
                + " " + PrefStore.getAuthToken(screen).length());
    }

    @Test
    public void wrongPasswordShowsServersMessageAndStoresNothing() throws Exception {
        Activity screen = signIn("ben@example.com", "nope");
        assertEquals("false Invalid email or password", screen.isFinishing() + " "
                + ((TextView) screen.findViewById(R.id.message)).getText());
        // An empty concatenation shows that neither the token nor the email was saved after the
        // refusal.
        assertEquals("", PrefStore.getAuthToken(screen) + PrefStore.getEmail(screen));
    }
}
