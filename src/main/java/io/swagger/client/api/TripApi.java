/*
 * Fetches the offered trip, updates a trip and ends one, all through ApiInvoker. update and end
 * send a body, and all three parse the reply into Trip.
 */
package io.swagger.client.api;

import com.android.volley.Request;
import com.android.volley.Response;

import io.swagger.client.ApiInvoker;
import io.swagger.client.model.Trip;
import io.swagger.client.model.TripTransaction;

import java.util.HashMap;
import java.util.Map;

/** Trip offers, status changes and trip end. */
public class TripApi {
    private final Map<String, String> headers = new HashMap<String, String>();

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void tripRequest(Response.Listener<Trip> listener, Response.ErrorListener errorListener) {
        // A GET with no body, so only the headers identify the caller.
        ApiInvoker.getInstance().invoke(Request.Method.GET, "/api/trip/request", null, headers, Trip.class, listener, errorListener);
    }

    public void updateTrip(Trip body, Response.Listener<Trip> listener, Response.ErrorListener errorListener) {
        // Null fields are left out, so a Trip with only some fields set sends only those.
        ApiInvoker.getInstance().invoke(Request.Method.PUT, "/api/trip", body, headers, Trip.class, listener, errorListener);
    }

    public void tripEnd(Integer tripId, TripTransaction body, Response.Listener<Trip> listener, Response.ErrorListener errorListener) {
        // Trip id 42 gives POST /api/trip/42/end with the transaction as the body.
        ApiInvoker.getInstance().invoke(Request.Method.POST, "/api/trip/" + tripId + "/end", body, headers, Trip.class, listener, errorListener);
    }
}
