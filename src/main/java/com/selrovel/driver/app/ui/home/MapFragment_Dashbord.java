/*
 * Shows the driver's position on a Google map with a booking-range circle of 1 to 5 km, and
 * reports that position and range over a socket. Once location permission is held, the child map
 * fragment loads asynchronously. onMapReady styles the map, builds the API client, checks location
 * settings, then starts a handler loop. Every 3 seconds the loop reads stored positions from a
 * content provider, keeps the last row, emits it as DRIVER_LOCATION and redraws the marker, circle
 * and camera. The range buttons change the shared range field, emit UPDATE_BOOKING_RANGE and
 * redraw. Driver, socket, vehicle and preferences come from the shared WaveDriver instance.
 */
package com.selrovel.driver.app.ui.home;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.rensavex.dbcontrol.data.provider.SearcherContent;
import com.selrovel.driver.app.Constant;
import com.selrovel.driver.app.R;
import com.selrovel.driver.app.WaveDriver;
import com.selrovel.driver.app.function.NetworkStateReceiver;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.swagger.client.JsonUtil;
import io.swagger.client.api.DriverApi;
import io.swagger.client.model.TaxiInfo;
import io.swagger.client.model.User;
import io.swagger.client.model.Vehicle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for its own buttons and as the callback for the child
 * SupportMapFragment's getMapAsync.
 */
public class MapFragment_Dashbord extends Fragment implements View.OnClickListener, OnMapReadyCallback {

    ////map variable////
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    /**
     * The single range circle on the map; setMarker removes the previous one before adding the
     * next, so only one is shown.
     */
    Circle mapCircle;
    /**
     * Drives the repeating location tick started by onSingleLocation; onDestroy clears all of its
     * posts.
     */
    Handler h;
    Runnable runnable;
    /**
     * Milliseconds between location ticks, set to 3000 in the constructor.
     */
    int delay;
    View mapView;
    private GoogleMap googleMap;

    ////for socket///
    private Socket mSocket;
    ////user details////
    private User user;
    /**
     * Driver position from the last resetMap tick; null until the first tick finds a stored row,
     * and setMarker does nothing while it is null.
     */
    LatLng latlog_driver;
    private FragmentActivity mActivity;
    /**
     * View found by numeric id under the map view in onMapReady; it is hidden there and clicked on
     * behalf of myLocationButton.
     */
    private View locationButton;
    LocationListener _Listener;
    private GoogleApiClient mGoogleApiClient;

    final String _logTag = "Monitor Location";

    @BindView(R.id.button_decrease)
    Button button_decrease;
    @BindView(R.id.button_hireCome)
    Button button_hireCome;
    @BindView(R.id.button_increase)
    Button button_increase;
    @BindView(R.id.textview_circleSize)
    TextView textview_circleSize;

    @BindView(R.id.myLocationButton)
    ImageView myLocationButton;

    private WaveDriver instance;
    /**
     * Booking range in kilometres; the buttons keep it between 1 and 5, and it is sent and drawn
     * as range * 1000 metres.
     */
    int range=1;
    /**
     * The single driver marker; replaced, not added to, on each redraw.
     */
    Marker marker_main=null;


    public MapFragment_Dashbord() {
        // Handler() binds to the looper of the constructing thread, so every tick and resetMap run
        // on that thread.
        h = new Handler();
        delay = 3000;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_map, container, false);
        // The three buttons also get this fragment as a plain click listener below; both routes
        // end in onClick.
        ButterKnife.bind(this, rootView);

        rootView.findViewById(R.id.button_decrease).setOnClickListener(this);
        rootView.findViewById(R.id.button_increase).setOnClickListener(this);
        rootView.findViewById(R.id.button_hireCome).setOnClickListener(this);
        textview_circleSize = rootView.findViewById(R.id.textview_circleSize);

        // Needs mActivity, which onAttach sets before onCreateView runs, and the inflated layout
        // that holds the map fragment.
        checkLocationPermission();

        instance = WaveDriver.getInstance();
        mSocket = instance.getSocket();
        user=instance.getDriver();

        // The listener is registered before connecting, so no DRIVER_LOCATION event is missed once
        // the socket is up.
        mSocket.on("DRIVER_LOCATION", onDriverLocation);
        if (!mSocket.connected()) {
            mSocket.connect();
        }

        // An empty stored range leaves the field at its default of 1; a stored value such as "3"
        // gives range 3 and the label "3KM". A non-numeric value makes parseInt throw.
        String range=instance.getPreferenceString(Constant.PREF_DRIVER_RANGE);
        if (range.isEmpty())
        {
            textview_circleSize.setText("1KM");
        }
        else
        {
            this.range= Integer.parseInt(range);
            textview_circleSize.setText(range+"KM");
        }


        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The location loop and the API client go with the fragment. The socket is disconnected
        // and its listener removed only when the fragment is destroyed, not when its view is.
        h.removeCallbacksAndMessages(null);
        if (mGoogleApiClient != null) mGoogleApiClient.disconnect();
        if (mSocket != null) {
            mSocket.disconnect();
            mSocket.off("DRIVER_LOCATION");
            onDriverLocation = null;
        }
    }

    private Emitter.Listener onDriverLocation = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {


            // Socket events arrive off the UI thread; the isAdded check keeps mActivity attached
            // before work is posted to the UI thread.
            if (isAdded()) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Incoming driver locations are not handled here.
                    }
                });
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a FragmentActivity, or this cast throws ClassCastException.
        mActivity = (FragmentActivity) context;
    }

    /**
     * Returns true only when permission was already granted and the map load was started. On
     * false, a request with code 99 was made, and the map loads from onRequestPermissionsResult if
     * it is granted.
     */
    public boolean checkLocationPermission() {
        boolean isFlag = false;

        if (ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                ActivityCompat.requestPermissions(mActivity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(mActivity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);

            }
        } else {
            // getMapAsync ends in onMapReady; mapView is kept so onMapReady can look up views
            // inside the map.
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.map_driver);
            mapView = mapFragment.getView();
            mapFragment.getMapAsync(this);
            isFlag = true;
        }
        return isFlag;
    }

    @OnClick({R.id.button_decrease, R.id.button_increase, R.id.button_hireCome, R.id.myLocationButton,R.id.button_home})
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.button_decrease:

                // Range 1 is the lower bound; at 1 a press changes nothing and nothing is sent.
                if(range!=1)
                {
                    range--;
                    textview_circleSize.setText(range+"KM");
                    // The new range is emitted before redrawing. Only setMarker saves it to
                    // preferences, and only when a position is known, so a change made before the
                    // first tick is sent but not stored.
                    updateRange();

                    setMarker();
                }
                break;
            case R.id.button_increase:
                // Range 5 is the upper bound; for example, 4 becomes 5 with label "5KM", and a
                // further press does nothing.
                if(range!=5) {
                    range++;
                    textview_circleSize.setText(range+"KM");
                    updateRange();
                    setMarker();
                }
              break;
              case R.id.button_home:
               // setScreen takes 0 for the home button and 2 for the hire button on the shared
               // DashboardActivity listener.
               DashboardActivity.listener.setScreen(0);
              break;
            case R.id.button_hireCome:
               DashboardActivity.listener.setScreen(2);
                break;

            case R.id.myLocationButton:
                if(locationButton!=null)
                {
                    // Forwards the click to the hidden view found in onMapReady; before the map is
                    // ready it is null and the click is dropped.
                    locationButton.performClick();
                }
                break;

        }
    }

    /**
     * Starts a self-repeating tick: the first run is posted with no delay, then each run calls
     * resetMap and posts itself again after delay. The loop continues until onDestroy removes the
     * handler's callbacks.
     */
    public void onSingleLocation() {


        h.postDelayed(new Runnable() {
            public void run() {
                Log.d(_logTag, _logTag + " in wakelock: Timer run");
                resetMap();
                // Keeps the currently scheduled runnable in the field.
                runnable = this;
                h.postDelayed(runnable, delay);
            }
        }, 0);

    }



    /**
     * latlog_driver is set only in resetMap, which runs only after onMapReady has stored
     * googleMap, so the map is ready whenever this passes its null check.
     */
    public void setMarker() {
        if(latlog_driver!=null) {

            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.driver_marker_layout, null);
            MarkerOptions marker = new MarkerOptions().position(latlog_driver);

            // The inflated marker layout is rendered to a bitmap and used as the marker icon.
            marker.icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(getContext(), view)));
            if(marker_main!=null)
            {
                marker_main.remove();
            }
            marker_main=googleMap.addMarker(marker);
            marker_main.showInfoWindow();

            if (mapCircle != null) {
                mapCircle.remove();
            }
            // Circle radius is in metres, so range 2 gives 2000.
            mapCircle = googleMap.addCircle(new CircleOptions()
                    .center(latlog_driver)
                    .radius(range*1000)
                    .strokeColor(Color.BLUE)
                    .fillColor(Color.parseColor("#500084d3"))
                    .strokeWidth(1));

            // Zoom comes from the circle radius so that the whole range fits on screen; see
            // getZoomLevel for the worked values.
            float mapLavel = getZoomLevel(mapCircle);
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latlog_driver)      // Sets the center of the map to location user
                    .zoom(mapLavel)                   // Sets the zoom
                    .build();                   // Creates a CameraPosition from the builder
            // moveCamera jumps without animation, which suits a redraw every 3 seconds.
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            instance.putPreference(Constant.PREF_DRIVER_RANGE,""+range);
        }

    }

    /**
     * Asks Play services whether the device's location settings meet a high-accuracy request with
     * a 30 s interval and a 5 s fastest interval. It only prompts the user and starts no location
     * updates itself.
     */
    public static void locationChecker(GoogleApiClient mGoogleApiClient, final Activity activity) {

        LocationRequest mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(30 * 1000)
                .setFastestInterval(5 * 1000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        // With setAlwaysShow(true), the settings dialog is always shown when a resolution is
        // needed.
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                final LocationSettingsStates state = result.getLocationSettingsStates();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can initialize location requests here.
                        break;
                    // startResolutionForResult shows the system dialog; its outcome goes to the
                    // activity's onActivityResult with request code 1000.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied, but this can be fixed by showing the user a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            status.startResolutionForResult(activity, 1000);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        break;
                }
            }
        });

    }


    /**
     * Picks a whole zoom level plus 0.5 so that the circle fits on screen. With radius r metres,
     * the level is floor(16 - log2(r / 500)) + 0.5. Range 1 gives 1000/500 = 2, log2 = 1, so 15.5;
     * range 2 gives 14.5; ranges 3 and 4 give 13.5; range 5 gives 12.68, cut to 12, so 12.5. A
     * null circle gives 0.5.
     */
    public float getZoomLevel(Circle circle) {
        float zoomLevel = 0;
        if (circle != null) {
            double radius = circle.getRadius() / 500;
            double scale = 16 - (Math.log(radius) / Math.log(2));
            // The int cast truncates toward zero, giving a whole zoom level.
            zoomLevel = (int) scale;
        }

        return zoomLevel + .5f;
    }


    /**
     * Renders an unattached view to a bitmap; the context argument is not read, and mActivity
     * supplies the display metrics.
     */
    public Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
       mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new AppBarLayout.LayoutParams(AppBarLayout.LayoutParams.WRAP_CONTENT, AppBarLayout.LayoutParams.WRAP_CONTENT));
        // A plain pixel count passed as a measure spec carries the UNSPECIFIED mode, so the view
        // measures to its wrapped content size rather than the screen size.
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        // The bitmap takes the measured size; if the layout measures to zero width or height,
        // Bitmap.createBitmap throws. ARGB_8888 keeps transparent areas around the marker.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }



    /**
     * One location tick: it reads every row of the history table, keeps the last row's values,
     * then sends them and redraws. Any exception in the tick is logged, and the loop goes on at
     * the next tick.
     */
    public void resetMap() {
        if(mActivity!=null) {
            try {

                double latitude = 0;
                double  longitude = 0;
                double altitude = 0;
                String bearing_str = "0.0";

                ContentResolver contentResolver = mActivity.getContentResolver();
                // Rows are read from a content provider that this fragment does not write to.
                Cursor cursor = contentResolver.query(SearcherContent.tblFollowerDetails_History.CONTENT_URI, null, null, null, null);

                // Nothing is stored yet, so there is no position to send or draw.
                if (cursor.getCount() <= 0) {
                    cursor.close();
                    return;
                }

                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        // SUBSCRIBE_ID is read as latitude, NAME as longitude, REMARK1 as altitude
                        // and REMARK2 as bearing.
                        String lat_str = cursor.getString(cursor.getColumnIndex(SearcherContent.tblFollowerDetails_History.Columns.SUBSCRIBE_ID.getName()));
                        String long_str = cursor.getString(cursor.getColumnIndex(SearcherContent.tblFollowerDetails_History.Columns.NAME.getName()));
                        String altitude_str = cursor.getString(cursor.getColumnIndex(SearcherContent.tblFollowerDetails_History.Columns.REMARK1.getName()));
                        bearing_str  = cursor.getString(cursor.getColumnIndex(SearcherContent.tblFollowerDetails_History.Columns.REMARK2.getName()));

                        // An unparsable latitude or longitude throws into the outer catch, and
                        // that tick sends and draws nothing.
                        latitude = Double.parseDouble(lat_str);
                        longitude = Double.parseDouble(long_str);
                        try
                        {
                            // An unparsable altitude keeps the previous value: 0, or the altitude
                            // of an earlier row.
                            altitude = Double.parseDouble(altitude_str);
                        } catch (Exception ex)
                        {

                        }
                    }
                }
                cursor.close();

                    // The position must be set before both calls: sendLocationUpdate reads it for
                    // the payload and setMarker draws it.
                    latlog_driver = new LatLng(latitude, longitude);
                    sendLocationUpdate(altitude, bearing_str);
                    setMarker();


            } catch (Exception ex) {
                Log.e(_logTag, "Location tick failed", ex);
            }
        }
    }

    /**
     * Sends the booking range in metres, for example range 3 as bookingRange 3000, together with
     * the driver's id.
     */
    private void updateRange() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("userId", user.getId());
            jsonObject.put("bookingRange", range*1000);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A change made while the socket is disconnected is not emitted.
        if(mSocket.connected()) {
            mSocket.emit("UPDATE_BOOKING_RANGE",jsonObject);
        }
    }

    /**
     * Emits the driver's position only once a vehicle is known. Without one, the tick instead
     * starts fetching the vehicle, and the position is sent on a later tick after the vehicle is
     * stored.
     */
    private void sendLocationUpdate(double altitude,String bearing) {
        try {

                if(instance.getUserVehicle()!=null) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject();
                        jsonObject.put("from", user.getId());
                        jsonObject.put("lat", latlog_driver.latitude);
                        jsonObject.put("lng", latlog_driver.longitude);
                        jsonObject.put("altitude", altitude);
                        jsonObject.put("bearing", bearing);
                        // A vehicle with no type is reported as type "1".
                        jsonObject.put("type",instance.getUserVehicle().getType()==null?"1":instance.getUserVehicle().getType());
                        jsonObject.put("name", user.getFirstName());
                        // The online flag mirrors DashboardActivity.isOnline as 1 or 0;
                        // getVehicleDetails also sets that flag from the vehicle's availability.
                        if (DashboardActivity.isOnline) {
                            jsonObject.put("online", 1);
                        } else {
                            jsonObject.put("online", 0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (!mSocket.connected())
                        mSocket.connect();

                    mSocket.emit("DRIVER_LOCATION", jsonObject);

                    // The flag records the connection state at this moment, right after any
                    // connect call above.
                    if (mSocket.connected()) {
                        NetworkStateReceiver.isSocketConnect = true;
                    } else {
                        NetworkStateReceiver.isSocketConnect = false;
                    }
                }
            else
                {
                    getVehicleDetails();
                }


        } catch (Exception ex) {
            Log.e(_logTag, "Location update not sent", ex);
        }
    }


    /**
     * Fetches the driver's vehicle with the driver's bearer token and stores it, then fetches and
     * stores the rates for its type. Each failure only shows a toast; the next tick that still
     * finds no vehicle calls this again.
     */
    private void getVehicleDetails()
    {
        if(instance.getUserVehicle()==null)
        {
            final DriverApi api = new DriverApi();
            api.addHeader("Authorization", "Bearer " + user.getToken());

            api.getVehicle(new Response.Listener<Vehicle>() {
                @Override
                public void onResponse(Vehicle response) {
                    instance.putPreference(Constant.PREF_VEHICLE,
                            JsonUtil.serialize(response));
                    // The type below is read back through instance.getUserVehicle() after the
                    // preference above is written.
                    DashboardActivity.isOnline=response.getAvailability();

                    // A vehicle with no type counts as type "1", as in the location updates;
                    // Integer.parseInt throws if the type is not numeric.
                    api.getVehicleRates(Integer.parseInt(instance.getUserVehicle().getType() == null ? "1" : instance.getUserVehicle().getType()), new Response.Listener<TaxiInfo>() {
                        @Override
                        public void onResponse(TaxiInfo response) {
                            instance.putPreference(Constant.PREF_VEHICLE_RATES,
                                    JsonUtil.serialize(response));

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The rates request failed; the vehicle stays stored, so location
                            // updates can still go out.
                            Toast.makeText(mActivity, "Vehicle details not come from api"+ error.getMessage(), Toast.LENGTH_SHORT).show();

                        }
                    });


                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    Toast.makeText(mActivity, "Vehicle details not come from api"+ error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }

    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored before anything else, because setMarker draws on this map once the tick loop
        // runs.
        this.googleMap = googleMap;

        // From Android M on, the permission is checked again at run time; below M it is granted at
        // install, so setup always goes ahead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                boolean success = this.googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(mActivity, R.raw.map_style));

                if (!success) {
                    Log.e("MapsActivityRaw", "Style parsing failed.");
                }
                // The client must be built before the map's own location layer is enabled, so the
                // settings dialog can prompt the user at the same time.
                buildGoogleApiClient();

                this.googleMap.setMyLocationEnabled(true);
                this.googleMap.getUiSettings()
                        .setMyLocationButtonEnabled(true);
            }
        } else {
            boolean success = this.googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(mActivity, R.raw.map_style));
            if (!success) {
                Log.e("MapsActivityRaw", "Style parsing failed.");
            }
            buildGoogleApiClient();
            this.googleMap.setMyLocationEnabled(true);
            this.googleMap.getUiSettings()
                    .setMyLocationButtonEnabled(true);

        }

        if (this.googleMap != null) {

            // Looks up the view with id 1 inside the map view, then the view with id 2 in its
            // parent; when found, it is kept and hidden, so only myLocationButton reaches it.
            if (mapView.findViewById(Integer.parseInt("1")) != null) {
                // Get the button view
                locationButton = ((View) mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
                locationButton.setVisibility(View.GONE);
            }

        }
        // Each call starts a new tick loop on the same handler.
        onSingleLocation();
    }

    // Builds the Google API client and asks the user to enable location settings if needed.
    protected synchronized void buildGoogleApiClient() {
        // The client of an earlier onMapReady is released before it is replaced.
        if (mGoogleApiClient != null) mGoogleApiClient.disconnect();
        // Created with the activity context, so its lifetime follows this fragment through
        // onDestroy.
        mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .build();
        // The settings check is queued on the client before connect is called.
        locationChecker(mGoogleApiClient, mActivity);
        // onDestroy disconnects this client.
        mGoogleApiClient.connect();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {

                // An empty result array, as when the request is cancelled, is treated as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (ContextCompat.checkSelfPermission(mActivity,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {

                        // Loads the map the same way as checkLocationPermission, so onMapReady and
                        // the tick loop start from here after a new grant.
                        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                                .findFragmentById(R.id.map_driver);
                        mapView = mapFragment.getView();
                        mapFragment.getMapAsync(this);
                    }

                } else {
                    Toast.makeText(getContext(), "permission denied", Toast.LENGTH_LONG).show();

                }
                return;
            }

        }
    }




}
