/*
 * Sends JSON and multipart requests to the booking API through VolleySingleton's request queue and
 * reports results to one view callback. The two login methods post credentials, store the returned
 * token and the credentials in PrefStore, and report through an AuthCallback. fireAPI and
 * fireMultiPartAPI read that token when the request is sent and pass it as a bearer authorization
 * header. When one of them fails with 401 and an email is saved, reGenerateToken logs in again
 * with the stored email and password or Facebook ID and resends the failed request, or opens
 * AuthActivity if that login fails. Other failures go through handleVolleyError, which turns the
 * error into a title and a user-facing message.
 */
package au.com.pelnovex.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.Toast;

import au.com.pelnovex.pelnovex.AuthActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class RestClient{

    /**
     * Used again inside response listeners, for PrefStore, the request queue, starting
     * AuthActivity and the toast, so it is held for as long as requests can complete.
     */
    public Context ctx;
    /**
     * View callback for fireAPI and fireMultiPartAPI results and for every error passed to
     * handleVolleyError; it may be null, and each use checks for that.
     */
    VolleyCallback callback;

    /**
     * Api response handler
     */
    public interface VolleyCallback {
        void onSuccess(JSONObject obj);
        void onError(VolleyError error, String title, String msg);
    }

    /**
     * Auth api response handler. Used in Auth api as it is separate from base response handler
     */
    public interface AuthCallback {
        void onResponse(boolean status, String msg);
    }

    /**
     * Internal callback
     */
    private interface ErrorCallback {
        void onError(VolleyError error, String title, String msg);
    }

    public RestClient(Context ctx, VolleyCallback callback) {
        this.ctx = ctx;
        this.callback = callback;
    }

    /**
     * Email and password login; this request has no getHeaders override, so it sends no
     * authorization header. On a non-empty token it stores token, email and password, which
     * reGenerateToken later reuses, and reports true with the token. Otherwise it reports false
     * with an empty message. HTTP or network errors go through handleVolleyError, so the view
     * callback, if set, and authCallback both receive the message.
     */
    public void authAPI(final String email, final String password, final AuthCallback authCallback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        params.put("device_token", PrefStore.getDeviceId(ctx));
        params.put("device_type", "android");
        JSONObject jsonObject = new JSONObject(params);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                "https://api.booking-app.example/api/authenticate", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // optString falls back to the empty string, so a response of {} and one of
                        // {"token":""} both count as a failed login.
                        String token = response.optString("token", "");

                        Common.printLog("Auth token " + (token.isEmpty() ? "missing" : "received"));
                        if (!token.isEmpty()) {
                            PrefStore.setAuthToken(ctx, token);
                            PrefStore.setEmail(ctx, email);
                            PrefStore.setPassword(ctx, password);
                            if (authCallback != null) {
                                authCallback.onResponse(true, token);
                            }
                        } else {
                            authCallback.onResponse(false, token);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("ContentValues", "Error: " + error.getMessage());
                handleVolleyError(error, new ErrorCallback() {
                    @Override
                    public void onError(VolleyError error, String title, String msg) {
                        authCallback.onResponse(false, msg);
                    }
                });
            }
        });
        VolleySingleton.getInstance(ctx).addToRequestQueue(jsonObjReq);
    }

    /**
     * Facebook login. Phone is sent only when non-empty, and timezone is the device's zone ID,
     * such as Australia/Sydney. On success the stored password is set to empty and the Facebook ID
     * is saved, and a non-empty Facebook ID is what makes reGenerateToken renew through this
     * method instead of authAPI.
     */
    public void FbAuthAPI(final String email, final String firstName, final String lastName, final String fbid,
                          String phone, final AuthCallback authCallback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("first_name", firstName);
        params.put("last_name", lastName);
        params.put("fbid", fbid);
        params.put("device_token", PrefStore.getDeviceId(ctx));
        params.put("device_type", "android");
        params.put("timezone", TimeZone.getDefault().getID());
        if (!phone.isEmpty())
            params.put("phone", phone);

        JSONObject jsonObject = new JSONObject(params);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                "https://api.booking-app.example/api/authenticate-with-facebook", jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String token = response.optString("token", "");
                        if (!token.isEmpty()) {
                            PrefStore.setAuthToken(ctx, token);
                            PrefStore.setEmail(ctx, email);
                            PrefStore.setPassword(ctx, "");
                            PrefStore.setFirstName(ctx, firstName);
                            PrefStore.setLastName(ctx, lastName);
                            PrefStore.setFbId(ctx, fbid);
                            if (authCallback != null) {
                                authCallback.onResponse(true, token);
                            }
                        } else {
                            authCallback.onResponse(false, token);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("ContentValues", "Error: " + error.getMessage());
                handleVolleyError(error, new ErrorCallback() {
                    @Override
                    public void onError(VolleyError error, String title, String msg) {
                        authCallback.onResponse(false, msg);
                    }
                });
            }
        });
        VolleySingleton.getInstance(ctx).addToRequestQueue(jsonObjReq);
    }

    /**
     * apiType is matched ignoring case, so "Post" selects POST; a value that matches none of the
     * four keeps GET but uses apiPath unchanged. Only the "get" branch builds the URL with
     * Common.generateURL(apiPath, params); the other methods send to apiPath as given.
     */
    public void fireAPI(String apiType, String apiPath, Map<String, Object> params) {
        // One-element holder, so that the error listener, which is created inside the request's
        // own constructor call, can reach that request and resend it after a token renewal.
        final Request<?>[] lastRequest = new Request<?>[1];
        int httpMethod = Request.Method.GET;
        String url = apiPath;
        if (apiType.compareToIgnoreCase("get") == 0) {
            httpMethod = Request.Method.GET;
            url = Common.generateURL(apiPath, params);
        } else if (apiType.compareToIgnoreCase("post") == 0) {
            httpMethod = Request.Method.POST;
        } else if (apiType.compareToIgnoreCase("put") == 0) {
            httpMethod = Request.Method.PUT;
        } else if (apiType.compareToIgnoreCase("delete") == 0) {
            httpMethod = Request.Method.DELETE;
        }

        JSONObject jsonObject = null;
        // Null or empty params send no body. Non-empty params become the JSON body for every
        // method, GET included, even though GET also passes them to generateURL.
        if (params != null && !params.isEmpty()) {
            jsonObject = new JSONObject(params);
            Common.printLog("params " + jsonObject.toString());
        }

        Common.printLog(apiType + " url " + url);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(httpMethod,
                url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Common.printLog("response " + response.toString());
                        if (callback != null)
                            callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Common.printLog("inside onErrorResponse ");
                // Every error goes through reGenerateToken, which handles 401 itself and passes
                // all other errors to handleVolleyError.
                reGenerateToken(error, lastRequest[0]);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers are built each time Volley asks for them, so a request resent after
                // renewal carries the new token from PrefStore.
                return RestClient.this.getHeaders();
            }
        };
        // Assigned before the request is queued, so the error listener reads this request rather
        // than null.
        lastRequest[0] = jsonObjReq;

        //adding retry policy to retry on timeout
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        VolleySingleton.getInstance(ctx).addToRequestQueue(jsonObjReq);
    }

    /**
     * Uploads image as a PNG part named photo, together with the string params; type is passed
     * unchanged to Common.getFileDataFromDrawable. Errors take the same renewal path as fireAPI,
     * but the success body arrives as raw bytes and is parsed into JSON here.
     */
    public void fireMultiPartAPI(final Drawable image, String url, final Map<String, String> params, final int type) {
        final Request<?>[] lastMultiPartRequest = new Request<?>[1];
        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(url, getHeaders(),
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        // Bytes are decoded with the platform default charset.
                        String resultResponse = new String(response.data);
                        Common.printLog("Multipart onResponse success " + resultResponse);
                        JSONObject result = null;
                        try {
                            result = new JSONObject(resultResponse);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // The exception is wrapped in a ParseError, which has no
                            // networkResponse, so the user sees "Server response error. Please
                            // contact system admin." and onSuccess is not called.
                            handleVolleyError(new ParseError(e), null);
                            return;
                        }
                        if (callback != null)
                            callback.onSuccess(result);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        reGenerateToken(error, lastMultiPartRequest[0]);
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() {
                // The map passed to the constructor is built once, when the request is created,
                // while this override builds a new map on each call, so a resent upload carries
                // the current token.
                return RestClient.this.getHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            /*
             * Here we are passing the image as the "photo" part
             * */
            @Override
            protected Map<String, DataPart> getByteData() {
                // This local map hides the params argument and holds only the photo part; the
                // string fields come from getParams.
                Map<String, DataPart> params = new HashMap<>();
                params.put("photo", new DataPart("myImage.png", Common.getFileDataFromDrawable(ctx, image, type), "image/png"));
                return params;
            }
        };
        lastMultiPartRequest[0] = multipartRequest;
        VolleySingleton.getInstance(ctx).addToRequestQueue(multipartRequest);
    }

    /**
     * Volley error handler.
     * This checks for data in error and if any overrides message
     * If success it calls view's callback
     * @param error response
     * @param extCallback external callback to override the callback functionality, null to skip this callback
     */
    public void handleVolleyError(VolleyError error, ErrorCallback extCallback) {
        // Fallback for error types not matched below, such as a plain VolleyError.
        String message = "Some error has occurred. Please contact System Admin.";
        if (error instanceof TimeoutError) {
            //Show timeout error message
            Log.i("RestClient", "timeout");
            message = "Server Timeout. Please try again later.";
        } else if (error instanceof AuthFailureError) {
            //Error indicating that there was an Authentication Failure while performing the request
            Log.i("RestClient", "auth");
            message = "Authentication error. Please use correct credentials.";
        } else if (error instanceof ServerError) {
            //Indicates that the server responded with an error response
            Log.i("RestClient", "servererror");
            message = "Server not reachable. Please contact system admin.";
        } else if (error instanceof NetworkError || error instanceof NoConnectionError) {
            //Indicates that there was network error while performing the request
            Log.i("RestClient", "network");
            message = "Network is not available. Please check your internet connection.";
        } else if (error instanceof ParseError) {
            // Indicates that the server response could not be parsed
            Log.i("RestClient", "parse");
            message = "Server response error. Please contact system admin.";
        }

        // A response body overrides the message chosen from the error type: a non-empty "msg"
        // field in that body becomes the message. For example, a body of {"msg":"Invalid
        // password"} gives "Invalid password", while a body that is not JSON or has no msg keeps
        // the type-based message.
        if(error.networkResponse!=null && error.networkResponse.data!=null){
            String errorResp = new String(error.networkResponse.data);
            int statusCode = error.networkResponse.statusCode;
            // From here on both callbacks receive this new error, whose message is the body text,
            // so the original error subclass and its networkResponse no longer reach them.
            error = new VolleyError(errorResp);
            Log.i("RestClient", error.getMessage()+statusCode);

            String msg = "";
            try {
                JSONObject jsonObject = new JSONObject(error.getMessage());
                msg = jsonObject.getString("msg");
            } catch (JSONException e) {
            }
            
            if(!msg.isEmpty()){
                message = msg;
            }
        }
        // When both callbacks are set, both run, the view callback first.
        if (callback != null) {
            callback.onError(error, "Error", message);
        }
        if (extCallback != null) {
            extCallback.onError(error, "Error", message);
        }
    }

    /**
     * Get headers
     * @return headers map
     */
    private HashMap<String, String> getHeaders() {
        // Rebuilt on every call, so the headers always hold the token that is stored at that
        // moment.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("User-Agent", "booking_android");
        headers.put("app_id", "YOUR_APP_ID");
        String token = PrefStore.getAuthToken(ctx);
        // Example: a stored token abc gives "bearer abc"; an empty token is sent as an empty
        // authorization value.
        if(!token.isEmpty())
            token = "bearer "+token;
        headers.put("authorization", token);
        return headers;
    }

    /**
     * Regenerate token if session timed out
     * @param error
     * @param request the failed request, resent once the token is renewed
     */
    private void reGenerateToken(final VolleyError error, final Request<?> request){
        // The status stays 0 when the error has no response body, as with timeouts or no
        // connection, so those errors never start a renewal.
        int statusCode = 0;
        //get status code here
        if(error.networkResponse!=null && error.networkResponse.data!=null){
            String errorResp = new String(error.networkResponse.data);
            statusCode = error.networkResponse.statusCode;
            Log.i("RestClient", statusCode+" error reGenerateToken response "+errorResp);
        }
        // Renewal starts only for a 401 with a saved email; any other error is reported through
        // handleVolleyError.
        if(statusCode==401 && !PrefStore.getEmail(ctx).isEmpty()) {
            Log.i("RestClient", "regenerate token");
            //got authorization error, so regenerate token and resend the failed request
            if(PrefStore.getFbId(ctx).isEmpty()) {
                //regenerate token with email and password
                authAPI(PrefStore.getEmail(ctx), PrefStore.getPassword(ctx), new AuthCallback() {
                    @Override
                    public void onResponse(boolean status, String msg) {
                        // The login's own failure has already gone through handleVolleyError
                        // inside authAPI, so after a network error the view callback is called
                        // once for that failure and again here for the original error.
                        if (status) {
                            Common.printLog("Success regenerate token");
                            // Resends the same request object, whose getHeaders override now
                            // returns the renewed token.
                            VolleySingleton.getInstance(ctx).addToRequestQueue(request);
                        } else {
                            Common.printLog("failed regenerate token");
                            handleVolleyError(error, null);
                            showLoginScreen();
                        }
                    }
                });
            } else{
                //regenerate token with fbid
                FbAuthAPI(PrefStore.getEmail(ctx), PrefStore.getFirstName(ctx), PrefStore.getLastName(ctx),
                        PrefStore.getFbId(ctx), "", new AuthCallback() {
                    @Override
                    public void onResponse(boolean status, String msg) {
                        if (status) {
                            VolleySingleton.getInstance(ctx).addToRequestQueue(request);
                        } else {
                            handleVolleyError(error, null);
                            showLoginScreen();
                        }
                    }
                });
            }
        } else {
            handleVolleyError(error, null);
        }
    }

    /**
     * Runs only after a failed token renewal: the stored session goes through
     * PrefStore.destroySession before the login screen opens.
     */
    private void showLoginScreen() {
        PrefStore.destroySession(ctx);
        Intent intent = new Intent(ctx, AuthActivity.class);
        ctx.startActivity(intent);
        Toast.makeText(ctx, "Login required", Toast.LENGTH_SHORT).show();
    }
}
