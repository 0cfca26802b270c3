package com.evvorix.stdlib.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * String request with the library's {@link RetryPolicy}. Parameters from getParams are sent
 * form-encoded by Volley on POST and PUT; without them no body is sent. Unlike
 * {@link StringRequest}, which falls back to ISO-8859-1, a response without a charset is read as
 * UTF-8.
 */
public class CustomStringRequest extends StringRequest {

    private static final String DEFAULT_CHARSET = "UTF-8";

    public CustomStringRequest(int method, String url, Response.Listener<String> listener,
                               Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);

        // A caller may still set its own policy after construction.
        setRetryPolicy(new RetryPolicy());
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, DEFAULT_CHARSET));
        } catch (UnsupportedEncodingException e) {
            // An unknown charset named by the server falls back to UTF-8.
            parsed = new String(response.data, Charset.forName(DEFAULT_CHARSET));
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}
