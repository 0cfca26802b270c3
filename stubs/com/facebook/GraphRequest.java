/*
 * Stand-in for com.facebook.GraphRequest (Facebook SDK sign-in). Only the Graph "me" request,
 * answered on the device for the stand-in's one local user: "id" is the user id of the access
 * token; any other field asked for in the "fields" parameter is answered from the fields set with
 * setLocalUserField, and left out when not set.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private static final Map<String, String> sLocalUserFields = new HashMap<>();

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /**
     * Sets a profile field of the local user (for example "email", "first_name", "last_name");
     * null removes it. Used by tests.
     */
    public static void setLocalUserField(String name, String value) {
        synchronized (sLocalUserFields) {
            if (value == null) {
                sLocalUserFields.remove(name);
            } else {
                sLocalUserFields.put(name, value);
            }
        }
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    /**
     * Answers on the main thread after the caller returns, like the SDK.
     */
    public void executeAsync() {
        final JSONObject object = createMeObject();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(object, new GraphResponse());
            }
        });
    }

    private JSONObject createMeObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", mAccessToken.getUserId());
            String fields = mParameters.getString("fields");
            if (fields != null) {
                synchronized (sLocalUserFields) {
                    for (String field : fields.split(",")) {
                        String value = sLocalUserFields.get(field.trim());
                        if (value != null) {
                            object.put(field.trim(), value);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return object;
    }
}
