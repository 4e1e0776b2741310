/*
 * Static helpers: a logcat logger, a URL builder that adds a parameter map as a query string, and
 * a renderer that turns any Drawable into PNG bytes.
 */
package au.com.pelnovex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Map;

public class Common {

    public static void printLog(String msg) {
        Log.d("Pelnovex", msg);
    }

    /**
     * The url with the params as its query
     */
    public static String generateURL(String url, Map<String, Object> params) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                // Each value is turned into text by String.valueOf and percent-encoded by
                // appendQueryParameter. For example, {guests=2} added to ".../rooms" gives
                // ".../rooms?guests=2", and a null value becomes the text "null". With a null map,
                // no query is added. The order of the parameters is the map's iteration order.
                builder.appendQueryParameter(param.getKey(), String.valueOf(param.getValue()));
            }
        }
        return builder.build().toString();
    }

    /**
     * The drawable as PNG bytes, whatever the upload's type
     */
    public static byte[] getFileDataFromDrawable(Context ctx, Drawable drawable, int type) {
        // A drawable with no intrinsic size, such as a ColorDrawable, reports -1. Clamping that to
        // 1 gives a 1x1 bitmap, because createBitmap throws for sizes below 1.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Bounds must be set before draw, or the drawable paints into its old bounds.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }
}
