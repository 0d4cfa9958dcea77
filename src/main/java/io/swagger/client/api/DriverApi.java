/*
 * Calls the driver endpoints through the ApiInvoker singleton: three GETs with no body and one PUT
 * whose argument sits in the path. Headers added here go into every later request from this
 * instance.
 */
package io.swagger.client.api;

import com.android.volley.Request;
import com.android.volley.Response;

import io.swagger.client.ApiInvoker;
import io.swagger.client.model.EarningModel;
import io.swagger.client.model.TaxiInfo;
import io.swagger.client.model.Vehicle;

import java.util.HashMap;
import java.util.Map;

/** The driver'\''s earnings, vehicle, rates and online state. */
public class DriverApi {
    /**
     * Copied into each request, so headers added later reach only later calls.
     */
    private final Map<String, String> headers = new HashMap<String, String>();

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Parsed into EarningModel, and values missing from the JSON stay null.
     */
    public void earnings(Response.Listener<EarningModel> listener, Response.ErrorListener errorListener) {
        ApiInvoker.getInstance().invoke(Request.Method.GET, "/api/driver/earnings", null, headers, EarningModel.class, listener, errorListener);
    }

    public void getVehicle(Response.Listener<Vehicle> listener, Response.ErrorListener errorListener) {
        ApiInvoker.getInstance().invoke(Request.Method.GET, "/api/driver/vehicle", null, headers, Vehicle.class, listener, errorListener);
    }

    /**
     * The type goes straight into the path: 4 gives /api/driver/vehicle-rates/4, and a null
     * Integer becomes the text null.
     */
    public void getVehicleRates(Integer vehicleType, Response.Listener<TaxiInfo> listener, Response.ErrorListener errorListener) {
        ApiInvoker.getInstance().invoke(Request.Method.GET, "/api/driver/vehicle-rates/" + vehicleType, null, headers, TaxiInfo.class, listener, errorListener);
    }

    /**
     * Sends no body: online 1 gives PUT /api/driver/online/1, and the reply is parsed into a
     * Vehicle.
     */
    public void setOnline(Integer online, Response.Listener<Vehicle> listener, Response.ErrorListener errorListener) {
        ApiInvoker.getInstance().invoke(Request.Method.PUT, "/api/driver/online/" + online, null, headers, Vehicle.class, listener, errorListener);
    }
}
