package com.evvorix.stdlib.volley;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * JSON request with the library's {@link RetryPolicy}. The response is read as UTF-8 unless the
 * server names another charset. A null jsonRequest sends no body and no Content-Type, also on POST
 * and PUT. Callers override getHeaders to add the Auth-Token; nothing here depends on the base
 * headers.
 */
public class CustomJsonObjectRequest extends JsonObjectRequest {

    public CustomJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);

        // A caller may still set its own policy after construction.
        setRetryPolicy(new RetryPolicy());
    }
}
