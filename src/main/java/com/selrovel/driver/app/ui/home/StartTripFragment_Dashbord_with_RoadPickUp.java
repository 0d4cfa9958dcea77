/*
 * Runs a road-pickup taxi meter screen. When the view is created it reads day or night tariff
 * values from the cached taxi info. Start trip resets the counters and subscribes to location
 * updates. From the third fix on, each fix feeds CalculationByDistance, which adds billed 100 m
 * units to the fare and restarts the one-second updateTimerThread. That timer charges a per-minute
 * waiting fee once 15 ticks pass without a new distance update. End trip folds the leftover
 * waiting seconds into the fare and shows a receipt. The location callback, the timer and the
 * button handler all write the same fare, distance and waiting fields.
 */
package com.selrovel.driver.app.ui.home;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.selrovel.driver.app.Constant;
import com.selrovel.driver.app.R;
import com.selrovel.driver.app.WaveDriver;
import com.selrovel.driver.app.utilities.CustomProgressDialog;

import io.socket.client.Socket;
import io.swagger.client.JsonUtil;
import io.swagger.client.api.DriverApi;
import io.swagger.client.model.TaxiInfo;
import io.swagger.client.model.Trip;
import io.swagger.client.model.User;
import io.swagger.client.model.Vehicle;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class StartTripFragment_Dashbord_with_RoadPickUp extends Fragment implements View.OnClickListener, LocationListener {
    String tag = "StartTripFregment";
    /**
     * Static, so each onCreateView replaces the typeface seen by every instance of this fragment.
     */
    public static Typeface tf;
    View rootView;
    private Socket mSocket;
    private JSONObject jsonObject;
    private WaveDriver instance;

    /**
     * These views are assigned by ButterKnife.bind in onCreateView and are null before that call.
     */
    @BindView(R.id.textview_fare)
    TextView textview_fare;
    @BindView(R.id.textview_min_fare)
    TextView textview_min_fare;
    @BindView(R.id.textview_travelled)
    TextView textview_travelled;
    @BindView(R.id.textview_waitingTime)
    TextView textview_waitingTime;
    @BindView(R.id.textview_waitingfee)
    TextView textview_waitingfee;

    private User user;

    private Vehicle vehicle;

    private FragmentActivity mActivity;

    @BindView(R.id.button_cancel)
    Button button_cancel;
    @BindView(R.id.button_Map)
    Button button_Map;
    @BindView(R.id.button_StartWait)
    Button button_StartWait;
    @BindView(R.id.button_startTrip)
    Button button_startTrip;
    @BindView(R.id.button_endTrip)
    Button button_endTrip;


    /**
     * meter_100 holds the whole 100 m units found by the latest distance update, and
     * remaining_meter carries the metres under 100 into the next update.
     */
    int meter_100 = 0;
    /**
     * Distance in metres, grown only in whole 100 m steps, and shown on screen divided by 1000 as
     * km.
     */
    double totol_meter = 0;
    /**
     * Previous kept fix, the start point of the next distance step; startTrip sets it to null.
     */
    Location mLastLocation;
    TaxiInfo taxiInfo;
    Handler h = new Handler();
    Runnable runnable;
    private Trip trip;
    private User trip_user;
    /**
     * Running fare; startTrip sets it to road_pickup_start_fair and later steps only add to it.
     */
    private double trip_fair;
    private double road_pickup_start_fair = 0;
    private double road_pickup_amountperKm = 0;
    int initialMeter = 0;


    private long startTime = 0L;
    private Handler customHandler = new Handler();
    private Handler customHandler_ButtonStartWait = new Handler();
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
    /**
     * traffic_waiting_fee_per_minute is charged once per counted minute; traffic_waiting_fee is
     * the same rate per second, that is the per-minute rate divided by 60.
     */
    double traffic_waiting_fee_per_minute = 0;
    double traffic_waiting_fee = 0;
    /**
     * Sum of the per-minute waiting fees the timer has added during this trip.
     */
    double total_waiting_fee = 0;
    double total_waiting_fee_waitingstartbutton = 0;
    int remaining_meter = 0;
    /**
     * Waiting seconds shown on screen, one per timer tick after the 15 tick margin.
     */
    int metershow_waiting_seconds = 0;

    /**
     * secs holds the seconds within the current waiting minute, kept in 0..59 by the modulo in the
     * timer, and total_sec receives secs at end trip.
     */
    private int secs = 0;
    private long total_sec = 0;
    /**
     * Timer ticks since the last distance update, reset to 0 by CalculationByDistance.
     */
    private int timer_start_margin = 0;
    private int total_mintes = 0;
    /**
     * Value of secs when the timer was last restarted, added back so the minute count carries
     * over.
     */
    private long total_remaing_second = 0;

    /**
     * Provider picked by driver_LocationChange; a non-empty value is what lets
     * driver_LocationChange_stop remove updates.
     */
    String mprovider;
    LocationManager locationManager;

    boolean isDayTime;

    private static final String TAG = "MyLocationService";

    /**
     * Relies on mActivity already being set, because onAttach runs before onCreateView in the
     * fragment lifecycle. The driver must be loaded before the vehicle fetch, since
     * getVehicleDetails reads the driver's token.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_start_trip_with_roadpickup, container, false);
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ButterKnife.bind(this, rootView);

        String fontPath = "fonts/DS-DIGIB.TTF";
        tf = Typeface.createFromAsset(getActivity().getAssets(), fontPath);

        textview_fare.setTypeface(tf);
        textview_min_fare.setTypeface(tf);
        textview_travelled.setTypeface(tf);
        textview_waitingTime.setTypeface(tf);
        textview_waitingfee.setTypeface(tf);

        button_Map.setVisibility(View.GONE);
        button_StartWait.setVisibility(View.GONE);

        user = WaveDriver.getInstance().getDriver();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        instance = WaveDriver.getInstance();

        // With no cached vehicle the fetch is asynchronous, so vehicle stays null until the
        // response arrives.
        if (instance.getUserVehicle() == null) {
            getVehicleDetails();
        } else {
            vehicle = instance.getUserVehicle();
        }

        taxiInfo = instance.getTaxiInfo();


        Date currentTime = Calendar.getInstance().getTime();
        // Local hour of day, 0 to 23.
        int hour = currentTime.getHours();

        String startNight_S = taxiInfo.getTimeInfo().getNightStart();
        String endNight_S = taxiInfo.getTimeInfo().getNightEnd();

        // Integer.parseInt throws NumberFormatException on a non-integer string, and that would
        // fail view creation.
        int startNight = Integer.parseInt(startNight_S);
        int endNight = Integer.parseInt(endNight_S);

        // The day window is from nightEnd up to, but not including, nightStart. Say nightEnd is 6
        // and nightStart is 19: hour 10 is day and uses entry 2, while hour 22 or 3 is night and
        // uses entry 3. If nightEnd is not below nightStart, no hour counts as day.
        if (endNight <= hour && hour < startNight) {
            isDayTime = true;
            road_pickup_start_fair = taxiInfo.getVehicleInfo().get(2).getInitialMetersAmount();
            road_pickup_amountperKm = taxiInfo.getVehicleInfo().get(2).getAmountPerKm();
            traffic_waiting_fee_per_minute = taxiInfo.getVehicleInfo().get(2).getTrafficWaitingAmountPerMin();
            // Per-second rate, for example 6 per minute gives 0.1 per second.
            traffic_waiting_fee = (traffic_waiting_fee_per_minute / 60);
            initialMeter = taxiInfo.getVehicleInfo().get(2).getInitialMeters();
        } else {
            isDayTime = false;
            road_pickup_start_fair = taxiInfo.getVehicleInfo().get(3).getInitialMetersAmount();
            road_pickup_amountperKm = taxiInfo.getVehicleInfo().get(3).getAmountPerKm();
            traffic_waiting_fee_per_minute = taxiInfo.getVehicleInfo().get(3).getTrafficWaitingAmountPerMin();
            traffic_waiting_fee = (traffic_waiting_fee_per_minute / 60);
            initialMeter = taxiInfo.getVehicleInfo().get(3).getInitialMeters();
        }

        return rootView;
    }

    /**
     * Fetches the vehicle with the driver's bearer token. On success it caches the serialized
     * vehicle under PREF_VEHICLE and sets the field. On failure it only shows a toast, and vehicle
     * stays null.
     */
    private void getVehicleDetails() {
        final CustomProgressDialog dialog = new CustomProgressDialog(mActivity, "", R.style.MyTheme);
        dialog.show();

        DriverApi api = new DriverApi();
        api.addHeader("Authorization", "Bearer " + user.getToken());
        api.getVehicle(new Response.Listener<Vehicle>() {
            @Override
            public void onResponse(Vehicle response) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                instance.putPreference(Constant.PREF_VEHICLE, JsonUtil.serialize(response));
                vehicle = response;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                Toast.makeText(mActivity, "Error loading vehicle data", Toast.LENGTH_SHORT).show();
                error.printStackTrace();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is not a FragmentActivity.
        mActivity = (FragmentActivity) context;
    }

    /**
     * ButterKnife routes clicks on all five buttons here.
     */
    @OnClick({R.id.button_Map, R.id.button_cancel, R.id.button_startTrip, R.id.button_StartWait, R.id.button_endTrip})
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_Map:
                // remove All pending process
                h.removeCallbacks(runnable);
                customHandler.removeCallbacks(updateTimerThread);
                // Switches the dashboard to screen 1 once both handlers have their pending
                // callbacks removed.
                DashboardActivity.listener.setScreen(1);
                break;
            case R.id.button_cancel:
                // The set-online request is sent only when the dashboard's online flag is set;
                // screen 0 is shown either way.
                if (DashboardActivity.isOnline) {
                    driverOnLine_SendToServer();
                }
                DashboardActivity.listener.setScreen(0);

                break;
            case R.id.button_startTrip:
                startTrip();
                // Once started, cancel is hidden, so end trip is the only exit from the trip.
                button_cancel.setVisibility(View.GONE);
                break;
            case R.id.button_endTrip:
                // Location updates and the timer are stopped before secs is folded into total_sec,
                // so neither value changes during the final sum. startTrip sets total_sec to 0, so
                // here it equals secs. Example: 30 leftover seconds at 0.1 per second add 3.00 to
                // the fare.
                button_StartWait.setEnabled(false);
                button_startTrip.setVisibility(View.VISIBLE);
                button_endTrip.setVisibility(View.GONE);
                h.removeCallbacks(runnable);
                driver_LocationChange_stop();
                total_sec = total_sec + secs;
                customHandler.removeCallbacks(updateTimerThread);
                trip_fair = trip_fair + (total_sec * traffic_waiting_fee);
                textview_fare.setText(String.format("%.2f", trip_fair));
                // The displayed waiting fee uses total_sec, as the fare and the receipt do.
                textview_waitingfee.setText(String.format("%.2f", total_waiting_fee + total_sec * traffic_waiting_fee + total_waiting_fee_waitingstartbutton));
                showRaodPickUpDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Resetting the trip puts the fare back to the start amount. location_change_start is reset so
     * that the first fix after starting is skipped. Distance, carried metres, the last fix and the
     * waiting time of an earlier trip in this screen are cleared too.
     */
    public void startTrip() {
        // Swaps start for end and enables the wait button.
        button_startTrip.setVisibility(View.GONE);
        button_endTrip.setVisibility(View.VISIBLE);
        button_StartWait.setEnabled(true);
        trip_fair = road_pickup_start_fair;
        location_change_start = 0;
        total_sec = 0;
        total_waiting_fee = 0;
        total_mintes = 0;
        total_remaing_second = 0;
        total_waiting_fee_waitingstartbutton = 0;
        totol_meter = 0;
        remaining_meter = 0;
        mLastLocation = null;
        metershow_waiting_seconds = 0;
        secs = 0;


        textview_fare.setText(String.format("%.2f", trip_fair));
        textview_travelled.setText("0.00");

        // The minimum-fare field shows the same start amount with one decimal.
        textview_min_fare.setText(String.format("%.1f", trip_fair));
        textview_waitingfee.setText("00");
        textview_waitingTime.setText("00.00");

        // From here fixes arrive in onLocationChanged, which drives distance billing and the
        // waiting timer.
        driver_LocationChange();
    }

    /**
     * Removes updates only when a provider was picked, then drops locationManager so onDestroy
     * skips a second removal.
     */
    public void driver_LocationChange_stop() {
        if (mprovider != null && !mprovider.equals("")) {
            locationManager.removeUpdates(this);
            locationManager = null;
        }
    }

    public void driver_LocationChange() {
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // The Criteria has no constraints, and enabledOnly is false, so the returned provider may
        // be disabled.
        mprovider = locationManager.getBestProvider(criteria, false);

        if (mprovider != null && !mprovider.equals("")) {
            // Asks for fixes at most once per 1000 ms and only after a 1 m move.
            locationManager.requestLocationUpdates(mprovider, 1000, 1, this);
        }
    }


    /**
     * Haversine distance on a sphere of radius 6371 km, where c = 2·asin(√a) is the central angle.
     * The result is turned into metres and billed in whole 100 m units. Every call also restarts
     * the waiting timer, even when no full unit was reached.
     */
    public void CalculationByDistance(LatLng StartP, LatLng EndP) {
        int Radius = 6371;

        double lat1 = StartP.latitude;
        double lat2 = EndP.latitude;
        double lon1 = StartP.longitude;
        double lon2 = EndP.longitude;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.asin(Math.sqrt(a));
        double valueResult = Radius * c;
        DecimalFormat newFormat = new DecimalFormat("####");
        double meter = valueResult * 1000;
        // The "####" pattern keeps no fraction digits, so the metres are rounded to a whole number
        // before parsing.
        int meterInDec = Integer.valueOf(newFormat.format(meter)); //Distance in m
        // Example: a 250 m step plus 30 carried metres gives 280, so meter_100 is 2 and 80 m carry
        // over.
        meterInDec = meterInDec + remaining_meter;
        // fares are charged per whole 100 m; the rest carries over to the next update
        meter_100 = meterInDec / 100;
        remaining_meter = meterInDec % 100;
        if (meter_100 > 0) {
            totol_meter = totol_meter + (meter_100 * 100);
            // Per-100 m billing covers only the units beyond the initial metres, which the start
            // fare covers. Each unit costs one tenth of the per-km rate.
            if (totol_meter > initialMeter) {
                trip_fair = trip_fair + (total_sec / 1000) * traffic_waiting_fee;
                // Example: with initialMeter at 1000 and totol_meter going from 900 to 1100 in a
                // 2-unit step, min(2, 1.0) charges one unit. After that, each full unit is
                // charged.
                trip_fair = trip_fair + (road_pickup_amountperKm / 10) * Math.min(meter_100, (totol_meter - initialMeter) / 100);
                textview_fare.setText(String.format("%.2f", trip_fair));
            }
            double totol_meter_1000 = totol_meter / 1000;
            textview_travelled.setText(String.format("%.2f", totol_meter_1000));
        }
        try {
            // Clearing the margin means waiting is counted only after 15 ticks with no distance
            // update. Removing the callback before the post keeps just one timer pending.
            timer_start_margin = 0;
            total_remaing_second = secs;
            customHandler.removeCallbacks(updateTimerThread);
        } catch (Exception e) {
        }

        startTime = SystemClock.uptimeMillis();
        customHandler.postDelayed(updateTimerThread, 0);
    }

    // Waiting timer: ticks every second, starts counting after a 15 tick margin without movement
    private Runnable updateTimerThread = new Runnable() {

        // From tick 16 on, secs is the elapsed seconds since tick 15 plus the carried seconds,
        // taken modulo 60. One minute's fee is added on each tick where secs equals 59. Example:
        // 50 carried seconds plus 9 elapsed give 59, so one per-minute fee is added and
        // total_mintes grows by one.
        public void run() {

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timer_start_margin++;
                    if (timer_start_margin == 15) {
                        startTime = SystemClock.uptimeMillis();
                    }

                    if (timer_start_margin > 15) {
                        timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
                        if (total_sec == 0) {
                            updatedTime = timeSwapBuff + timeInMilliseconds;
                        } else {
                            updatedTime = total_sec + timeInMilliseconds;
                        }
                        secs = (int) (updatedTime / 1000) + (int) total_remaing_second;
                        secs = secs % 60;
                        // The displayed waiting time counts ticks after the margin, separately
                        // from secs, and is reset when a trip starts.
                        metershow_waiting_seconds = metershow_waiting_seconds + 1;
                        textview_waitingTime.setText(String.format("%02d", metershow_waiting_seconds / 60) + ":" + String.format("%02d", metershow_waiting_seconds % 60));
                        if (secs == 59) {
                            total_mintes = total_mintes + 1;
                            total_waiting_fee = total_waiting_fee + traffic_waiting_fee_per_minute;
                            trip_fair = trip_fair + traffic_waiting_fee_per_minute;
                            textview_fare.setText(String.format("%.2f", trip_fair));
                            textview_waitingfee.setText(String.format("%.2f", total_waiting_fee + total_waiting_fee_waitingstartbutton));
                        }
                    }
                }
            });
            // The timer reposts itself every 1000 ms until removeCallbacks stops it.
            customHandler.postDelayed(this, 1000);
        }

    };

    // remove All pending process
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both loops and the location updates are stopped so that callbacks do not touch views
        // after the fragment is destroyed.
        if (locationManager != null) locationManager.removeUpdates(this);
        h.removeCallbacks(runnable);
        customHandler.removeCallbacks(updateTimerThread);
    }

    /**
     * Shows the final receipt, so it must run after end trip has added total_sec to the fare. The
     * waiting time appears as mm:ss, for example 75 seconds gives 01:15. OK dismisses the dialog,
     * sets the driver online when the flag is set, and returns to screen 0.
     */
    public void showRaodPickUpDialog() {
        final Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View v = getActivity().getLayoutInflater().inflate(R.layout.recipt_view_roadpickup, null);
        ((TextView) v.findViewById(R.id.textviewTotal_Fair)).setText("Rs. "+ String.format("%.2f",trip_fair ));
       ((TextView) v.findViewById(R.id.textviewTotal_MinFair)).setText("Rs. "+String.format("%.2f",road_pickup_start_fair ));
        double totol_meter_1000 = totol_meter / 1000;
        ((TextView) v.findViewById(R.id.textviewTotal_Traveled)).setText(String.format("%.2f",totol_meter_1000 ));
        ((TextView) v.findViewById(R.id.textviewTotal_WaitingTime)).setText(String.format("%02d", metershow_waiting_seconds / 60) + ":" + String.format("%02d", metershow_waiting_seconds % 60));
        ((TextView) v.findViewById(R.id.textviewTotal_WaitingFee)).setText("Rs. "+String.format("%.2f", total_waiting_fee + total_sec * traffic_waiting_fee + total_waiting_fee_waitingstartbutton));

        v.findViewById(R.id.button_ReciptOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                if (DashboardActivity.isOnline) {
                    driverOnLine_SendToServer();
                }
                DashboardActivity.listener.setScreen(0);
            }
        });
        dialog.setContentView(v);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    /**
     * Sends setOnline(1) with the driver's token. The progress dialog is closed on success or
     * error, and errors are only printed.
     */
    public void driverOnLine_SendToServer() {
        final CustomProgressDialog dialog = new CustomProgressDialog(mActivity, "", R.style.MyTheme);
        dialog.show();
        DriverApi api = new DriverApi();
        api.addHeader("Authorization", "Bearer " + user.getToken());
        api.setOnline(1,
                new Response.Listener<Vehicle>() {
                    @Override
                    public void onResponse(Vehicle response) {
                        dialog.dismiss();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dialog.dismiss();
                        error.printStackTrace();
                    }
                });
    }

    /**
     * Counts fixes since startTrip. The first fix is dropped and the second only becomes
     * mLastLocation, so distance starts from the third fix.
     */
    int location_change_start = 0;

    @Override
    public void onLocationChanged(Location location) {
        location_change_start++;
        if (location_change_start > 1) {
            Log.e(TAG, "onLocationChanged: " + location);

            if (mLastLocation != null) {
                CalculationByDistance(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()), new LatLng(location.getLatitude(), location.getLongitude()));
            }

            try {
                Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Exception e) {
            }

            // Each kept fix becomes the start point for the next distance step.
            mLastLocation = location;
        }
    }

    /**
     * Provider state changes are only logged, and the meter does not react to them.
     */
    @Override
    public void onProviderDisabled(String provider) {
        Log.e(TAG, "onProviderDisabled: " + provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.e(TAG, "onProviderEnabled: " + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.e(TAG, "onStatusChanged: " + provider);
    }
}
