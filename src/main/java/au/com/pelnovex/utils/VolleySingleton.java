/*
 * Holds one started Volley RequestQueue, created on the first getInstance call. Its disk cache is
 * in the "volley" folder of that first context's cache directory. Later contexts are ignored, and
 * the cache directory is the only thing read from the context.
 */
package au.com.pelnovex.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/** One request queue for the whole app */
public class VolleySingleton {
    private static VolleySingleton instance;
    private final RequestQueue requestQueue;

    private VolleySingleton(Context ctx) {
        requestQueue = new RequestQueue(new DiskBasedCache(new File(ctx.getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack()));
        // start() launches the cache and network dispatcher threads. Answers are delivered on the
        // main looper, so tests must idle that looper to receive them.
        requestQueue.start();
    }

    public static synchronized VolleySingleton getInstance(Context ctx) {
        if (instance == null) {
            instance = new VolleySingleton(ctx);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        requestQueue.add(req);
    }
}
