/*
 * Runs an on-screen taxi meter for one trip. The fare starts at 60, location fixes add 3.3 per 100
 * m beyond the first kilometre, and two per-second clocks charge 3.50 per waiting minute: one runs
 * when fixes stop arriving, the other while the driver holds a manual wait. A road pickup
 * (hire_status 0) keeps everything local and ends with a receipt dialog. A hire gets its trip and
 * user as JSON arguments and starts with a one-minute countdown that begins the trip in waiting
 * mode unless the driver starts first. For a hire, fare changes go out on the shared socket as
 * TAXI_METER, and the booking status goes to the server at start and end.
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
import com.squareup.picasso.Picasso;
import com.selrovel.driver.app.R;
import com.selrovel.driver.app.WaveDriver;
import com.selrovel.driver.app.circleImageView.CircleImageView;
import com.selrovel.driver.app.utilities.CustomProgressDialog;

import io.socket.client.Socket;
import io.swagger.client.JsonUtil;
import io.swagger.client.api.TripApi;
import io.swagger.client.model.Trip;
import io.swagger.client.model.TripTransaction;
import io.swagger.client.model.User;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class StartTripFragment_Dashbord_20180313 extends Fragment implements View.OnClickListener, LocationListener {
    private static final String TAG = "MyLocationService";
    String tag = "StartTripFregment";
    View rootView;
    private User user;
    private Trip trip;
    private User trip_user;
    /**
     * Running fare shown on the meter. startTrip sets it to 60, and every distance unit and
     * waiting charge is added here, so the receipts and the transaction total are read from it.
     */
    private double trip_fair;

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

    @BindView(R.id.button_startTrip)
    Button button_startTrip;
    @BindView(R.id.button_endTrip)
    Button button_endTrip;

    @BindView(R.id.button_StartWait)
    Button button_StartWait;
    @BindView(R.id.button_Map)
    Button button_Map;
    /**
     * Static, so the digital font is shared by every instance and loaded again each time a view is
     * created.
     */
    public static Typeface tf;

    /**
     * Created by driver_LocationChange; driver_LocationChange_stop drops it only when a provider
     * had been found.
     */
    LocationManager locationManager;
    String mprovider;

    LatLng latlog_driver_startpoint = null;
    LatLng latlog_driver_currentpoint = null;
    /**
     * Whole 100 m units found by the latest CalculationByDistance call.
     */
    int meter_100 = 0;
    /**
     * Charged distance in metres. It is only reset to 0 or raised by whole 100 m units, so it
     * stays a multiple of 100; it is shown divided by 1000 as kilometres.
     */
    double totol_meter = 0;

    LatLng latlog_driver_startpoint_method2 = null;
    LatLng latlog_driver_currentpoint_method2 = null;
    double totol_meter_method2 = 0;

    Handler h = new Handler();
    int delay = 5 * 1000;
    Runnable runnable;

    private FragmentActivity mActivity;
    private Socket mSocket;
    private JSONObject jsonObject;

    /**
     * Per-kilometre rate; CalculationByDistance charges a tenth of it, 3.3, for each 100 m unit.
     */
    private double road_pickup_fair = 33;
    /**
     * Public and static, so every instance shares it. onCreateView resets it to 0 before reading
     * the argument, and only the value 1 makes the meter push TAXI_METER updates over the socket.
     */
    public static int hire_status = 0;


    /**
     * Uptime base shared by both waiting clocks; each restart of either clock sets it again.
     */
    private long startTime = 0;
    private Handler customHandler = new Handler();
    private Handler customHandler_ButtonStartWait = new Handler();
    private Handler customHandler_OnThePlaceWaiting = new Handler();

    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;
    double waiting_fee_per_minute = 3.50;
    /**
     * Per-second waiting rate, 3.50 / 60 ≈ 0.0583, used for partial minutes; whole minutes add
     * waiting_fee_per_minute instead.
     */
    double waiting_fee = waiting_fee_per_minute / 60;
    /**
     * Whole minutes charged by the automatic clock; the manual wait keeps its own total in the
     * next field.
     */
    double total_waiting_fee = 0;
    double total_waiting_fee_waitingstartbutton = 0;
    /**
     * Metres under 100 left over from earlier fixes, carried into the next distance so that short
     * hops still add up.
     */
    int remaining_meter = 0;
    int remaining_meter_before_addto_100 = 0;

    /**
     * Both clocks add one to this on each tick, so it is the combined waiting time shown on the
     * meter, on the receipts and in TAXI_METER.
     */
    int metershow_waiting_seconds = 0;
    int metershow_total_waiting_fee = 0;
    /**
     * Seconds into the current minute of the automatic clock, 0 to 59; End Trip charges them as a
     * partial minute.
     */
    private int secs = 0;
    private long total_sec = 0;
    private int timer_start_margin = 0;
    private int total_mintes = 0;
    /**
     * secs saved when the automatic clock is restarted, so the minute in progress carries on
     * instead of starting from zero.
     */
    private long total_remaing_second = 0;

    /**
     * Automatic waiting clock. It re-posts itself every second, but CalculationByDistance restarts
     * it with a fresh margin on every fix used for distance. The first two ticks after a restart
     * only count the margin and set startTime, so it reaches the charging branch only when no such
     * fix has come for about two seconds, that is, while the car stands still.
     */
    private Runnable updateTimerThread = new Runnable() {
        public void run() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timer_start_margin = timer_start_margin + 1;
                    if (timer_start_margin <= 2) {
                        if (timer_start_margin == 2) {
                            startTime = SystemClock.uptimeMillis();
                        }
                    }
                    if (timer_start_margin > 2) {
                        timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
                        if (total_sec == 0) {
                            updatedTime = timeSwapBuff + timeInMilliseconds;
                        } else {
                            updatedTime = total_sec + timeInMilliseconds;
                        }

                        // Seconds since the restart plus the carried seconds, wrapped to 0 to 59.
                        // Example: 20 s carried and 39 s elapsed give 59, which charges a whole
                        // minute below.
                        secs = (int) (updatedTime / 1000) + (int) total_remaing_second;
                        secs = secs % 60;
                        metershow_waiting_seconds = metershow_waiting_seconds + 1;
                        textview_waitingTime.setText(String.format("%02d", metershow_waiting_seconds / 60) + ":" + String.format("%02d", metershow_waiting_seconds % 60));
                        if (hire_status == 1) {
                            MeterEmit();
                        }
                        // A whole minute adds 3.50 to both the waiting total and the fare at the
                        // moment the wrapped count reads 59.
                        if (secs == 59) {
                            total_mintes = total_mintes + 1;
                            total_waiting_fee = total_waiting_fee + waiting_fee_per_minute;
                            trip_fair = trip_fair + waiting_fee_per_minute;
                            textview_fare.setText(String.format("%.2f", trip_fair));
                            textview_waitingfee.setText(String.format("%.2f", total_waiting_fee + total_waiting_fee_waitingstartbutton));
                            if (hire_status == 1) {
                                MeterEmit();
                            }
                        }
                    }
                }
            });
            // Re-posted outside the UI block, so the clock keeps ticking until a handler removes
            // it.
            customHandler.postDelayed(this, 1000);
        }

    };

    private int secs_ontheplacewaiting = 60;
    /**
     * One-minute countdown for a hire, started from onCreateView. Each tick shows the remaining
     * time and then counts down. At zero it starts the trip and at once opens a manual wait, so
     * time spent waiting at the pickup is charged.
     */
    private Runnable updateTimerThread_ontheplacewating = new Runnable() {
        public void run() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The display stops at 00:00, and the countdown is not posted again once it
                    // reaches zero, so the == 0 check fires only once.
                    if (secs_ontheplacewaiting >= 0) {
                        textview_waitingTime.setText(String.format("%02d", secs_ontheplacewaiting / 60) + ":" + String.format("%02d", secs_ontheplacewaiting % 60));
                    }
                    secs_ontheplacewaiting = secs_ontheplacewaiting - 1;
                    if (secs_ontheplacewaiting == 0) {
                        startTrip();
                        button_StartWait.setText("STOP WAIT");
                        startButtonWait();
                    }
                }
            });
            // If this runs on the UI thread, runOnUiThread has already run the block, so this
            // check sees the decremented value, and the countdown ends when it reaches zero.
            if (secs_ontheplacewaiting > 0) customHandler_OnThePlaceWaiting.postDelayed(this, 1000);
        }

    };


    private int secs_button_startwait = 0;
    private long total_sec_button_startwait = 0;
    private int timer_start_margin_button_startwait = 0;
    private int total_mintes_button_startwait = 0;
    long timeInMilliseconds_button_startwait = 0L;
    long timeSwapBuff_button_startwait = 0L;
    long updatedTime_button_startwait = 0L;
    /**
     * Manual waiting clock, started by startButtonWait. Unlike the automatic clock it has no start
     * margin and is not restarted by fixes, because location updates are off while it runs.
     */
    private Runnable updateTimerThread_button_startwait = new Runnable() {
        public void run() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timeInMilliseconds_button_startwait = SystemClock.uptimeMillis() - startTime;
                    if (total_sec_button_startwait == 0) {
                        updatedTime_button_startwait = timeSwapBuff_button_startwait + timeInMilliseconds_button_startwait;
                    } else {
                        updatedTime_button_startwait = total_sec_button_startwait + timeInMilliseconds_button_startwait;
                    }

                    // Wrapped to the seconds of the current minute. At 59 a whole minute is
                    // charged, and stopButtonWait charges what is left. Example: a 75 s wait
                    // charges 3.50 at second 59, then stops at 15 and adds 16 × 0.0583 ≈ 0.93.
                    secs_button_startwait = (int) (updatedTime_button_startwait / 1000);
                    secs_button_startwait = secs_button_startwait % 60;
                    metershow_waiting_seconds = metershow_waiting_seconds + 1;
                    textview_waitingTime.setText(String.format("%02d", metershow_waiting_seconds / 60) + ":" + String.format("%02d", metershow_waiting_seconds % 60));
                    if (hire_status == 1) {
                        MeterEmit();
                    }
                    if (secs_button_startwait == 59) {
                        total_mintes_button_startwait = total_mintes_button_startwait + 1;
                        total_waiting_fee_waitingstartbutton = total_waiting_fee_waitingstartbutton + waiting_fee_per_minute;
                        trip_fair = trip_fair + waiting_fee_per_minute;
                        textview_fare.setText(String.format("%.2f", trip_fair));
                        textview_waitingfee.setText(String.format("%.2f", total_waiting_fee + total_waiting_fee_waitingstartbutton));
                        if (hire_status == 1) {
                            MeterEmit();
                        }
                    }
                }
            });
            customHandler_ButtonStartWait.postDelayed(this, 1000);
        }

    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        rootView = inflater.inflate(R.layout.activity_start_trip, container, false);
        // mActivity was set in onAttach, which runs before onCreateView.
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Binding has to come before the typeface and visibility calls below, which use the bound
        // views.
        ButterKnife.bind(this, rootView);
        // Font path
        String fontPath = "fonts/DS-DIGIB.TTF";
        tf = Typeface.createFromAsset(getActivity().getAssets(), fontPath);

        textview_fare.setTypeface(tf);
        textview_min_fare.setTypeface(tf);
        textview_travelled.setTypeface(tf);
        textview_waitingTime.setTypeface(tf);
        textview_waitingfee.setTypeface(tf);

        // A fragment created without arguments gets hire_status 0 and null trip and trip_user. It
        // then behaves as a road pickup and never touches the trip objects.
        hire_status = 0;
        if (getArguments() != null) {
            String trip_s = getArguments().getString("trip");
            String from_s = getArguments().getString("from");
            hire_status = getArguments().getInt("hire_status", 0);
            // The hire path needs both the trip and from arguments, because startTrip, MeterEmit,
            // endTrip and showTripDialog all read trip and trip_user.
            if (trip_s != null && from_s != null) {
                trip = JsonUtil.deserializeToObject(trip_s, Trip.class);
                trip_user = JsonUtil.deserializeToObject(from_s, User.class);
            }
        }
        // Road pickups hide Map and the manual wait button; a hire shows them and starts the
        // pickup countdown.
        if (hire_status == 0) {
            button_Map.setVisibility(View.GONE);
            button_StartWait.setVisibility(View.GONE);
        } else {
            button_Map.setVisibility(View.VISIBLE);
            button_StartWait.setVisibility(View.VISIBLE);
            try {
                // Removing before posting keeps a repeated onCreateView from running two
                // countdowns at once.
                customHandler_OnThePlaceWaiting.removeCallbacks(updateTimerThread_ontheplacewating);
            } catch (Exception e) {
            }
            customHandler_OnThePlaceWaiting.postDelayed(updateTimerThread_ontheplacewating, 0);

        }
        // The driver record goes into START_RIDE as the from field.
        user = WaveDriver.getInstance().getDriver();

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a FragmentActivity. This reference serves runOnUiThread
        // in the clocks and the dialogs.
        mActivity = (FragmentActivity) context;
    }

    @Override
    @OnClick({R.id.button_Map, R.id.button_startTrip, R.id.button_endTrip, R.id.button_StartWait})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_StartWait: {
                // The button label holds the toggle state: START WAIT begins a manual wait, and
                // any other label ends it and pushes the new fare.
                if (button_StartWait.getText().toString().equalsIgnoreCase("START WAIT")) {
                    button_StartWait.setText("STOP WAIT");
                    startButtonWait();
                } else {
                    button_StartWait.setText("START WAIT");
                    stopButtonWait();
                    // This call is not checked against hire_status; the button is shown only when
                    // hire_status is non-zero.
                    MeterEmit();
                }
            }
            break;
            case R.id.button_Map: {
                // Going to the map stops the automatic clock before the dashboard is asked for
                // screen 1. Location updates keep running, and the next fix used for distance
                // restarts the clock.
                h.removeCallbacks(runnable);
                customHandler.removeCallbacks(updateTimerThread);
                DashboardActivity.listener.setScreen(1);
            }
            break;
            case R.id.button_startTrip: {
                startTrip();
            }
            break;
            case R.id.button_endTrip: {

                // End Trip is disabled during a manual wait, so only the automatic clock can still
                // be running here.
                button_StartWait.setEnabled(false);

                button_startTrip.setVisibility(View.VISIBLE);
                button_endTrip.setVisibility(View.GONE);

                h.removeCallbacks(runnable);
                driver_LocationChange_stop();

                // The seconds of the unfinished automatic-wait minute are charged as a partial
                // minute. Example: secs at 40 adds 40 × 0.0583 ≈ 2.33 to the fare.
                total_sec = total_sec + secs;


                customHandler.removeCallbacks(updateTimerThread);
                trip_fair = trip_fair + (waiting_fee * total_sec);
                textview_fare.setText(String.format("%.2f", trip_fair));
                // The displayed waiting fee is what the fare was charged.
                textview_waitingfee.setText(String.format("%.2f", total_waiting_fee + (waiting_fee * total_sec) + total_waiting_fee_waitingstartbutton));


                // A road pickup only shows its receipt; a hire also reports the transaction and
                // the booking status to the server.
                if (hire_status == 0) {
                    showRaodPickUpDialog();
                } else {
                    endTrip();
                    showTripDialog();
                }


            }
            break;
            default:
                break;
        }
    }

    /**
     * Resets the meter to the 60 starting fare and starts location updates. It runs from the Start
     * Trip button or from the countdown. Removing the countdown below keeps it from starting the
     * trip a second time when the driver started first.
     */
    public void startTrip() {
        button_startTrip.setVisibility(View.GONE);
        button_endTrip.setVisibility(View.VISIBLE);
        button_StartWait.setEnabled(true);
        // Reset so that the first fixes of this trip are handled again as described in
        // onLocationChanged.
        location_change_start = 0;

        trip_fair = 60;
        total_sec = 0;
        total_waiting_fee = 0;
        total_mintes = 0;
        total_remaing_second = 0;
        total_waiting_fee_waitingstartbutton = 0;
        // Nothing of an earlier trip in this screen carries over: distance, metres, last fix, waiting.
        totol_meter = 0;
        remaining_meter = 0;
        mLastLocation = null;
        metershow_waiting_seconds = 0;
        secs = 0;
        textview_fare.setText(String.format("%.2f", trip_fair));
        textview_travelled.setText("0.00");
        textview_min_fare.setText(String.format("%.2f", trip_fair));
        textview_waitingfee.setText("00");
        textview_waitingTime.setText("00.00");
        driver_LocationChange();
        if (hire_status == 1) {

            try {
                customHandler_OnThePlaceWaiting.removeCallbacks(updateTimerThread_ontheplacewating);
            } catch (Exception e) {

            }

            // The passenger is told of the start by START_RIDE, which carries the trip, the driver
            // and the passenger id. A first TAXI_METER with the 60 fare follows.
            if (mSocket == null) {
                mSocket = WaveDriver.getInstance().getSocket();
            }
            mSocket.connect();
            jsonObject = null;
            try {
                jsonObject = new JSONObject();
                jsonObject.put("trip", new JSONObject(JsonUtil.serialize(trip)));
                jsonObject.put("to", trip_user.getId());
                jsonObject.put("from", new JSONObject(JsonUtil.serialize(user)));
                jsonObject.put("active", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mSocket.emit("START_RIDE", jsonObject);
            MeterEmit();

            // Marks the trip as on the meter; the status is set on the shared trip object before
            // it is sent.
            sendServerTo_BookingStatus(Trip.BookingStatusEnum.onmeter);
        }
    }

    /**
     * Updates were requested only when a provider was found, so only then is the listener removed
     * and the manager dropped. The next driver_LocationChange creates a new one.
     */
    public void driver_LocationChange_stop() {
        if (mprovider != null && !mprovider.equals("")) {
            locationManager.removeUpdates(this);
            locationManager = null;
        }
    }

    /**
     * Called at trip start and after each manual wait. getBestProvider with false may return a
     * provider that is disabled right now. Updates come no more often than every 1000 ms and every
     * 1 m, and each one reaches onLocationChanged.
     */
    public void driver_LocationChange() {
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        mprovider = locationManager.getBestProvider(criteria, false);


        if (mprovider != null && !mprovider.equals("")) {
            locationManager.requestLocationUpdates(mprovider, 1000, 1, this);
        }
    }


    /**
     * Haversine distance on a 6371 km sphere between two fixes, turned into whole metres and added
     * to the carried remainder. It then charges full 100 m units and restarts the automatic
     * waiting clock.
     */
    public void CalculationByDistance(LatLng StartP, LatLng EndP) {
        int Radius = 6371;//radius of earth in Km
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
        // With no fraction digits, DecimalFormat rounds the metres half-even before they are
        // parsed back to an int; 236.6 m becomes 237.
        int meterInDec = Integer.valueOf(newFormat.format(meter));
        meterInDec = meterInDec + remaining_meter;

        // fare is charged per full 100 m; the remainder carries over to the next fix
        meter_100 = meterInDec / 100;
        // Example: 237 m plus 80 carried makes 317, so 3 units (300 m) count and 17 m carry to the
        // next fix.
        remaining_meter = meterInDec % 100;

        if (meter_100 > 0) {
            totol_meter = totol_meter + (meter_100 * 100);
            // Distance is charged only for the 100 m units beyond 1000 m. The first kilometre
            // is covered by the 60 starting fare.
            if (totol_meter > 1000) {
                trip_fair = trip_fair + (waiting_fee * (total_sec / 1000));
                // Example: 900 m charged before and 300 m now makes 1200, so min(3, (1200 − 1000)
                // / 100 = 2) units are charged: 2 × 3.3 = 6.60.
                trip_fair = trip_fair + ((road_pickup_fair / 10) * Math.min(meter_100, (totol_meter - 1000) / 100));
                textview_fare.setText(String.format("%.2f", trip_fair));
            }
            double totol_meter_1000 = totol_meter / 1000;
            textview_travelled.setText(String.format("%.2f", totol_meter_1000));
            if (hire_status == 1) {
                MeterEmit();
            }

        }

        try {
            // Every fix used for distance, whether it added a unit or not, restarts the automatic
            // clock with a fresh two-tick margin. The seconds of the current minute carry over in
            // total_remaing_second.
            timer_start_margin = 0;
            total_remaing_second = secs;
            customHandler.removeCallbacks(updateTimerThread);
        } catch (Exception e) {

        }
        startTime = SystemClock.uptimeMillis();
        customHandler.postDelayed(updateTimerThread, 0);

    }

    Location mLastLocation;
    /**
     * Pushes the current fare, the combined waiting seconds and the waiting fee to the passenger
     * as TAXI_METER. The coordinates are the last counted fix, or 0, 0 before there is one. It
     * connects the socket when needed and reads trip_user, so its callers use it only for hires.
     */
    private void MeterEmit() {

        double lat = 0, lon = 0;
        if (mLastLocation != null)
        {
            lat = mLastLocation.getLatitude();
            lon = mLastLocation.getLongitude();
        }

        if (mSocket == null) {
            mSocket = WaveDriver.getInstance().getSocket();
        }
        if (!mSocket.connected()) {
            mSocket.connect();
        }

        jsonObject = null;
        try {
            jsonObject = new JSONObject();
            JSONObject jsonObject_meter = new JSONObject();
            JSONObject jsonObject_coordinate = new JSONObject();
            jsonObject_meter.put("totalFare", trip_fair);
            jsonObject_meter.put("waitingTime", metershow_waiting_seconds);
            jsonObject_meter.put("waitingFare", total_waiting_fee + total_waiting_fee_waitingstartbutton);
            jsonObject.put("to", trip_user.getId());
            jsonObject.put("meter", jsonObject_meter);
            jsonObject_coordinate.put("latitude", lat);
            jsonObject_coordinate.put("longitude", lon);
            jsonObject.put("coordinate", jsonObject_coordinate);
            mSocket.emit("TAXI_METER", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the clocks and the location updates so they no longer post to views of a destroyed
     * fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The manager is null after driver_LocationChange_stop, hence the check.
        if (locationManager != null) locationManager.removeUpdates(this);
        h.removeCallbacks(runnable);
        customHandler.removeCallbacks(updateTimerThread);
        customHandler_OnThePlaceWaiting.removeCallbacks(updateTimerThread_ontheplacewating);
        customHandler_ButtonStartWait.removeCallbacks(updateTimerThread_button_startwait);
    }

    /**
     * Sends the fare as a cash TripTransaction. The waiting total uses the same three terms as the
     * receipts, and each term was added to trip_fair when it was charged, so the base amount works
     * out to the 60 start fare plus the distance charges.
     */
    private void endTrip() {
        final CustomProgressDialog dialog = new CustomProgressDialog(mActivity, "", R.style.MyTheme);
        dialog.show();

        TripApi api = new TripApi();
        TripTransaction tripTransaction = new TripTransaction();
        tripTransaction.setAmount(trip_fair);
        double total_waiting = total_waiting_fee + (waiting_fee * (total_sec)) + total_waiting_fee_waitingstartbutton;
        tripTransaction.setBaseAmount(trip_fair - total_waiting);
        tripTransaction.setWaitingFee(total_waiting);
        tripTransaction.setType("cash");
        api.tripEnd(trip.getId(), tripTransaction, new Response.Listener<Trip>() {
            @Override
            public void onResponse(Trip response) {
                // The response can come after the fragment is gone, so the dialog is dismissed
                // only while the fragment is still added; the screen change happens either way.
                if(isAdded()) {
                    dialog.dismiss();
                }
                DashboardActivity.listener.setScreen(0);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(isAdded()) {
                    dialog.dismiss();
                }

                error.printStackTrace();
                Toast.makeText(mActivity, "Transaction not completed", Toast.LENGTH_SHORT).show();
            }
        });

        // Sent right after tripEnd without waiting for its response, so both requests are in
        // flight at once, each with its own progress dialog.
        sendServerTo_BookingStatus(Trip.BookingStatusEnum.finished);
    }


    /**
     * Receipt for a road pickup. The minimum fare shown is the fixed 60 start fare. Touches
     * outside do not close it, and only Done returns the dashboard to screen 0.
     */
    public void showRaodPickUpDialog() {
        final Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.recipt_view_roadpickup, null);
        TextView textviewTotal_Fair = v.findViewById(R.id.textviewTotal_Fair);
        textviewTotal_Fair.setText("Rs. " + String.format("%.2f", trip_fair));

        TextView textviewTotal_MinFair = v.findViewById(R.id.textviewTotal_MinFair);
        textviewTotal_MinFair.setText("Rs. " + String.format("%.2f", 60.0));


        TextView textviewTotal_Traveled = v.findViewById(R.id.textviewTotal_Traveled);
        double totol_meter_1000 = totol_meter / 1000;
        textviewTotal_Traveled.setText(String.format("%.2f", totol_meter_1000));

        TextView textviewTotal_WaitingTime = v.findViewById(R.id.textviewTotal_WaitingTime);
        textviewTotal_WaitingTime.setText(String.format("%02d", metershow_waiting_seconds / 60) + ":" + String.format("%02d", metershow_waiting_seconds % 60));

        TextView textviewTotal_WaitingFee = v.findViewById(R.id.textviewTotal_WaitingFee);
        // Same waiting total as End Trip put on the meter, so the receipt matches the fee last
        // shown there.
        double total_waiting = total_waiting_fee + (total_sec * waiting_fee) + total_waiting_fee_waitingstartbutton;
        textviewTotal_WaitingFee.setText("Rs. " + String.format("%.2f", total_waiting));


        Button btn_done = v.findViewById(R.id.button_ReciptOk);
        btn_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                DashboardActivity.listener.setScreen(0);
            }
        });
        dialog.setContentView(v);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    /**
     * Receipt for a hire. The base fare is the total minus waiting, as in endTrip, shown with the
     * trip's addresses and trip_user's name and image. The image is loaded only when one is set,
     * and the default avatar is used if loading fails.
     */
    public void showTripDialog() {
        final Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.recipt_view, null);

        TextView tv_base_fair = v.findViewById(R.id.tv_base_fair);
        double total_waiting = total_waiting_fee + (total_sec * waiting_fee) + total_waiting_fee_waitingstartbutton;
        tv_base_fair.setText(String.format("%.2f", (trip_fair - (total_waiting))) + "LKR");

        TextView tv_point = v.findViewById(R.id.tv_point);
        tv_point.setText(String.format("%.2f", trip_fair) + "LKR");

        TextView tv_waiting_fee = v.findViewById(R.id.tv_waiting_fee);
        tv_waiting_fee.setText(String.format("%.2f", total_waiting) + "LKR");

        TextView tv_start_address = v.findViewById(R.id.tv_start_address);
        tv_start_address.setText(trip.getStartAddress());

        TextView tv_end_address = v.findViewById(R.id.tv_end_address);
        tv_end_address.setText(trip.getEndAddress());

        TextView tv_driver_name = v.findViewById(R.id.tv_driver_name);
        tv_driver_name.setText(trip_user.getFirstName());

        CircleImageView cv_driver = v.findViewById(R.id.image_driver);

        if (trip_user.getImage() != null) {
            Picasso.with(getContext()).load(trip_user.getImage()).error(R.drawable.avatar_default).into(cv_driver);
        }

        Button btn_done = v.findViewById(R.id.btn_done);
        btn_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (DashboardActivity.lastRide_satatus == 1) {
                    DashboardActivity.isOnline = false;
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
     * Starts a manual wait. End Trip is disabled until the wait stops, and location updates stop
     * so no fix restarts the automatic clock. The automatic clock is halted, and startTime is
     * reset because the manual clock measures from it.
     */
    public void startButtonWait() {
        secs_button_startwait = 0;
        button_endTrip.setEnabled(false);
        driver_LocationChange_stop();
        try {
            timer_start_margin = 0;
            customHandler.removeCallbacks(updateTimerThread);
        } catch (Exception e) {

        }

        try {
            customHandler_ButtonStartWait.removeCallbacks(updateTimerThread_button_startwait);
        } catch (Exception e) {

        }
        startTime = SystemClock.uptimeMillis();
        customHandler_ButtonStartWait.postDelayed(updateTimerThread_button_startwait, 0);
    }

    public void stopButtonWait() {
        // Ends a manual wait. Location updates resume, but the automatic clock starts again only
        // at the next fix used for distance.
        button_endTrip.setEnabled(true);
        try {
            customHandler_ButtonStartWait.removeCallbacks(updateTimerThread_button_startwait);
        } catch (Exception e) {

        }
        driver_LocationChange();

        total_sec_button_startwait = total_sec_button_startwait + secs_button_startwait;

        // The fare and the fee both use only this wait's seconds, plus one second. Example: 30 s
        // gives 31 × 0.0583 ≈ 1.81.
        trip_fair = trip_fair + (waiting_fee * (secs_button_startwait + 1));
        total_waiting_fee_waitingstartbutton = total_waiting_fee_waitingstartbutton + ((secs_button_startwait + 1) * waiting_fee);
        textview_fare.setText(String.format("%.2f", trip_fair));
        textview_waitingfee.setText(String.format("%.2f", total_waiting_fee + total_waiting_fee_waitingstartbutton));
        secs_button_startwait = 0;
    }


    /**
     * Sets the status on the shared trip object and then sends the whole trip with updateTrip.
     * trip must be non-null, so only hire paths call this. Both callbacks dismiss the progress
     * dialog.
     */
    private void sendServerTo_BookingStatus(Trip.BookingStatusEnum status) {
        final CustomProgressDialog dialog = new CustomProgressDialog(mActivity, "", R.style.MyTheme);
        dialog.show();

        TripApi api = new TripApi();
        trip.setBookingStatus(status);

        api.updateTrip(trip, new Response.Listener<Trip>() {
            @Override
            public void onResponse(Trip response) {
                dialog.dismiss();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                error.printStackTrace();
                Toast.makeText(mActivity, "Booking Status Send Not Complete By API", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Counts fixes since startTrip. It is reset only there, not when updates resume after a manual
     * wait.
     */
    int location_change_start = 0;

    @Override
    public void onLocationChanged(Location location) {
        location_change_start = location_change_start + 1;
        // the first fix after (re)starting updates is only used as a starting point
        if (location_change_start > 1) {
            Log.e(TAG, "onLocationChanged: " + location);

            // A distance needs a previous fix. After startTrip the first fix is skipped, the
            // second only becomes mLastLocation, and the first distance is measured at the third.
            if (mLastLocation != null) {
                CalculationByDistance(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()),
                        new LatLng(location.getLatitude(), location.getLongitude()));
            }
            try {
                // Shows the device location mode as a toast on every counted fix. Any failure
                // here, such as a detached fragment with no activity, is ignored.
                int locationMode = Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);
                Toast.makeText(getActivity(), "MOde=" + locationMode, Toast.LENGTH_SHORT).show();
            } catch (Exception exception) {
            }
            // Saved only for counted fixes. It is the start point of the next distance and the
            // coordinate that MeterEmit sends.
            mLastLocation = location;
        }
    }

    /**
     * Provider changes are only logged; the meter keeps the provider chosen in
     * driver_LocationChange.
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
