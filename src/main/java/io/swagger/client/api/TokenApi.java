/*
 * Registers a push token with the server through ApiInvoker, adding any headers set on this
 * instance.
 */
package io.swagger.client.api;

import com.android.volley.Request;
import com.android.volley.Response;

import io.swagger.client.ApiInvoker;
import io.swagger.client.model.SuccessModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Push token registration. */
public class TokenApi {
    /**
     * Copied into every subscribe request.
     */
    private final Map<String, String> headers = new HashMap<String, String>();

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void subscribe(String pushToken, Response.Listener<SuccessModel> listener, Response.ErrorListener errorListener) {
        // Gson writes the one-entry map as a JSON object with a single token key, so no model
        // class is needed.
        ApiInvoker.getInstance().invoke(Request.Method.POST, "/api/token/subscribe", Collections.singletonMap("token", pushToken), headers, SuccessModel.class, listener, errorListener);
    }
}
