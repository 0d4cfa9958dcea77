/*
 * Sends the user's passcode change as a PUT and a rating as a POST, each through ApiInvoker with
 * this instance's extra headers.
 */
package io.swagger.client.api;

import com.android.volley.Request;
import com.android.volley.Response;

import io.swagger.client.ApiInvoker;
import io.swagger.client.model.ChangePassword;
import io.swagger.client.model.Rate;
import io.swagger.client.model.SuccessModel;

import java.util.HashMap;
import java.util.Map;

/** Passcode change and ratings. */
public class ProfileApi {
    private final Map<String, String> headers = new HashMap<String, String>();

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * The body carries only the new passcode. The result comes back as a SuccessModel, or through
     * errorListener on an HTTP error.
     */
    public void updatePassword(ChangePassword body, Response.Listener<SuccessModel> listener, Response.ErrorListener errorListener) {
        ApiInvoker.getInstance().invoke(Request.Method.PUT, "/api/profile/password", body, headers, SuccessModel.class, listener, errorListener);
    }

    /**
     * The reply is parsed back into a Rate.
     */
    public void addRating(Rate body, Response.Listener<Rate> listener, Response.ErrorListener errorListener) {
        ApiInvoker.getInstance().invoke(Request.Method.POST, "/api/profile/rating", body, headers, Rate.class, listener, errorListener);
    }
}
