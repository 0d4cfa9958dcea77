/*
 * Wraps the account endpoints as POST calls through the ApiInvoker singleton, each parsing its
 * reply into the class given. Headers added with addHeader are copied into every later request
 * from this instance, and the key set on ApiInvoker becomes the Authorization header.
 */
package io.swagger.client.api;

import com.android.volley.Request;
import com.android.volley.Response;

import io.swagger.client.ApiInvoker;
import io.swagger.client.model.AppToken;
import io.swagger.client.model.InitialToken;
import io.swagger.client.model.SuccessModel;
import io.swagger.client.model.User;
import io.swagger.client.model.VerificationCode;

import java.util.HashMap;
import java.util.Map;

/** Sign-in, app initialisation and passcode reset calls. */
public class AccountApi {
    /**
     * Shared by all calls of this instance, and a name added twice keeps the last value.
     */
    private final Map<String, String> headers = new HashMap<String, String>();

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Gson leaves out null fields, so only the fields set on the User are sent.
     */
    public void authenticate(User body, Response.Listener<User> listener, Response.ErrorListener errorListener) {
        ApiInvoker.getInstance().invoke(Request.Method.POST, "/api/account/authenticate", body, headers, User.class, listener, errorListener);
    }

    public void initialize(AppToken body, Response.Listener<InitialToken> listener, Response.ErrorListener errorListener) {
        ApiInvoker.getInstance().invoke(Request.Method.POST, "/api/account/initialize", body, headers, InitialToken.class, listener, errorListener);
    }

    public void sendUnauthenticatedResetCode(String phone, Response.Listener<SuccessModel> listener, Response.ErrorListener errorListener) {
        // Wraps the phone in a VerificationCode so the server receives a JSON object with a phone
        // field.
        VerificationCode body = new VerificationCode();
        body.setPhone(phone);
        ApiInvoker.getInstance().invoke(Request.Method.POST, "/api/account/reset-code", body, headers, SuccessModel.class, listener, errorListener);
    }

    public void verifyCode(VerificationCode body, Response.Listener<User> listener, Response.ErrorListener errorListener) {
        // On success the reply is parsed into a User.
        ApiInvoker.getInstance().invoke(Request.Method.POST, "/api/account/verify-code", body, headers, User.class, listener, errorListener);
    }
}
