/*
 * Runs RestClient against the local BookingApiServer. The callbacks record the last success, the
 * last error and the HTTP method of each answer. Each test fires requests, waits with await, then
 * checks the echoed request, PrefStore, started activities and toasts.
 */
package au.com.pelnovex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;

import au.com.pelnovex.pelnovex.AuthActivity;

import com.android.volley.*;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RestClientTest extends BookingApiTest {
    private static final String API = "https://api.booking-app.example/api/";
    private Boolean signedIn;
    private JSONObject success;
    private String error;
    /**
     * Collects the method of every successful answer, so a test can wait for several requests
     * fired without waiting on each one.
     */
    private final StringBuilder answered = new StringBuilder();
    /** A screen is the RestClient's context, as in the app */
    private final Activity screen = Robolectric.buildActivity(AuthActivity.class).setup().get();
    private final RestClient client = new RestClient(screen, new RestClient.VolleyCallback() {
        @Override
        public void onSuccess(JSONObject obj) {
            success = obj;
            answered.append(obj.optString("method"));
        }

        @Override
        public void onError(VolleyError volleyError, String title, String msg) {
            error = title + ": " + msg;
        }
    });
    private final RestClient.AuthCallback authCallback = new RestClient.AuthCallback() {
        @Override
        public void onResponse(boolean status, String msg) {
            signedIn = status;
        }
    };

    /**
     * Clears success but not error, so a caller that needs a fresh error must reset it first. The
     * wait ends on either result. Every call sends guests=2.
     */
    private JSONObject fire(String type, String path) throws Exception {
        success = null;
        client.fireAPI(type, API + path, Collections.singletonMap("guests", 2));
        await(() -> success != null || error != null);
        return success;
    }

    private void uploadPhoto() throws Exception {
        success = null;
        ColorDrawable photo = new ColorDrawable(0xff2040c0);
        // The solid-colour drawable has no intrinsic size, so it is rendered as a 1x1 PNG and sent
        // with one caption field. The same bytes are rebuilt locally for comparison.
        client.fireMultiPartAPI(photo, API + "photo", Collections.singletonMap("caption", "Beach"), 1);
        await(() -> success != null);
        byte[] png = Common.getFileDataFromDrawable(screen, photo, 1);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        JSONObject file = success.getJSONArray("files").getJSONObject(0);
        // The server reports the file part's size, so a match with png.length shows that the PNG
        // arrived byte for byte.
        assertEquals("{\"caption\":\"Beach\"} photo myImage.png image/png " + png.length, success.getString("fields")
                + " " + file.getString("name") + " " + file.getString("filename") + " " + file.getString("type")
                + " " + file.getInt("size"));
    }

    @Test
    public void signsInWithFacebook() throws Exception {
        // Storing "old" first lets the test show that FbAuthAPI leaves the stored password empty,
        // while it saves the email, both names, the fb id and a token.
        PrefStore.setPassword(screen, "old");
        client.FbAuthAPI("carl@example.com", "Carl", "Doe", "fb-42", "", authCallback);
        await(() -> signedIn != null);
        assertEquals("[carl@example.com, , Carl, Doe, fb-42, 36]", Arrays.asList(PrefStore.getEmail(screen),
                PrefStore.getPassword(screen), PrefStore.getFirstName(screen), PrefStore.getLastName(screen),
                PrefStore.getFbId(screen), PrefStore.getAuthToken(screen).length()).toString());
    }

    @Test
    public void getSendsParamsAsQueryOthersAsJsonBody() throws Exception {
        client.authAPI("anna@example.com", "anna-secret", authCallback);
        await(() -> signedIn != null);
        // The server echoes what it received: GET carries the params as the query guests=2, and
        // POST carries them as the JSON body {"guests":2}.
        assertEquals("GET guests=2", fire("get", "rooms").getString("method") + " " + success.getString("query"));
        assertEquals("POST {\"guests\":2}", fire("post", "rooms").getString("method") + " " + success.getString("body"));
    }

    @Test
    public void uploadsPhotoAsMultipart() throws Exception {
        client.authAPI("anna@example.com", "anna-secret", authCallback);
        await(() -> signedIn != null);
        uploadPhoto();
        assertNull(error);
    }

    @Test
    public void expiredTokenIsRenewedAndRequestResent() throws Exception {
        PrefStore.setEmail(screen, "anna@example.com");
        PrefStore.setPassword(screen, "anna-secret");
        // Only credentials are stored, with no token, so both requests are refused at first. The
        // wait below needs both methods answered, which expects RestClient to sign in again and
        // resend each request.
        client.fireAPI("get", API + "rooms", null);
        fire("put", "profile");
        await(() -> answered.indexOf("GET") >= 0 && answered.indexOf("PUT") >= 0);
        // An invalid token, now with an fb id stored as well, must be replaced during the upload,
        // and no error may be reported.
        PrefStore.setAuthToken(screen, "expired");
        PrefStore.setFbId(screen, "fb-42");
        uploadPhoto();
        assertNotEquals("expired", PrefStore.getAuthToken(screen));
        assertNull(error);
    }

    @Test
    public void unauthorizedIsOnlyReportedWithoutEmailElseFailedRenewalOpensLogin() throws Exception {
        // With no email stored, the refusal only reaches the error callback, and no screen is
        // opened.
        fire("delete", "rooms/3");
        assertNull(shadowOf(screen).getNextStartedActivity());
        PrefStore.setEmail(screen, "anna@example.com");
        // An email is stored but no password, so renewal is refused. The test expects the server's
        // message, a session cleared down to the device id ("device-1" with an empty email),
        // AuthActivity started and a toast.
        PrefStore.setDeviceId(screen, "device-1");
        error = null;
        fire("get", "rooms");
        assertEquals("Error: Session expired, sign in again", error);
        assertEquals("device-1", PrefStore.getEmail(screen) + PrefStore.getDeviceId(screen));
        assertEquals(AuthActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Login required", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachErrorKindHasItsMessageAndServerMsgOverridesIt() {
        VolleyError[] errors = {new TimeoutError(), new AuthFailureError(), new ServerError(), new NoConnectionError(),
                new ParseError(), new VolleyError(),
                new ServerError(new NetworkResponse(500, "{\"msg\":\"Room taken\"}".getBytes(), false, 0, null))};
        StringBuilder messages = new StringBuilder();
        for (VolleyError volleyError : errors) {
            // Calls the error handler directly, with no network. The regex keeps the two words
            // after "Error: ", so a message starting "Server Timeout." adds "Server Timeout.|".
            // The last error's body msg is expected to replace the default text.
            client.handleVolleyError(volleyError, null);
            messages.append(error.replaceAll("Error: (\\S+ \\S+).*", "$1|"));
        }
        assertEquals("Server Timeout.|Authentication error.|Server not|Network is|Server response|Some error|Room taken|",
                messages.toString());
    }
}
