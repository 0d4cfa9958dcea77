/*
 * Names the SharedPreferences keys that WaveDriver reads and writes.
 */
package com.selrovel.driver.app;

/** Preference keys shared by the screens. */
public class Constant {
    public static final String PREF_USER_PASSWORD = "user_password";
    public static final String PREF_TRIP = "trip";
    public static final String PREF_VEHICLE = "vehicle";
    public static final String PREF_VEHICLE_RATES = "vehicle_rates";
    /**
     * Holds whole seconds as text; the dashboard divides it by 3600 to show hours.
     */
    public static final String PREF_DRIVER_ONLINE_TIME = "driver_online_time";
    public static final String PREF_DRIVER_RANGE = "driver_range";
}
