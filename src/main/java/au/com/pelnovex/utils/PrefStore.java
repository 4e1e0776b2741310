/*
 * Keeps session and device values as strings in the app's private "pelnovex" SharedPreferences
 * file. Every public getter and setter goes through the three private helpers, which look the file
 * up by name on each call.
 */
package au.com.pelnovex.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user and the device token; getters give "" when unset
 */
public class PrefStore {

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("pelnovex", Context.MODE_PRIVATE);
    }

    private static String get(Context ctx, String key) {
        return prefs(ctx).getString(key, "");
    }

    private static void set(Context ctx, String key, String value) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // get right after a set already sees the new value. A null value removes the key, so the
        // getter then gives "".
        prefs(ctx).edit().putString(key, value).apply();
    }

    public static String getDeviceId(Context ctx) { return get(ctx, "device_id"); }
    public static void setDeviceId(Context ctx, String deviceId) { set(ctx, "device_id", deviceId); }
    public static String getAuthToken(Context ctx) { return get(ctx, "auth_token"); }
    public static void setAuthToken(Context ctx, String token) { set(ctx, "auth_token", token); }
    public static String getEmail(Context ctx) { return get(ctx, "email"); }
    public static void setEmail(Context ctx, String email) { set(ctx, "email", email); }
    public static String getPassword(Context ctx) { return get(ctx, "password"); }
    public static void setPassword(Context ctx, String password) { set(ctx, "password", password); }
    public static String getFirstName(Context ctx) { return get(ctx, "first_name"); }
    public static void setFirstName(Context ctx, String firstName) { set(ctx, "first_name", firstName); }
    public static String getLastName(Context ctx) { return get(ctx, "last_name"); }
    public static void setLastName(Context ctx, String lastName) { set(ctx, "last_name", lastName); }
    public static String getFbId(Context ctx) { return get(ctx, "fbid"); }
    public static void setFbId(Context ctx, String fbId) { set(ctx, "fbid", fbId); }

    /**
     * Signs the user out; the device token stays, it is the device's
     */
    public static void destroySession(Context ctx) {
        // Editor.clear() is applied before the editor's puts, whatever their call order.
        // getDeviceId still reads the committed value, because nothing changes until apply(), so
        // the token is put back. If it was never set, "" is stored for it.
        prefs(ctx).edit().clear().putString("device_id", getDeviceId(ctx)).apply();
    }
}
