/*
 * Runs the taximeter screen for a ride: it picks a day or night tariff from the taxi info, counts
 * down a pickup waiting period, and once the trip starts builds the fare from GPS distance,
 * traffic-waiting time and driver-triggered waiting time. Location callbacks feed
 * CalculationByDistance, which charges per full 100 m and restarts the traffic-waiting timer.
 * Three Handler-posted Runnables tick once a second and all change the shared trip_fair, waiting
 * fees and metershow_waiting_seconds. After most changes MeterEmit pushes the current meter over
 * the socket and copies it into preferences. Ending the trip posts the cash transaction and final
 * booking status, clears the stored meter, and shows a receipt dialog that sends the passenger
 * rating and the driver's online state.
 */
package com.selrovel.driver.app.ui.home;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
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
import com.selrovel.driver.app.Constant;
import com.selrovel.driver.app.R;
import com.selrovel.driver.app.WaveDriver;
import com.selrovel.driver.app.circleImageView.CircleImageView;
import com.selrovel.driver.app.services.FloatingOverMapIconService;
import com.selrovel.driver.app.utilities.CustomProgressDialog;
import com.selrovel.driver.app.utilities.CustomRatingBar;

import io.socket.client.Socket;
import io.swagger.client.JsonUtil;
import io.swagger.client.api.DriverApi;
import io.swagger.client.api.ProfileApi;
import io.swagger.client.api.TripApi;
import io.swagger.client.model.Rate;
import io.swagger.client.model.TaxiInfo;
import io.swagger.client.model.Trip;
import io.swagger.client.model.TripTransaction;
import io.swagger.client.model.User;
import io.swagger.client.model.Vehicle;
import io.swagger.client.model.VehicleInfo;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own LocationListener: driver_LocationChange registers this instance, so
 * onLocationChanged below receives the fixes that drive the distance fare.
 */
public class StartTripFragment_Dashbord extends Fragment implements View.OnClickListener, LocationListener {
    String tag = "StartTripFregment";
    /**
     * Used to label the location callback log lines.
     */
    private static final String TAG = "MyLocationService";
    @BindView(R.id.button_Map)
    Button button_Map;
    @BindView(R.id.button_StartWait)
    Button button_StartWait;
    @BindView(R.id.button_endTrip)
    Button button_endTrip;
    @BindView(R.id.button_startTrip)
    Button button_startTrip;

    /**
     * Static, so all instances share one Typeface; onCreateView reloads it from assets each time
     * the view is built.
     */
    public static Typeface tf;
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

    /**
     * Set once in onCreateView from the device hour; it records which tariff row was chosen.
     */
    boolean isDayTime;
    /**
     * Number of whole 100 m segments in the latest distance update, including the metres carried
     * over from earlier updates.
     */
    int meter_100 = 0;
    /**
     * Cumulative charged distance in metres; only whole 100 m segments are added, so it is always
     * a multiple of 100.
     */
    double totol_meter = 0;
    private FragmentActivity mActivity;
    Handler h = new Handler();
    Runnable runnable;
    private double trip_fair;
    /**
     * trip and trip_user are filled from the "trip" and "from" arguments; trip_user's id is the
     * "to" target of every socket message.
     */
    private Trip trip;
    private User trip_user;
    View rootView;
    /**
     * Starting fare, which is also the opening value of trip_fair, and the per-km rate from the
     * chosen tariff.
     */
    private double road_pickup_start_fair = 0, road_pickup_amountperKm = 0;
    /**
     * Distance covered by the starting fare; the distance fare only accrues once totol_meter
     * passes this value.
     */
    int initialMeter = 0;
    /**
     * Shared by the traffic timer and the button-wait timer; each resets it just before it starts
     * ticking.
     */
    private long startTime = 0L;
    private Handler customHandler = new Handler();


    private Handler customHandler_ButtonStartWait = new Handler();
    private Handler customHandler_OnThePlaceWaiting = new Handler();

    TaxiInfo taxiInfo;
    /**
     * Working values of the traffic-waiting timer, recomputed on every tick.
     */
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;

    /**
     * Per-minute traffic rate and the same rate per second (divided by 60), used for partial
     * minutes.
     */
    double traffic_waiting_fee_per_minute = 0, traffic_waiting_fee = 0;
    /**
     * total_waiting_fee collects whole traffic-waiting minutes and
     * total_waiting_fee_waitingstartbutton collects driver-triggered waiting; their sum is the
     * waiting fare sent in MeterEmit.
     */
    double buttonclick_waiting_fee_per_minute = 0, buttonclick_waiting_fee = 0,
            total_waiting_fee = 0, total_waiting_fee_waitingstartbutton = 0;

    /**
     * remaining_meter holds the part of a distance update below 100 m. metershow_waiting_seconds
     * is the displayed waiting clock, incremented by both timers and reset by startTrip.
     */
    int remaining_meter = 0, metershow_waiting_seconds = 0;
    private User user;
    private WaveDriver instance;
    private JSONObject jsonObject;
    /**
     * Obtained lazily from WaveDriver and connected on demand before each emit.
     */
    private Socket mSocket;
    LocationManager locationManager;
    /**
     * Provider chosen by driver_LocationChange; a null or empty value means updates were never
     * requested.
     */
    String mprovider;
    /**
     * Previous accepted fix; distance is measured from it, and it supplies the coordinates sent in
     * MeterEmit.
     */
    Location mLastLocation;
    Vehicle vehicle = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_start_trip, container, false);
        // mActivity is available here because onAttach runs before onCreateView.
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ButterKnife.bind(this, rootView);

        final String fontPath = "fonts/DS-DIGIB.TTF";
        tf = Typeface.createFromAsset(getActivity().getAssets(), fontPath);

        textview_fare.setTypeface(tf);
        textview_min_fare.setTypeface(tf);
        textview_travelled.setTypeface(tf);
        textview_waitingTime.setTypeface(tf);
        textview_waitingfee.setTypeface(tf);
        instance = WaveDriver.getInstance();
        // The driver's own user; its token authorizes every API call in this class.
        user = WaveDriver.getInstance().getDriver();
        // With no cached vehicle the details are fetched asynchronously and stored in vehicle and
        // preferences when the response arrives.
        if (instance.getUserVehicle() == null) {
            getVehicleDetails();
        } else
            vehicle = instance.getUserVehicle();
        // The tariff lookup below needs at least two VehicleInfo entries in taxiInfo.
        taxiInfo = instance.getTaxiInfo();

        Date currentTime = Calendar.getInstance().getTime();
        // Local hour of the device clock, 0 to 23.
        int hour = currentTime.getHours();

        // Night covers 22:00 to 05:59: hour 6 or 21 selects the day tariff, while hour 22 or 3
        // selects the night tariff.
        int startNight = 22;
        int endNight = 6;

        // index 0 holds the day tariff, index 1 the night tariff
        if ((endNight <= hour) && (hour < startNight)) {
            isDayTime = true;
            road_pickup_start_fair = taxiInfo.getVehicleInfo().get(0).getInitialMetersAmount();
            road_pickup_amountperKm = taxiInfo.getVehicleInfo().get(0).getAmountPerKm();
            traffic_waiting_fee_per_minute = taxiInfo.getVehicleInfo().get(0).getTrafficWaitingAmountPerMin();
            // Example: a traffic rate of 30 per minute gives 0.5 per second.
            traffic_waiting_fee = traffic_waiting_fee_per_minute / 60;
            buttonclick_waiting_fee_per_minute = taxiInfo.getVehicleInfo().get(0).getNormalWaitingAmountPerMin();
            buttonclick_waiting_fee = buttonclick_waiting_fee_per_minute / 60;
            initialMeter = taxiInfo.getVehicleInfo().get(0).getInitialMeters();
        } else {
            isDayTime = false;

            road_pickup_start_fair = taxiInfo.getVehicleInfo().get(1).getInitialMetersAmount();
            road_pickup_amountperKm = taxiInfo.getVehicleInfo().get(1).getAmountPerKm();
            traffic_waiting_fee_per_minute = taxiInfo.getVehicleInfo().get(1).getTrafficWaitingAmountPerMin();
            traffic_waiting_fee = traffic_waiting_fee_per_minute / 60;
            buttonclick_waiting_fee_per_minute = taxiInfo.getVehicleInfo().get(1).getNormalWaitingAmountPerMin();
            buttonclick_waiting_fee = buttonclick_waiting_fee_per_minute / 60;
            initialMeter = taxiInfo.getVehicleInfo().get(1).getInitialMeters();
        }
        // Both strings must be present for trip and trip_user to be set; startTrip, MeterEmit and
        // the dialogs dereference them.
        if (getArguments() != null) {
            String trip_s = getArguments().getString("trip");
            String from_s = getArguments().getString("from");
            if (trip_s != null && from_s != null) {
                trip = JsonUtil.deserializeToObject(trip_s, Trip.class);
                trip_user = JsonUtil.deserializeToObject(from_s, User.class);
            }
        }
        button_Map.setVisibility(View.VISIBLE);
        button_StartWait.setVisibility(View.VISIBLE);


        // Removing any pending tick first keeps only one countdown running if the view is built
        // again.
        try {
            customHandler_OnThePlaceWaiting.removeCallbacks(updateTimerThread_ontheplacewating);
        } catch (Exception e) {

        }
        // Starts the pickup countdown immediately, before the driver presses start.
        customHandler_OnThePlaceWaiting.postDelayed(updateTimerThread_ontheplacewating, 0);

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (FragmentActivity) context;
    }

    /**
     * ButterKnife routes clicks on the four bound buttons to this method.
     */
    @Override
    @OnClick({R.id.button_Map, R.id.button_endTrip, R.id.button_startTrip, R.id.button_StartWait})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_Map:
                createFloatingBackButton();
                break;
            case R.id.button_StartWait:
                // The button label is the wait state, compared without regard to case, so changing
                // the label text changes the toggle logic.
                if (button_StartWait.getText().toString().equalsIgnoreCase("START WAIT")) {
                    button_StartWait.setText("STOP WAIT");
                    startButtonWait();
                } else {
                    button_StartWait.setText("START WAIT");
                    stopButtonWait();
                    // Emits after stopping so the listener sees the waiting fee that
                    // stopButtonWait has just added.
                    MeterEmit();
                }
                break;
            case R.id.button_endTrip:
                // Ending stops the wait button, location updates and the traffic timer before the
                // fare is finalised, so no tick can change it afterwards.
                button_StartWait.setEnabled(false);
                button_startTrip.setVisibility(View.VISIBLE);
                button_endTrip.setVisibility(View.GONE);
                h.removeCallbacks(runnable);
                driver_LocationChange_stop();
                // Folds the seconds of the running minute into total_sec before the partial-minute
                // charge.
                total_sec = total_sec + secs;
                customHandler.removeCallbacks(updateTimerThread);

                // Example: total_sec 40 at 0.5 per second adds 20 to the fare.
                trip_fair = trip_fair + (total_sec * traffic_waiting_fee);

                textview_fare.setText(String.format("%.2f", trip_fair));
                textview_waitingfee.setText(String.format("%.2f", (total_waiting_fee + (total_sec * traffic_waiting_fee) + total_waiting_fee_waitingstartbutton)));

                // The transaction is sent before the receipt is shown; the receipt recomputes the
                // same split from the same fields.
                endTrip();
                showTripDialog();

                break;
            case R.id.button_startTrip:
                // Clears the dashboard's shared data before starting the meter.
                DashboardActivity.data = null;
                startTrip();
                break;
        }
    }

    /**
     * Resets all fare and waiting counters, sets the fare to the starting fare, starts location
     * updates, stops the pickup countdown, then announces the ride over the socket and the API.
     */
    public void startTrip() {
        button_startTrip.setVisibility(View.GONE);
        button_endTrip.setVisibility(View.VISIBLE);
        button_StartWait.setEnabled(true);
        // Zeroing this makes onLocationChanged skip the first fix after the trip starts.
        location_change_start = 0;

        trip_fair = road_pickup_start_fair;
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
        // The minimum-fare field shows the starting fare with one decimal.
        textview_min_fare.setText(String.format("%.1f", trip_fair));
        textview_waitingfee.setText("00");
        textview_waitingTime.setText("00.00");
        driver_LocationChange();
        try {
            customHandler_OnThePlaceWaiting.removeCallbacks(updateTimerThread_ontheplacewating);
        } catch (Exception e) {

        }
        if (mSocket == null) {
            mSocket = WaveDriver.getInstance().getSocket();
        }
        if (!mSocket.connected()) {
            mSocket.connect();
        }
        // START_RIDE carries the trip and the driver serialized as JSON, the recipient id and
        // an active flag; a JSONException only logs, and whatever was built is still emitted.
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
        // An initial TAXI_METER emit followed by setting the booking status to onmeter on the
        // server.
        MeterEmit();
        sendServerTo_BookingStatus_Onmeter(Trip.BookingStatusEnum.onmeter);
    }

    /**
     * Removes updates only when driver_LocationChange found a provider; the manager is dropped and
     * fetched again on the next start.
     */
    public void driver_LocationChange_stop() {

        if (mprovider != null && !mprovider.equals("")) {

            locationManager.removeUpdates(this);
            this.locationManager = null;
        }
    }

    /**
     * Picks the best provider for an empty Criteria without requiring it to be enabled, and asks
     * for updates at most every 1000 ms and 1 m of movement.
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
     * Computes the haversine great-circle distance with a mean Earth radius of 6371 km, turns it
     * into whole metres, charges per completed 100 m, and restarts the traffic-waiting timer
     * because the car is moving.
     */
    public void CalculationByDistance(LatLng StartP, LatLng EndP) {

        int Radius = 6371;// radius of earth in Km
        double lat1 = StartP.latitude;
        double lat2 = EndP.latitude;
        double lon1 = StartP.longitude;
        double lon2 = EndP.longitude;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);

        double c = 2 * Math.asin(Math.sqrt(Math.sin(dLat / 2)
                * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2)));
        double valueResult = Radius * c;
        // The "####" pattern formats to a whole number with no decimals, e.g. 123.4 m becomes
        // "123".
        DecimalFormat newFormat = new DecimalFormat("####");
        double meter = valueResult * 1000;


        int meterInDec = Integer.valueOf(newFormat.format(meter));
        // Example: a carried remainder of 40 plus a new 175 m gives 215, so meter_100 is 2 and 15
        // m carry over.
        meterInDec = meterInDec + remaining_meter;

        // fare is charged per full 100 m; the remainder carries over to the next update
        meter_100 = meterInDec / 100;
        remaining_meter = meterInDec % 100;
        if (meter_100 > 0) {
            totol_meter = totol_meter + (meter_100 * 100);
            // Once the charged distance passes initialMeter, each segment beyond it adds a tenth
            // of the per-km rate; at 50 per km two segments add 10. The segments up to
            // initialMeter are covered by the starting fare. The traffic term uses total_sec /
            // 1000 in whole-number division.
            if (totol_meter > initialMeter) {
                trip_fair = trip_fair + ((total_sec / 1000) * traffic_waiting_fee);
                trip_fair = trip_fair + ((road_pickup_amountperKm / 10) * Math.min(meter_100, (totol_meter - initialMeter) / 100));
                textview_fare.setText(String.format("%.2f", trip_fair));
            }
            double totol_meter_1000 = totol_meter / 1000;
            // Travelled distance is shown in kilometres with two decimals.
            textview_travelled.setText(String.format("%.2f", totol_meter_1000));
            MeterEmit();
        }


        // Movement restarts the 15-tick grace period, and the seconds of the running minute carry
        // into the next count through total_remaing_second.
        try {
            timer_start_margin = 0;
            total_remaing_second = secs;
            customHandler.removeCallbacks(updateTimerThread);
        } catch (Exception e) {

        }
        // startTime must be reset before the timer is posted so the new count starts from now.
        startTime = SystemClock.uptimeMillis();
        customHandler.postDelayed(updateTimerThread, 0);
    }

    /**
     * Sends the current fare, waiting seconds, waiting fare and last coordinates as TAXI_METER,
     * then stores the same values in preferences.
     */
    private void MeterEmit() {
        // Coordinates stay 0,0 until a fix has been accepted.
        double lat = 0;
        double lon = 0;
        if (mLastLocation != null) {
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
            jsonObject_meter.put("waitingFare", (total_waiting_fee + total_waiting_fee_waitingstartbutton));

            jsonObject.put("to", trip_user.getId());
            jsonObject.put("meter", jsonObject_meter);
            jsonObject_coordinate.put("latitude", lat);
            jsonObject_coordinate.put("longitude", lon);
            jsonObject.put("coordinate", jsonObject_coordinate);
            mSocket.emit("TAXI_METER", jsonObject);

            // These keys are the ones cleared when the trip-end call succeeds; a failed write here
            // is ignored.
            try {
                instance.putPreference("TOTAL_FARE", "" + trip_fair);
                instance.putPreference("WAITING_TIME", "" + metershow_waiting_seconds);
                instance.putPreference("WAITING_FARE", "" + (total_waiting_fee + total_waiting_fee_waitingstartbutton));
                instance.putPreference("TO", "" + trip_user.getId());
                instance.putPreference("LATITITUDE", "" + lat);
                instance.putPreference("LONGTITUDE", "" + lon);
            } catch (Exception e) {

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every pending tick and the location updates so nothing touches views or the fare
     * after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationManager != null) locationManager.removeUpdates(this);
        h.removeCallbacks(runnable);
        customHandler.removeCallbacks(updateTimerThread);
        customHandler_OnThePlaceWaiting.removeCallbacks(updateTimerThread_ontheplacewating);
        customHandler_ButtonStartWait.removeCallbacks(updateTimerThread_button_startwait);
    }

    /**
     * Sends the trip end as a cash transaction: amount is the full fare, and base amount is the
     * fare minus all waiting. Example: fare 250 with 40 of waiting gives a base of 210.
     */
    private void endTrip() {
        final CustomProgressDialog dialog = new CustomProgressDialog(mActivity, "", R.style.MyTheme);
        dialog.show();
        TripApi api = new TripApi();
        api.addHeader("Authorization", "Bearer " + user.getToken());
        TripTransaction tripTransaction = new TripTransaction();
        tripTransaction.setAmount(trip_fair);
        // Same waiting formula as the receipt, so the receipt and the transaction show matching
        // values.
        double total_waiting = total_waiting_fee + (total_sec * traffic_waiting_fee) + total_waiting_fee_waitingstartbutton;
        tripTransaction.setBaseAmount(trip_fair - total_waiting);
        tripTransaction.setWaitingFee(total_waiting);
        tripTransaction.setType("cash");

        api.tripEnd(trip.getId(), tripTransaction, new Response.Listener<Trip>() {
            @Override
            public void onResponse(Trip response) {
                // The progress dialog is only dismissed while the fragment is still attached.
                if (isAdded()) {
                    dialog.dismiss();
                }
                try {
                    // On success the stored trip and meter values are cleared and the dashboard
                    // listener is set back to 0.
                    instance.putPreference(Constant.PREF_TRIP, null);
                    instance.putPreference("TOTAL_FARE", null);
                    instance.putPreference("WAITING_TIME", null);
                    instance.putPreference("WAITING_FARE", null);
                    instance.putPreference("TO", null);
                    instance.putPreference("LATITITUDE", null);
                    instance.putPreference("LONGTITUDE", null);
                } catch (Exception e) {

                }
                DashboardActivity.listener.setScreen(0);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isAdded()) {
                    dialog.dismiss();
                }
                error.printStackTrace();
                Toast.makeText(mActivity, "Transaction not completed with api" + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        // Sent right away, without waiting for the trip-end response, so both requests are in
        // flight at once.
        sendServerTo_BookingStatus(Trip.BookingStatusEnum.finished);
    }

    /**
     * Builds the receipt from the final fare fields and the trip addresses. Done sends the
     * driver's online state and the rating, then resets the dashboard state.
     */
    public void showTripDialog() {
        final Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final View v = getActivity().getLayoutInflater().inflate(R.layout.recipt_view, null);
        TextView tv_base_fair = v.findViewById(R.id.tv_base_fair);
        tv_base_fair.setText("Rs. " + String.format("%.1f", trip_fair - (total_waiting_fee + (total_sec * traffic_waiting_fee) + total_waiting_fee_waitingstartbutton)));

        TextView tv_point = v.findViewById(R.id.tv_point);
        tv_point.setText("Rs. " + String.format("%.2f", trip_fair));

        TextView tv_waiting_fee = v.findViewById(R.id.tv_waiting_fee);
        tv_waiting_fee.setText("Rs. " + String.format("%.2f", total_waiting_fee + (total_sec * traffic_waiting_fee) + total_waiting_fee_waitingstartbutton));

        TextView tv_start_address = v.findViewById(R.id.tv_start_address);
        tv_start_address.setText(trip.getStartAddress());

        TextView tv_end_address = v.findViewById(R.id.tv_end_address);
        tv_end_address.setText(trip.getEndAddress());

        TextView tv_driver_name = v.findViewById(R.id.tv_driver_name);
        tv_driver_name.setText(trip_user.getFirstName());

        CircleImageView imageView = v.findViewById(R.id.image_driver);
        final CustomRatingBar customRatingBar = v.findViewById(R.id.rating_end);

        // The image is only requested when one is set; Picasso shows the default avatar if loading
        // fails.
        if (trip_user.getImage() != null) {
            Picasso.with(getContext()).load(trip_user.getImage()).error(R.drawable.avatar_default).into(imageView);
        }
        Button btn_done = v.findViewById(R.id.btn_done);
        btn_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // A lastRide_satatus of 1 sends the driver offline; otherwise the online state is
                // sent again only if the dashboard marks the driver online.
                if (DashboardActivity.lastRide_satatus == 1) {
                    DashboardActivity.isOnline = false;
                    driverOffLine_SendToServer();
                } else {
                    if (DashboardActivity.isOnline) {
                        driverOnLine_SendToServer();
                    }
                }
                ProfileApi profileApi = new ProfileApi();
                profileApi.addHeader("Authorization", "Bearer " + user.getToken());
                Rate rate = new Rate();
                rate.setRateeId(trip.getPassengerId());
                rate.setRaterId(user.getId());
                // The score is truncated to an int, so 3.5 stars is sent as 3.
                rate.setRate((int) customRatingBar.getScore());
                profileApi.addRating(rate, new Response.Listener<Rate>() {
                    @Override
                    public void onResponse(Rate response) {
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dialog.dismiss();
                        error.printStackTrace();
                        Toast.makeText(mActivity, "Rating Send Not Complete By API" + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });

                // Clears the accepted flag and sets the listener back to 0.
                DashboardActivity.isAccepted = 0;
                DashboardActivity.listener.setScreen(0);
            }
        });

        dialog.setContentView(v);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The receipt can only be closed with the Done button.
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();

    }

    /**
     * Sends online state 0 under the driver's token and shows progress until the reply.
     */
    public void driverOffLine_SendToServer() {
        final CustomProgressDialog dialog = new CustomProgressDialog(mActivity, "", R.style.MyTheme);
        dialog.show();
        DriverApi api = new DriverApi();
        api.addHeader("Authorization", "Bearer " + user.getToken());
        api.setOnline(0, new Response.Listener<Vehicle>() {
            @Override
            public void onResponse(Vehicle response) {
                dialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                error.printStackTrace();
                Toast.makeText(getContext(), "Driver Status Send Not Complete By API" + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same request as the offline call, but with online state 1.
     */
    public void driverOnLine_SendToServer() {
        final CustomProgressDialog dialog = new CustomProgressDialog(mActivity, "", R.style.MyTheme);
        dialog.show();
        DriverApi api = new DriverApi();
        api.addHeader("Authorization", "Bearer " + user.getToken());
        api.setOnline(1, new Response.Listener<Vehicle>() {
            @Override
            public void onResponse(Vehicle response) {
                dialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                error.printStackTrace();
                Toast.makeText(getContext(), "Driver Status Send Not Complete By API" + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * secs is the second within the current traffic-waiting minute, total_sec the seconds added at
     * the end of the trip, timer_start_margin the ticks since the last distance update, and
     * total_remaing_second the seconds carried over after movement.
     */
    private int secs = 0;
    private long total_sec = 0;
    private int timer_start_margin = 0;
    private int total_mintes = 0;
    private long total_remaing_second = 0;
    // traffic waiting timer: starts counting after 15 ticks without a distance update
    private Runnable updateTimerThread = new Runnable() {
        // Reschedules itself every 1000 ms until its callbacks are removed.
        public void run() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timer_start_margin++;
                    if (timer_start_margin <= 15) {
                        // On the 15th tick startTime is reset, so waiting is measured from the end
                        // of the grace period.
                        if (timer_start_margin == 15) {
                            startTime = SystemClock.uptimeMillis();
                        }
                    }
                    // After the grace period every tick advances the waiting clock and emits the
                    // meter.
                    if (timer_start_margin > 15) {
                        timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
                        if (total_sec == 0) {
                            updatedTime = timeSwapBuff + timeInMilliseconds;
                        } else {
                            updatedTime = total_sec + timeInMilliseconds;
                        }
                        // Elapsed seconds plus the carried seconds, reduced modulo 60 to the
                        // second within the minute.
                        secs = (int) (updatedTime / 1000);
                        secs = secs + (int) total_remaing_second;
                        secs = secs % 60;
                        metershow_waiting_seconds++;
                        textview_waitingTime.setText(String.format("%02d", (metershow_waiting_seconds / 60)) + ":" + String.format("%02d", (metershow_waiting_seconds % 60)));
                        MeterEmit();
                        // Each time the count reaches second 59 a full minute rate is charged; at
                        // 30 per minute the fare and the traffic waiting total each rise by 30.
                        if (secs == 59) {
                            total_mintes = total_mintes + 1;
                            total_waiting_fee = total_waiting_fee + traffic_waiting_fee_per_minute;
                            trip_fair = trip_fair + traffic_waiting_fee_per_minute;
                            textview_fare.setText(String.format("%.2f", trip_fair));
                            textview_waitingfee.setText(String.format("%.2f", total_waiting_fee + total_waiting_fee_waitingstartbutton));
                            MeterEmit();
                        }
                    }
                }
            });
            customHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Pickup countdown length in seconds, five minutes.
     */
    private int secs_ontheplacewaiting = 300;
    // countdown before the trip starts automatically with button waiting active
    private Runnable updateTimerThread_ontheplacewating = new Runnable() {
        public void run() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The display stops changing once the count goes negative.
                    if (secs_ontheplacewaiting >= 0) {
                        textview_waitingTime.setText(String.format("%02d", (secs_ontheplacewaiting / 60)) + ":" + String.format("%02d", (secs_ontheplacewaiting % 60)));
                    }
                    secs_ontheplacewaiting--;
                    // When the countdown reaches zero the trip starts automatically with driver
                    // waiting active.
                    if (secs_ontheplacewaiting == 0) {
                        startTrip();
                        button_StartWait.setText("STOP WAIT");
                        startButtonWait();
                    }
                }
            });
            if (secs_ontheplacewaiting > 0) customHandler_OnThePlaceWaiting.postDelayed(this, 1000);
        }
    };

    /**
     * State of the driver-triggered waiting timer, laid out like the traffic timer's state.
     */
    private int secs_button_startwait = 0;
    private long total_sec_button_startwait = 0;
    private int timer_start_margin_button_startwait = 0;
    private int total_mintes_button_startwait = 0;

    long timeInMilliseconds_button_startwait = 0L;
    long timeSwapBuff_button_startwait = 0L;
    long updatedTime_button_startwait = 0L;
    /**
     * Unlike the traffic timer it has no grace period and counts from the startTime set in
     * startButtonWait.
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
                    secs_button_startwait = (int) (updatedTime_button_startwait / 1000);
                    secs_button_startwait = secs_button_startwait % 60;

                    metershow_waiting_seconds++;
                    textview_waitingTime.setText(String.format("%02d", (metershow_waiting_seconds / 60)) + ":" + String.format("%02d", (metershow_waiting_seconds % 60)));
                    MeterEmit();
                    // At second 59 of each minute a full per-minute button-waiting rate is added
                    // to the fare and to the button waiting total.
                    if (secs_button_startwait == 59) {
                        total_mintes_button_startwait = total_mintes_button_startwait + 1;
                        total_waiting_fee_waitingstartbutton = total_waiting_fee_waitingstartbutton + buttonclick_waiting_fee_per_minute;
                        trip_fair = trip_fair + buttonclick_waiting_fee_per_minute;
                        textview_fare.setText(String.format("%.2f", trip_fair));
                        textview_waitingfee.setText(String.format("%.2f", total_waiting_fee + total_waiting_fee_waitingstartbutton));
                        MeterEmit();
                    }
                }
            });
            customHandler_ButtonStartWait.postDelayed(this, 1000);
        }
    };

    /**
     * While waiting, End Trip is disabled, and location updates and the traffic timer are stopped,
     * so distance and traffic fees cannot run alongside button waiting.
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
        // Reset before posting so the first tick measures from this moment.
        startTime = SystemClock.uptimeMillis();
        customHandler_ButtonStartWait.postDelayed(updateTimerThread_button_startwait, 0);
    }

    /**
     * Re-enables End Trip, resumes location updates, then charges the partial minute at the
     * per-second rate.
     */
    public void stopButtonWait() {
        button_endTrip.setEnabled(true);
        try {
            customHandler_ButtonStartWait.removeCallbacks(updateTimerThread_button_startwait);
        } catch (Exception e) {
        }
        driver_LocationChange();
        total_sec_button_startwait = total_sec_button_startwait + secs_button_startwait;
        // Example for a wait stopped at second 20 at 0.5 per second: both the fare and the
        // button waiting total grow by 21 × 0.5 = 10.5, for this wait only.
        trip_fair = trip_fair + ((secs_button_startwait + 1) * buttonclick_waiting_fee);
        total_waiting_fee_waitingstartbutton = total_waiting_fee_waitingstartbutton + ((secs_button_startwait + 1) * buttonclick_waiting_fee);
        textview_fare.setText(String.format("%.2f", trip_fair));
        textview_waitingfee.setText(String.format("%.2f", total_waiting_fee + total_waiting_fee_waitingstartbutton));
        // Cleared so the next wait starts its partial minute from zero.
        secs_button_startwait = 0;
    }

    /**
     * Marks the local trip ongoing with the given booking status and sends it with updateTrip.
     */
    private void sendServerTo_BookingStatus_Onmeter(Trip.BookingStatusEnum bookingStatusEnum) {
        final CustomProgressDialog dialog = new CustomProgressDialog(mActivity, "", R.style.MyTheme);
        dialog.show();
        TripApi api = new TripApi();
        api.addHeader("Authorization", "Bearer " + user.getToken());
        trip.setBookingStatus(bookingStatusEnum);
        trip.setStatus(Trip.StatusEnum.ongoing);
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
                Toast.makeText(mActivity, "Booking Status Send Not Complete By API" + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same as the onmeter update, but marks the trip complete.
     */
    private void sendServerTo_BookingStatus(Trip.BookingStatusEnum bookingStatusEnum) {
        final CustomProgressDialog dialog = new CustomProgressDialog(mActivity, "", R.style.MyTheme);
        dialog.show();
        TripApi api = new TripApi();
        api.addHeader("Authorization", "Bearer " + user.getToken());
        trip.setBookingStatus(bookingStatusEnum);
        trip.setStatus(Trip.StatusEnum.complete);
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
                Toast.makeText(mActivity, "Booking Status Send Not Complete By API" + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Fetches the driver's vehicle, then caches it in preferences and in vehicle.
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
                Toast.makeText(mActivity, "Error loading vehicle data" + error.getMessage(), Toast.LENGTH_SHORT).show();
                error.printStackTrace();
            }
        });
    }

    /**
     * Counts location callbacks since startTrip.
     */
    int location_change_start = 0;

    @Override
    public void onLocationChanged(Location location) {
        location_change_start++;
        if (location_change_start > 1) {
            Log.e(TAG, "onLocationChanged: " + location);
            if (mLastLocation != null)
            {
                CalculationByDistance(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()), new LatLng(location.getLatitude(), location.getLongitude()));
            }
            try {
                Settings.Secure.getInt(getActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Exception e) {

            }
            mLastLocation = location;
        }
    }

    /**
     * The provider callbacks only log.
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

    /**
     * Starts navigation to the trip's end coordinates in driving mode through the maps package
     * with request code 1234, then starts the floating icon service with the current ride id.
     */
    private void createFloatingBackButton() {
        Intent iconServiceIntent = new Intent(getActivity(), FloatingOverMapIconService.class);
        iconServiceIntent.putExtra("RIDE_ID", DashboardActivity.str_rideId);
        Intent navigation = new Intent(Intent.ACTION_VIEW,
                Uri.parse("google.navigation:q=" + trip.getEndLat() + "," + trip.getEndLon() + "&mode=d"));
        navigation.setPackage("com.google.android.apps.maps");
        startActivityForResult(navigation, 1234);
        getActivity().startService(iconServiceIntent);

    }

}
