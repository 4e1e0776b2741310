/*
 * getBody joins every field and file part into one byte array, separated by boundary lines.
 * Headers come only from the map given to the constructor. The listener receives the raw
 * NetworkResponse without any parsing.
 */
package au.com.pelnovex.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * multipart/form-data POST: getParams as fields, getByteData as file parts
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {
    /**
     * The boundary is fixed for each request, so getBodyContentType and getBody agree on it. It
     * must not occur inside any part's content, because the receiver splits the body on it.
     */
    private final String boundary = "pelnovex" + System.currentTimeMillis();
    private final Map<String, String> headers;
    private final Response.Listener<NetworkResponse> listener;

    public VolleyMultipartRequest(String url, Map<String, String> headers,
                                  Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.headers = headers;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Fields are written before files. getParams must be overridden to return a map, because
        // Volley's default returns null. With boundary B, the field caption=Beach becomes
        // "--B\r\nContent-Disposition: form-data; name="caption"\r\n\r\nBeach\r\n".
        for (Map.Entry<String, String> param : getParams().entrySet()) {
            writePart(body, param.getKey(), null, param.getValue().getBytes(StandardCharsets.UTF_8));
        }
        for (Map.Entry<String, DataPart> part : getByteData().entrySet()) {
            writePart(body, part.getKey(), part.getValue(), part.getValue().content);
        }
        // The closing delimiter is the boundary followed by two hyphens. After a photo part, the
        // body ends "...<png bytes>\r\n--B--\r\n".
        byte[] end = ("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        body.write(end, 0, end.length);
        return body.toByteArray();
    }

    private void writePart(ByteArrayOutputStream body, String name, DataPart file, byte[] content) {
        // A file part adds a filename and a Content-Type line, for example name="photo";
        // filename="myImage.png" followed by Content-Type: image/png.
        String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
                + (file != null ? "; filename=\"" + file.fileName + "\"\r\nContent-Type: " + file.type : "") + "\r\n\r\n";
        byte[] headBytes = head.getBytes(StandardCharsets.UTF_8);
        body.write(headBytes, 0, headBytes.length);
        body.write(content, 0, content.length);
        body.write('\r');
        body.write('\n');
    }

    /**
     * By default there are no file parts, so a request that doesn't override this method sends
     * fields only.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        return new HashMap<>();
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The null cache entry keeps the response out of Volley's cache.
        return Response.success(response, null);
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }

    public static class DataPart {
        final String fileName;
        final byte[] content;
        final String type;

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }
    }
}
