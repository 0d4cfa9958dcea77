/*
 * Runs the driver's home screen: a drawer of profile screens, a fragment area switched by screen
 * number, and background work that keeps the driver's position and state on the server. The
 * activity registers itself on the static ChangeListener and receives screen numbers in onChange,
 * which passes them to Change_Fregment; that method picks one of six fragments and hands it the
 * ride payload kept in the static data field. Change_Fregment sets onRide when a ride screen is
 * shown, and socket RIDE_REQUEST events are ignored while it is set. Location fixes are written to
 * a content-provider table by onLocationChanged, and a 3-second handler loop reads them back in
 * resetMap and emits them as DRIVER_LOCATION over the shared socket, reconnecting when needed. A
 * one-second timer adds to a stored online-time counter while isOnline is true, and onCreate also
 * registers the push token, fetches the vehicle and its rates, and ends any trip left in
 * preferences.
 */
package com.selrovel.driver.app.ui.home;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.internal.NavigationMenuView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.iid.FirebaseInstanceId;
import com.rensavex.dbcontrol.data.provider.SearcherContent;
import com.squareup.picasso.Picasso;
import com.selrovel.driver.app.Constant;
import com.selrovel.driver.app.R;
import com.selrovel.driver.app.WaveDriver;
import com.selrovel.driver.app.circleImageView.CircleImageView;
import com.selrovel.driver.app.function.ChangeListener;
import com.selrovel.driver.app.function.NetworkStateReceiver;
import com.selrovel.driver.app.ui.profile.EarningsActivity;
import com.selrovel.driver.app.ui.profile.ProfileEditActivity;
import com.selrovel.driver.app.ui.profile.PromotionsActivity;
import com.selrovel.driver.app.ui.profile.SettingActivity;
import com.selrovel.driver.app.ui.profile.VehicleDetailActivity;
import com.selrovel.driver.app.ui.profile.WalletActivity;
import com.selrovel.driver.app.utilities.CustomRatingBar;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.swagger.client.JsonUtil;
import io.swagger.client.api.DriverApi;
import io.swagger.client.api.TokenApi;
import io.swagger.client.api.TripApi;
import io.swagger.client.model.SuccessModel;
import io.swagger.client.model.TaxiInfo;
import io.swagger.client.model.Trip;
import io.swagger.client.model.TripTransaction;
import io.swagger.client.model.User;
import io.swagger.client.model.Vehicle;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity extends AppCompatActivity implements ChangeListener.listener, LocationListener {

    /**
     * Request code for the fine-location prompt; onRequestPermissionsResult matches on it.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    /**
     * Request code for the overlay-permission settings screen started by askDrawOverPermission and
     * recognised in onActivityResult.
     */
    public static int REQ_CODE_DRAW_OVER = 789;
    public static int lastRide_satatus = 0;
    /**
     * Ride payload with "trip" and "from" objects, filled by the RIDE_REQUEST listeners or by
     * checkNewTrip. Change_Fregment reads it for screens 2 to 4, and onResume reopens screen 2
     * while it is non-null. Because it is static, it outlives any single activity instance.
     */
    public static JSONObject data;
    /**
     * Replaced with a fresh ChangeListener in each onCreate, with this activity as its listener.
     * Other code asks for screens through setScreen, using the numbers 0 to 5 that Change_Fregment
     * handles.
     */
    public static ChangeListener listener;
    /**
     * onResume refreshes the header, re-adds onRideRequest and looks for a trip only while this is
     * 0.
     */
    public static int isAccepted = 0;
    public static boolean isFloatingIconServiceAlive = false;
    /**
     * isOnline is set from the vehicle's availability in getVehicleDetails. It decides whether the
     * online-time timer counts, which "online" flag goes out with each location, and what the
     * welcome fragment is told.
     */
    public static boolean isOnline = false, traffic_isOnline = false;
    public static String str_rideId = "321";
    /**
     * Runs the location loop started by onSingleLocation; delay is the gap between iterations in
     * milliseconds, and runnable keeps the loop's current runnable.
     */
    Handler h = new Handler();
    int delay = 3000;
    Runnable runnable;
    /**
     * App-wide object that supplies the logged-in driver, the shared socket and the preference
     * store used throughout.
     */
    WaveDriver instance;
    LocationManager locationManager;
    /**
     * Previous fix; onLocationChanged only stores a fix in the table once this is non-null, so the
     * first fix after start is kept here but not written.
     */
    Location mLastLocation;
    String mprovider;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.drawer)
    DrawerLayout drawerLayout;
    @BindView(R.id.navigation_view)
    NavigationView navigationView;
    private FragmentManager fragmentManager;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    private View headerView;
    private CircleImageView profile_image;
    private TextView tv_name;
    private CustomRatingBar tv_rating;
    private Fragment fragment;
    private Socket mSocket;
    private String fcmtoken;
    /**
     * True once a ride screen (2, 3 or 4 with a readable payload, or 5) is shown; only screen 0
     * clears it.
     */
    private boolean onRide;
    /**
     * Parsed from data by Change_Fregment and passed on to the ride fragments as strings.
     */
    private JSONObject trip, from;
    private User user;
    private LinearLayout view_connection_state;
    private TextView tv_connection_state;
    /**
     * On a local broadcast with this activity's action string, it brings the existing activity to
     * the front instead of stacking a new one. It is registered at the end of onCreate and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent selfIntent = new Intent(DashboardActivity.this, DashboardActivity.class);
            selfIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(selfIntent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        // Keeps the display on while this screen is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ButterKnife.bind(this);
        setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);

        // The returned flag is not used here; if permission is missing, the request goes out and
        // driver_LocationChange below registers nothing until the permission is granted.
        checkLocationPermission();

        instance = WaveDriver.getInstance();
        // The driver record must already be present, since its id, name and token are read here
        // and by every request below.
        user = instance.getDriver();
        mSocket = instance.getSocket();

        // Tags crash reports with the driver's id and full name.
        Crashlytics.setUserIdentifier(String.valueOf(user.getId()));
        Crashlytics.setUserEmail(user.getFirstName() + " " + user.getLastName());

        // Registers for location updates before any fragment is shown; it runs again in onResume.
        driver_LocationChange();

        fragmentManager = getSupportFragmentManager();
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                // Toggles the tapped item's checked state and closes the drawer before opening the
                // chosen screen; returning true lets the menu show the selection.
                if (menuItem.isChecked()) menuItem.setChecked(false);
                else menuItem.setChecked(true);

                drawerLayout.closeDrawers();

                switch (menuItem.getItemId()) {
                    case R.id.wallet:
                        startActivity(new Intent(DashboardActivity.this, WalletActivity.class));
                        break;

                    case R.id.profile:
                        startActivity(new Intent(DashboardActivity.this, ProfileEditActivity.class));
                        break;


                    case R.id.vehicle:
                        startActivity(new Intent(DashboardActivity.this, VehicleDetailActivity.class));
                        break;

                    case R.id.earning:
                        startActivity(new Intent(DashboardActivity.this, EarningsActivity.class));
                        break;

                    case R.id.promotion:
                        startActivity(new Intent(DashboardActivity.this, PromotionsActivity.class));
                        break;

                    case R.id.setting:
                        startActivity(new Intent(DashboardActivity.this, SettingActivity.class));
                        break;
                }
                return true;
            }
        });

        disableNavigationViewScrollbars(navigationView);

        // The overrides only call the base class. syncState makes the toolbar icon match the
        // drawer's current open or closed state.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.openDrawer, R.string.closeDrawer) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        actionBarDrawerToggle.syncState();

        listener = new ChangeListener();
        listener.setChangeListener(this);
        // Shows whatever screen the new listener reports as current, before the header views below
        // are looked up.
        Change_Fregment(listener.getScreen());

        headerView = navigationView.getHeaderView(0);
        profile_image = headerView.findViewById(R.id.profile_image);
        tv_name = headerView.findViewById(R.id.tv_name);
        tv_rating = headerView.findViewById(R.id.rating_end);
        view_connection_state = findViewById(R.id.view_connection_state);
        tv_connection_state = findViewById(R.id.tv_connection_state);

        try {
            // A trip is found here only if a RIDE_REQUEST saved one under PREF_TRIP and it was not
            // cleared. Such a trip is ended as a cash payment and then marked finished and
            // complete on the server.
            Trip trip = JsonUtil.deserializeToObject(instance.getPreferenceString(Constant.PREF_TRIP), Trip.class);


            if (trip != null) {
                final TripApi api = new TripApi();
                api.addHeader("Authorization", "Bearer " + user.getToken());


                //Trip End
                TripTransaction tripTransaction = new TripTransaction();

                // The amount is TOTAL_FARE and the base is TOTAL_FARE minus WAITING_FARE; for
                // example "500" and "50" give amount 500, base 450 and waiting fee 50. If either
                // string fails to parse, the outer catch swallows the exception and no request is
                // sent.
                tripTransaction.setAmount(Double.parseDouble(instance.getPreferenceString("TOTAL_FARE")));
                tripTransaction.setBaseAmount(Double.parseDouble(instance.getPreferenceString("TOTAL_FARE")) - Double.parseDouble(instance.getPreferenceString("WAITING_FARE")));
                tripTransaction.setWaitingFee(Double.parseDouble(instance.getPreferenceString("WAITING_FARE")));
                tripTransaction.setType("cash");

                // Both callbacks clear the saved trip and fare keys, so a failed end is not
                // retried on the next start. Only a successful end returns the driver to screen 0.
                api.tripEnd(trip.getId(), tripTransaction, new Response.Listener<Trip>() {
                    @Override
                    public void onResponse(Trip response) {
                        try {
                            instance.putPreference(Constant.PREF_TRIP, null);
                            instance.putPreference("TOTAL_FARE", null);
                            instance.putPreference("WAITING_TIME", null);
                            instance.putPreference("WAITING_FARE", null);
                            instance.putPreference("TO", null);
                            instance.putPreference("LATITITUDE", null);
                            instance.putPreference("LONGTITUDE", null);
                        } catch (Exception e) {

                        }
                        listener.setScreen(0);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            instance.putPreference(Constant.PREF_TRIP, null);
                            instance.putPreference("TOTAL_FARE", null);
                            instance.putPreference("WAITING_TIME", null);
                            instance.putPreference("WAITING_FARE", null);
                            instance.putPreference("TO", null);
                            instance.putPreference("LATITITUDE", null);
                            instance.putPreference("LONGTITUDE", null);
                        } catch (Exception e) {

                        }

                    }
                });
                // These fields are set after tripEnd is queued and sent with a separate updateTrip
                // request. Neither request waits for the other.
                trip.setBookingStatus(Trip.BookingStatusEnum.finished);
                trip.setStatus(Trip.StatusEnum.complete);
                api.updateTrip(trip, new Response.Listener<Trip>() {
                    @Override
                    public void onResponse(Trip response) {

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                });
            }
        } catch (Exception ex) {
        }


        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject();
            jsonObject.put("token", user.getToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The anonymous listener below needs a final reference to the token payload.
        final JSONObject finalJsonObject = jsonObject;
        mSocket
                .on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        // Sends the token on every connect, including the reconnects made from
                        // sendLocationUpdate, so each new connection is identified.
                        mSocket.emit("HANDSHAKE", finalJsonObject);
                    }
                })

                .on("VERIFY", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    }
                })

                .on("RIDE_REQUEST", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {

                        // While onRide is set, new requests from this listener are ignored; the
                        // request's trip is saved in preferences before the incoming screen is shown.
                        if (!onRide) {
                            // The payload is expected as a JSONObject in the first argument. A
                            // failed cast throws out of this listener before anything is stored.
                            data = (JSONObject) args[0];
                            try {
                                // The next onCreate finds this saved trip and ends it (see the
                                // block above).
                                instance.putPreference(Constant.PREF_TRIP, JsonUtil.serialize(data.getJSONObject("trip")));
                            } catch (Exception ex) {

                            }

                            // Called on the socket's thread; onChange moves the fragment switch to
                            // the UI thread.
                            listener.setScreen(2);
                        }
                    }
                })

                .on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                    }
                });


        mSocket.on("DRIVER_LOCATION", onDriverLocation);

        // Connects only if the socket is not already up, since the shared socket can outlive this
        // activity.
        if (!mSocket.connected())
            mSocket.connect();


        // Starts the 3-second location loop and the one-time vehicle fetch once the socket
        // handlers are in place.
        onSingleLocation();
        getVehicleDetails();


        try {
            // Clears any pending tick on this handler before posting, so only one timer chain
            // runs; the first tick runs at once.
            customHandler_onlineTime.removeCallbacks(updateTimerThread_onlineTime);
        } catch (Exception ex) {

        }
        customHandler_onlineTime.postDelayed(updateTimerThread_onlineTime, 0);


        // May be null if the push token has not been created yet, and then nothing is registered
        // here.
        fcmtoken = FirebaseInstanceId.getInstance().getToken();
        if (fcmtoken != null) {
            sendRegistrationToServer(fcmtoken);
        }

        askDrawOverPermission();


        // Listens only for the action string that mMessageReceiver reacts to.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("com.selrovel.driver.app.ui.home.DashboardActivity"));
    }


    /**
     * Subscribes the push token for this driver with the bearer token. On success the token is
     * stored under "fcm_token"; a failure is only printed.
     */
    private void sendRegistrationToServer(final String fcmtoken) {

        final TokenApi api = new TokenApi();
        api.addHeader("Authorization", "Bearer " + user.getToken());

        api.subscribe(fcmtoken, new Response.Listener<SuccessModel>() {
            @Override
            public void onResponse(SuccessModel response) {
                instance.putPreference("fcm_token", fcmtoken);
                Log.d("TOKEN_REGISTER", "Token registered");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
    }

    private void getVehicleDetails() {
        // Fetches only when no vehicle is cached; the rates request then reads the type from the
        // vehicle just saved, a vehicle with no type counting as type "1" as in the location
        // updates.
        if (instance.getUserVehicle() == null) {

            final DriverApi api = new DriverApi();
            api.addHeader("Authorization", "Bearer " + user.getToken());

            api.getVehicle(new Response.Listener<Vehicle>() {
                @Override
                public void onResponse(Vehicle response) {
                    instance.putPreference(Constant.PREF_VEHICLE, JsonUtil.serialize(response));
                    // Availability from the server becomes the driver's online state for the
                    // timer, the location payload and the welcome screen.
                    isOnline = response.getAvailability();

                    // The vehicle type string is parsed as an int; for example type "3" fetches
                    // rates for 3, and a missing type fetches rates for 1. A non-numeric type
                    // throws on this callback.
                    api.getVehicleRates(Integer.parseInt(instance.getUserVehicle().getType() == null ? "1" : instance.getUserVehicle().getType()), new Response.Listener<TaxiInfo>() {
                        @Override
                        public void onResponse(TaxiInfo response) {
                            // Rates are cached under PREF_VEHICLE_RATES only after the vehicle
                            // itself is cached.
                            instance.putPreference(Constant.PREF_VEHICLE_RATES, JsonUtil.serialize(response));


                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(getApplicationContext(), "Vehicle details not come from api" + error.getMessage() + "Please LOGOUT AND LOGIN", Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(getApplicationContext(), "Vehicle details not come from api" + error.getMessage() + "Please LOGOUT AND LOGIN", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Assumes the NavigationView's first child is its menu list, and hides that list's vertical
     * scrollbar. Both levels are null-checked.
     */
    private void disableNavigationViewScrollbars(NavigationView navigationView) {

        if (navigationView != null) {
            NavigationMenuView navigationMenuView = (NavigationMenuView) navigationView.getChildAt(0);
            if (navigationMenuView != null) {
                navigationMenuView.setVerticalScrollBarEnabled(false);
            }
        }
    }

    /**
     * Returns true only when fine location is already granted. Otherwise the permission is
     * requested and it returns false, with the user's answer arriving later in
     * onRequestPermissionsResult. Both branches make the same request.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onChange(final int screen) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Change_Fregment(screen);
            }
        });
    }


    public void Change_Fregment(final int val) {

        // Run first for every value. On the UI thread, runOnUiThread executes at once, so screen 0
        // ends with a white arrow and every other screen keeps the dark one.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                actionBarDrawerToggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.profile_bg_dark));
            }
        });

        if (val == 0) {
            fragment = new WellComeFragment_Dashbord();

            Bundle bundle = new Bundle();
            bundle.putBoolean("isOnline", isOnline);
            fragment.setArguments(bundle);

            // commitAllowingStateLoss lets a switch asked for while the activity's state is saved
            // still go through, at the cost of that change being lost if the state is restored.
            fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
            actionBarDrawerToggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.white));
            onRide = false;
        }

        if (val == 1) {
            fragment = new MapFragment_Dashbord();
            fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
        }

        if (val == 2) {
            fragment = new HireincomingFragment_Dashbord();

            // If data is null, or a key fails to parse, the fragment is still shown but without
            // arguments, and onRide keeps its previous value.
            if (data != null) {
                try {
                    trip = data.getJSONObject("trip");
                    from = data.getJSONObject("from");

                    Bundle bundle = new Bundle();

                    bundle.putString("trip", trip.toString());
                    bundle.putString("from", from.toString());

                    fragment.setArguments(bundle);

                    onRide = true;

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
        }

        if (val == 3) {
            fragment = new HireAcceptedFragment_Dashbord();

            if (data != null) {
                try {
                    trip = data.getJSONObject("trip");
                    from = data.getJSONObject("from");

                    Bundle bundle = new Bundle();

                    bundle.putString("trip", trip.toString());
                    bundle.putString("from", from.toString());

                    fragment.setArguments(bundle);

                    onRide = true;

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
        }

        if (val == 4) {
            fragment = new StartTripFragment_Dashbord();

            if (data != null) {
                try {
                    trip = data.getJSONObject("trip");
                    from = data.getJSONObject("from");

                    Bundle bundle = new Bundle();

                    bundle.putString("trip", trip.toString());
                    bundle.putString("from", from.toString());

                    // Only this screen gets hire_status, set to 1.
                    bundle.putInt("hire_status", 1);

                    fragment.setArguments(bundle);

                    onRide = true;

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
        }

        // Value 5 is the road pick-up trip screen and, like value 1, gets no arguments from data;
        // it is a ride, so RIDE_REQUEST does not replace it.
        if (val == 5) {
            // Any value outside 0 to 5 reaches the end of the method having changed only the arrow
            // colour.
            fragment = new StartTripFragment_Dashbord_with_RoadPickUp();
            fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
            onRide = true;
        }


    }

    private Emitter.Listener onRideRequest = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Ignored while a ride is on, like the listener added in onCreate.
                    if (!onRide) {
                        // Unlike the onCreate listener, this one casts and stores the payload on
                        // the UI thread.
                        data = (JSONObject) args[0];
                        listener.setScreen(2);
                    }
                }
            });
        }
    };

    /**
     * Registered for DRIVER_LOCATION in onCreate; it posts an empty runnable and changes nothing.
     */
    private Emitter.Listener onDriverLocation = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Re-registering here picks up a permission granted from the prompt opened in onCreate.
        driver_LocationChange();

        if (isAccepted == 0) {

            try {
                tv_name.setText(user.getFirstName());
                if (user.getRate() != null)
                    tv_rating.setScore(user.getRate().intValue());
                tv_rating.setEnabled(false);

                if (user.getImage() != null) {
                    // A failed image load shows the default avatar.
                    Picasso.with(this).load(user.getImage()).error(R.drawable.avatar_default).into(profile_image);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            // A second RIDE_REQUEST listener, added once however often the screen resumes; like
            // the first it ignores requests while a ride is on, but it does not save the trip.
            mSocket.off("RIDE_REQUEST", onRideRequest);
            mSocket.on("RIDE_REQUEST", onRideRequest);

            // A payload still in memory reopens the incoming-ride screen; otherwise the server is
            // asked whether a trip is waiting.
            if (data != null) {
                listener.setScreen(2);
            } else {
                checkNewTrip();
            }
        }
    }

    /**
     * Asks the server for a pending trip and rebuilds data in the socket payload's shape, with the
     * passenger under "from" and the trip under "trip", before opening screen 2. Failures are
     * ignored.
     */
    private void checkNewTrip() {
        TripApi api = new TripApi();
        api.addHeader("Authorization", "Bearer " + user.getToken());

        api.tripRequest(new Response.Listener<Trip>() {
            @Override
            public void onResponse(Trip response) {
                Log.d("Check new Trip", JsonUtil.serialize(response));

                data = new JSONObject();
                try {
                    data.put("from", new JSONObject(JsonUtil.serialize(response.getPassenger())));
                    data.put("trip", new JSONObject(JsonUtil.serialize(response)));

                    listener.setScreen(2);

                } catch (JSONException e) {
                    Log.d("Check new Trip", e.getMessage());
                    e.printStackTrace();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION:
                // A grant needs no action here because location updates are registered in
                // onResume. Only a denial is reported, and other request codes fall through.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                    }
                } else {
                    Toast.makeText(this, "permission denied", Toast.LENGTH_LONG).show();
                }
                return;
        }
    }

    /**
     * Back is consumed without calling super, so the key does not close this screen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Ticks about once per second on the main thread.
     */
    private Handler customHandler_onlineTime = new Handler();
    /**
     * Each tick reads PREF_DRIVER_ONLINE_TIME. An empty value is set to "0" without counting that
     * tick; otherwise, while isOnline is true, the value goes up by one, so "59" becomes "60".
     * Ticks keep coming while offline but do not count.
     */
    private Runnable updateTimerThread_onlineTime = new Runnable() {

        public void run() {
            runOnUiThread(new Runnable() {  // UI thread
                @Override
                public void run() {

                    String onlineTime = instance.getPreferenceString(Constant.PREF_DRIVER_ONLINE_TIME);

                    if (onlineTime.isEmpty()) {
                        instance.putPreference(Constant.PREF_DRIVER_ONLINE_TIME, "0");
                    } else {
                        if (isOnline) {
                            int onlineTime_Int = Integer.parseInt(onlineTime);
                            onlineTime_Int++;
                            instance.putPreference(Constant.PREF_DRIVER_ONLINE_TIME, "" + onlineTime_Int);
                        }

                    }
                }
            });

            // Reposts itself unconditionally, so the timer runs until onDestroy removes it.
            customHandler_onlineTime.postDelayed(this, 1000);
        }

    };


    @Override
    protected void onDestroy() {
        // The location loop, the online-time timer, the location updates and the broadcast
        // receiver go with the activity; the loop is stopped first so it cannot reconnect.
        h.removeCallbacksAndMessages(null);
        customHandler_onlineTime.removeCallbacks(updateTimerThread_onlineTime);
        if (locationManager != null) locationManager.removeUpdates(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        if (mSocket != null) {
            // off with only an event name removes every listener for that event, including
            // onRideRequest.
            mSocket.disconnect();
            mSocket.off("VERIFY");
            mSocket.off("RIDE_REQUEST");
            mSocket.off("PASSENGER_CANCEL_RIDE_REQUEST");
        }
        super.onDestroy();
    }

    /**
     * The first pass runs at once. Each pass then re-posts itself after delay milliseconds (3000),
     * so a location is sent about every three seconds until onDestroy clears the handler.
     */
    public void onSingleLocation() {
        h.postDelayed(new Runnable() {
            public void run() {

                resetMap();

                runnable = this;
                h.postDelayed(runnable, delay);
            }
        }, 0);
    }

    public void resetMap() {

        double latitude = 0, longitude = 0, altitude = 0;
        String bearing_str = "0.0";

        try {
            ContentResolver contentResolver = getContentResolver();
            // The query is repeated on each 3-second pass.
            Cursor cursor = contentResolver.query(SearcherContent.tblFollowerDetails_History.CONTENT_URI, null, null, null, null);

            // Columns hold location data under other names: SUBSCRIBE_ID is latitude, NAME is
            // longitude, REMARK1 is altitude and REMARK2 is bearing, matching what
            // onLocationChanged writes. Every row is read and the last one wins; an empty table
            // leaves 0, 0, which sendLocationUpdate does not send as a position.
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String latitude_str = cursor.getString(cursor.getColumnIndex(SearcherContent.tblFollowerDetails_History.Columns.SUBSCRIBE_ID.getName()));
                    String longitude_str = cursor.getString(cursor.getColumnIndex(SearcherContent.tblFollowerDetails_History.Columns.NAME.getName()));
                    String altitude_str = cursor.getString(cursor.getColumnIndex(SearcherContent.tblFollowerDetails_History.Columns.REMARK1.getName()));
                    bearing_str = cursor.getString(cursor.getColumnIndex(SearcherContent.tblFollowerDetails_History.Columns.REMARK2.getName()));

                    latitude = Double.parseDouble(latitude_str);
                    longitude = Double.parseDouble(longitude_str);
                    try {
                        // A bad altitude keeps the previous value (0 for the first row), but a bad
                        // latitude or longitude throws to the outer catch and skips this whole
                        // update.
                        altitude = Double.parseDouble(altitude_str);
                    } catch (Exception ex) {
                    }
                }
            }
            cursor.close();


            // Read values go straight into sendLocationUpdate; nothing is cached between passes.
            LatLng origin = new LatLng(latitude, longitude);

            sendLocationUpdate(origin, altitude, bearing_str);
        } catch (Exception ex) {
        }
    }

    /**
     * Sets the status banner from socket and network state, then emits the position if a vehicle
     * is cached. The banner is green when the socket is connected, orange with "Poor connectivity"
     * when the network is up but the socket is not, and red when the network is down.
     */
    private void sendLocationUpdate(LatLng latlog_driver, double altitude, String bearing) {

        if (mSocket.connected()) {
            view_connection_state.setBackgroundColor(ContextCompat.getColor(this, R.color.color_state_green));
            tv_connection_state.setText("Connected");

        } else if (!mSocket.connected() && NetworkStateReceiver.isOnline) {
            view_connection_state.setBackgroundColor(ContextCompat.getColor(this, R.color.orange));
            tv_connection_state.setText("Poor connectivity");
        } else if (!NetworkStateReceiver.isOnline) {
            view_connection_state.setBackgroundColor(ContextCompat.getColor(this, R.color.red));
            tv_connection_state.setText("No internet connection");
        }

        try {
            if (instance.getUserVehicle() != null) {


                JSONObject jsonObject = null;

                try {
                    jsonObject = new JSONObject();
                    // Payload example: driver 7 at 6.9, 79.8 with no vehicle type and offline
                    // sends from 7, lat 6.9, lng 79.8, type "1", online 0, plus altitude, bearing
                    // and first name.
                    jsonObject.put("from", user.getId());
                    jsonObject.put("lat", latlog_driver.latitude);
                    jsonObject.put("lng", latlog_driver.longitude);
                    jsonObject.put("altitude", altitude);
                    jsonObject.put("bearing", bearing);
                    jsonObject.put("type", instance.getUserVehicle().getType() == null ? "1" : instance.getUserVehicle().getType());
                    jsonObject.put("name", user.getFirstName());
                    if (isOnline) {
                        jsonObject.put("online", 1);
                    } else {
                        jsonObject.put("online", 0);
                    }

                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), "Driver Location Send Error" + ex.getMessage(), Toast.LENGTH_SHORT).show();
                }


                // A reconnect attempt is made on every pass while the socket is down; each
                // successful connect re-sends HANDSHAKE.
                if (!mSocket.connected())
                    mSocket.connect();

                // 0, 0 is what resetMap leaves when no position has been stored yet.
                if (latlog_driver.latitude != 0 || latlog_driver.longitude != 0)
                    mSocket.emit("DRIVER_LOCATION", jsonObject);

                // Records the socket state as it stands just after this pass.
                if (mSocket.connected())
                    NetworkStateReceiver.isSocketConnect = true;
                else
                    NetworkStateReceiver.isSocketConnect = false;
            } else {
                // With no vehicle cached, each pass starts a fresh fetch, and the passes keep
                // doing so until one response is stored.
                getVehicleDetails();
            }
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), "Driver Location Send Error" + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Android M Permission check
     */
    private void askDrawOverPermission() {

        // From Android M, drawing over other apps needs this setting. Its screen is opened for
        // this package only while the permission is missing, and the result comes back with
        // REQ_CODE_DRAW_OVER.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !(Settings.canDrawOverlays(this))) {

            Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getApplicationContext().getPackageName()));
            startActivityForResult(i, REQ_CODE_DRAW_OVER);
        }

    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Both this code and 1234 are handled with no action. Other codes go to super so that
        // fragments can get their results.
        if (requestCode == REQ_CODE_DRAW_OVER) {

            if ((Settings.canDrawOverlays(this))) {
            }
        }
        else if (requestCode == 1234) {
        }
        else{
            super.onActivityResult(requestCode, resultCode, data);
        }

    }


    /**
     * Requests updates from the best provider, enabled or not, at most every 1000 ms and only
     * after a 1 m move. It runs in both onCreate and onResume; without the location permission
     * it asks for nothing, and the resume after the permission dialog asks again.
     */
    public void driver_LocationChange() {
        locationManager = (LocationManager) this
                .getSystemService(Context.LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        // Passing false lets a disabled provider be chosen; with empty criteria, any provider can
        // match.
        mprovider = locationManager.getBestProvider(criteria, false);

        if (mprovider != null && !mprovider.equals("") && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Called on the main thread without a Looper, so fixes are delivered to
            // onLocationChanged on the main thread.
            locationManager.requestLocationUpdates(mprovider, 1000, 1, this);
        }
    }


    @Override
    public void onLocationChanged(Location location) {
        Log.e("location change", "onLocationChanged: " + location);

        // From the second fix on, every row of the table is overwritten with the newest fix. A row
        // is inserted only when none exists, so resetMap always reads this latest position.
        if (mLastLocation != null) {
            ContentValues values = new ContentValues();
            values.put(SearcherContent.tblFollowerDetails_History.Columns.SUBSCRIBE_ID.getName(), "" + location.getLatitude());
            values.put(SearcherContent.tblFollowerDetails_History.Columns.NAME.getName(), "" + location.getLongitude());
            // Accuracy goes into MASSAGE; resetMap does not read it.
            values.put(SearcherContent.tblFollowerDetails_History.Columns.MASSAGE.getName(), "" + location.getAccuracy());
            // Values are stored as strings, which resetMap parses back into doubles.
            values.put(SearcherContent.tblFollowerDetails_History.Columns.REMARK1.getName(), "" + location.getAltitude());
            values.put(SearcherContent.tblFollowerDetails_History.Columns.REMARK2.getName(), "" + location.getBearing());


            int updatedRows = getContentResolver().update(SearcherContent.tblFollowerDetails_History.CONTENT_URI, values, null, null);


            if (updatedRows == 0) {
                getContentResolver().insert(SearcherContent.tblFollowerDetails_History.CONTENT_URI, values);
            }

        }

        try {
            Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Exception ex) {

        }

        mLastLocation = location;
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Provider state changes are only logged; updates are not re-requested here.
        Log.e("location change", "onProviderDisabled: " + provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.e("location change", "onProviderEnabled: " + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.e("location change", "onStatusChanged: " + provider);
    }


}
