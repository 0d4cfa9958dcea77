/*
 * Holds app-wide state for the driver app. onCreate stores the running Application in a static
 * field, opens the private preferences, initialises ApiInvoker and registers the connectivity
 * receiver. The getters turn JSON strings kept in preferences back into model objects. getSocket
 * builds a single Socket from ApiInvoker's base path on first use, so the getters and getSocket
 * all depend on onCreate having run.
 */
package com.selrovel.driver.app;

import android.app.Application;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;

import com.selrovel.driver.app.function.NetworkStateReceiver;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.swagger.client.ApiInvoker;
import io.swagger.client.JsonUtil;
import io.swagger.client.model.TaxiInfo;
import io.swagger.client.model.User;
import io.swagger.client.model.Vehicle;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Application: preferences, the cached driver, vehicle and rates, and the one socket to the server. */
public class WaveDriver extends Application {

    /**
     * Set in onCreate; before the Application is created, getInstance returns null.
     */
    private static WaveDriver instance;
    private SharedPreferences preferences;
    private Socket socket;

    public static WaveDriver getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        preferences = getSharedPreferences("wave_driver", MODE_PRIVATE);
        ApiInvoker.initializeInstance(this);

        // Registered here because a manifest receiver no longer hears CONNECTIVITY_ACTION.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The overload that takes an export flag is used only from Android 13 on; older versions
        // use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(new NetworkStateReceiver(), filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(new NetworkStateReceiver(), filter);
        }
    }

    public String getPreferenceString(String key) {
        // A missing key yields an empty string rather than null.
        return preferences.getString(key, "");
    }

    public void putPreference(String key, String value) {
        // Passing null removes the key, so a later read gives the empty string.
        if (value == null) {
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, value).apply();
        }
    }

    public User getDriver() {
        // Stored under a key that is not defined in Constant.
        return JsonUtil.deserializeToObject(getPreferenceString("driver_model"), User.class);
    }

    public Vehicle getUserVehicle() {
        return JsonUtil.deserializeToObject(getPreferenceString(Constant.PREF_VEHICLE), Vehicle.class);
    }

    public TaxiInfo getTaxiInfo() {
        return JsonUtil.deserializeToObject(getPreferenceString(Constant.PREF_VEHICLE_RATES), TaxiInfo.class);
    }

    public Socket getSocket() {
        if (socket == null) {
            try {
                // Later calls reuse this one Socket, so every screen registers its listeners on
                // the same object.
                socket = IO.socket(ApiInvoker.getInstance().getBasePath());
            } catch (URISyntaxException e) {
                throw new IllegalStateException(e);
            }
        }
        return socket;
    }

    public String getFormattedDate(Date date, String pattern) {
        // Builds a new formatter on each call; a null date shows as empty text.
        return date == null ? "" : new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
