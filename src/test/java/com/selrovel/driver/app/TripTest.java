/*
 * Plays whole rides on the dashboard against the server held by AppTestBase. A driver signs in and
 * goes online, and a passenger's ride request arrives over the socket. The driver then accepts or
 * declines, runs the taximeter, and ends with a cash fare and a rating. Road-pickup trips, the
 * hour-based tariffs and the trip out to navigation and back are covered too. drive() feeds GPS
 * movement through Robolectric's shadow LocationManager and keeps the running latitude in a field,
 * and fares are checked against the figures the screen shows. Every test calls onlineDashboard
 * first, which sets the dashboard field the screen helpers read.
 */
package com.selrovel.driver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.selrovel.driver.app.services.FloatingOverMapIconService;
import com.selrovel.driver.app.ui.home.DashboardActivity;
import com.selrovel.driver.app.ui.home.HireAcceptedFragment_Dashbord;
import com.selrovel.driver.app.ui.home.HireincomingFragment_Dashbord;
import com.selrovel.driver.app.ui.home.StartTripFragment_Dashbord;
import com.selrovel.driver.app.ui.home.StartTripFragment_Dashbord_with_RoadPickUp;
import com.selrovel.driver.app.ui.home.WellComeFragment_Dashbord;
import com.selrovel.driver.app.utilities.CustomRatingBar;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/** Hire flow, taximeter trip, road-pickup trip and the way back from navigation. */
public class TripTest extends AppTestBase {
    private DashboardActivity dashboard;
    /**
     * Latitude of the last simulated fix. drive() only raises it and the longitude stays 79.85, so
     * all motion is due north.
     */
    private double lat = 6.9;

    private Fragment screen() {
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Passes only once a fragment of that type is in the container and has created its view, so
     * view() and text() work right after.
     */
    private void waitForScreen(Class<? extends Fragment> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(screen()) && screen().getView() != null);
    }

    private View view(int id) {
        return screen().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Always the server's first trip. Later requests from rideRequestKeeps are added behind it,
     * and in the decline test the first, rejected trip stays at index 0.
     */
    private JsonObject trip() {
        return server.trips().get(0).getAsJsonObject();
    }

    /** Signs in, waits for the socket link and the cached rates, and goes online on the idle screen. */
    private void onlineDashboard() {
        dashboard = signIn();
        waitForScreen(WellComeFragment_Dashbord.class);
        // User 1 is the signed-in driver, as the isOnline(1) checks assume.
        waitFor("socket link and rates", () -> server.hasSocket(1) && WaveDriver.getInstance().getTaxiInfo() != null);
        click(view(R.id.imageView_goonline));
        waitFor("online at the server", () -> server.isOnline(1));
    }

    /** The passenger asks for a ride through the server; the driver sees it on screen 2. */
    private void passengerAsksForRide() {
        askForRide();
        waitForScreen(HireincomingFragment_Dashbord.class);
    }

    /**
     * Signs in as the passenger account the driver app refuses in SigninTest, then posts a ride
     * from Fort to Kandy. The end point 7.29, 80.63 is where the navigation intent later points.
     */
    private void askForRide() {
        String token = server.call("POST", "/api/account/authenticate", null,
                "{\"username\":\"0779876543\",\"password\":\"5678\",\"grantType\":\"custom\"}").getAsJsonObject().get("token").getAsString();
        server.call("POST", "/api/trip/ride-request", token, "{\"startAddress\":\"Fort\",\"endAddress\":\"Kandy\","
                + "\"startLat\":6.93,\"startLon\":79.84,\"endLat\":7.29,\"endLon\":80.63}");
    }

    /** Another passenger's request while a ride is on leaves the ride's screen in place. */
    private void rideRequestKeeps(Class<? extends Fragment> type) {
        AtomicBoolean offered = new AtomicBoolean();
        // A one-off listener on the app's own socket shows the offer was delivered, since a
        // request that leaves the screen unchanged gives nothing else to wait on.
        WaveDriver.getInstance().getSocket().once("RIDE_REQUEST", args -> offered.set(true));
        askForRide();
        waitFor("a request during the ride", offered::get);
        // The screen check comes after idle(), so that any screen change caused by the offer would
        // already show.
        idle();
        assertTrue(type.isInstance(screen()));
    }

    private int locationRequests() {
        LocationManager manager = (LocationManager) dashboard.getSystemService(Context.LOCATION_SERVICE);
        // Counts the requests the shadow records for the provider getBestProvider picks with an
        // empty Criteria, enabled or not. startingFareAt uses the count to see that a closed trip
        // screen leaves no listener behind.
        return shadowOf(manager).getLocationRequests(manager.getBestProvider(new Criteria(), false)).size();
    }

    /**
     * Reaches the taximeter screen; the meter itself starts only with button_startTrip.
     */
    private void acceptAndStart() {
        click(view(R.id.btn_accept));
        waitForScreen(HireAcceptedFragment_Dashbord.class);
        click(view(R.id.btn_start));
        waitForScreen(StartTripFragment_Dashbord.class);
    }

    /** A fix metres north of the last one, a second later, as the GPS provider delivers it (1 m at least). */
    private void drive(int metres) {
        // Converts metres to degrees of latitude. 111194.93 m is one degree on a sphere of radius
        // 6371 km (2π × 6371000 / 360), so drive(1500) adds about 0.01349 degrees.
        lat += metres / 111194.93;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(79.85);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime()));
        LocationManager manager = (LocationManager) dashboard.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        tick(1);
    }

    /**
     * Finds the shown dialog that holds the given view. With none, it throws an AssertionError
     * naming the id, which fails the test.
     */
    private static Dialog dialogWith(int id) {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.findViewById(id) != null) return dialog;
        throw new AssertionError("no dialog shows " + id);
    }

    /**
     * True for hours from nightEnd up to but not including nightStart. dayTime(6, 22) counts 6 and
     * 21 as day and 22 and 5 as night, the same bounds dayAndNightTariffsFollowTheNightHours
     * checks.
     */
    private static boolean dayTime(int nightEnd, int nightStart) {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return nightEnd <= hour && hour < nightStart;
    }

    @Test
    public void rideRequestIsAcceptedAndOpensTheTaximeter() {
        onlineDashboard();
        passengerAsksForRide();
        assertEquals("Kamala", text(R.id.tv_passenger_name));
        assertEquals("Fort", text(R.id.tv_pickup_address));
        assertEquals("Kandy", text(R.id.tv_drop_address));
        click(view(R.id.btn_accept));
        waitForScreen(HireAcceptedFragment_Dashbord.class);
        // With no vehicle cached the trip screen fetches it itself.
        WaveDriver.getInstance().putPreference(Constant.PREF_VEHICLE, null);
        click(view(R.id.btn_start));
        waitForScreen(StartTripFragment_Dashbord.class);
        waitFor("vehicle fetched", () -> WaveDriver.getInstance().getUserVehicle() != null);
        assertEquals("accepted", trip().get("bookingStatus").getAsString());
        assertEquals(1, DashboardActivity.isAccepted);
    }

    @Test
    public void declineAndPassengerCancelReturnToTheIdleScreen() {
        onlineDashboard();
        passengerAsksForRide();
        click(view(R.id.btn_decline));
        waitForScreen(WellComeFragment_Dashbord.class);
        assertEquals("rejected", trip().get("bookingStatus").getAsString());

        passengerAsksForRide();
        // The cancel call needs the passenger's token. The trip cancelled is 2, this test's second
        // request after the rejected trip 1.
        String token = server.call("POST", "/api/account/authenticate", null,
                "{\"username\":\"0779876543\",\"password\":\"5678\",\"grantType\":\"custom\"}").getAsJsonObject().get("token").getAsString();
        server.call("POST", "/api/trip/2/cancel", token, null);
        waitForScreen(WellComeFragment_Dashbord.class);
        assertToast("Passenger cancelled the ride");
    }

    @Test
    public void taximeterTripEndsWithCashFareAndRating() {
        onlineDashboard();
        passengerAsksForRide();
        acceptAndStart();
        click(view(R.id.button_startTrip));
        // The meter counts as started only when the server holds a meter event and the trip reads
        // onmeter.
        waitFor("meter at the server", () -> server.lastTaxiMeter() != null
                && "onmeter".equals(trip().get("bookingStatus").getAsString()));
        JsonObject startRide = server.lastStartRide();
        assertEquals(1, startRide.getAsJsonObject("trip").get("id").getAsInt());
        assertEquals(2, startRide.get("to").getAsInt());

        rideRequestKeeps(StartTripFragment_Dashbord.class);

        boolean day = dayTime(6, 22);
        // Hire tariff, start fare and price per km: by day 60 and 45, by night 70 and 50. perKm /
        // 10 is the price of each 100 m, so the five steps below add 22.50 by day, giving 82.50.
        double start = day ? 60 : 70, perKm = day ? 45 : 50;
        assertEquals(String.format("%.2f", start), text(R.id.textview_fare));
        drive(5);
        drive(5);
        drive(1500);
        // The two 5 m fixes add nothing shown: only the 1500 m appear, as 1.50 km. In the same
        // way, the road-pickup receipt later shows 0.30 for 5, 5 and 300 m.
        assertEquals("1.50", text(R.id.textview_travelled));
        double fare = start + perKm / 10 * 5;
        assertEquals(String.format("%.2f", fare), text(R.id.textview_fare));

        DashboardActivity.lastRide_satatus = 1;
        click(view(R.id.button_endTrip));
        waitFor("trip end", () -> trip().has("transaction"));
        Dialog receipt = dialogWith(R.id.tv_point);
        assertEquals(fare, trip().getAsJsonObject("transaction").get("amount").getAsDouble(), 0.001);
        assertEquals("finished", trip().get("bookingStatus").getAsString());

        assertEquals(String.format("Rs. %.2f", fare), ((TextView) receipt.findViewById(R.id.tv_point)).getText().toString());
        ((CustomRatingBar) receipt.findViewById(R.id.rating_end)).setScore(4);
        // Done sends the score of 4 set just above, and the wait also needs the driver offline at
        // the server.
        click(receipt.findViewById(R.id.btn_done));
        waitFor("rating and offline", () -> server.ratings().size() == 1 && !server.isOnline(1));
        assertEquals(4, server.ratings().get(0).getAsJsonObject().get("rate").getAsInt());
        waitForScreen(WellComeFragment_Dashbord.class);
    }

    @Test
    public void fareCountsWholeHundredMetresAfterTheInitialMetresAndWaitingMinutes() {
        onlineDashboard();
        passengerAsksForRide();
        acceptAndStart();
        click(view(R.id.button_startTrip));
        boolean day = dayTime(6, 22);
        // trafficPerMin is charged by time alone while the meter runs, and waitPerMin while
        // button_StartWait is on.
        double fare = day ? 60 : 70, perKm = day ? 45 : 50, waitPerMin = day ? 2 : 3, trafficPerMin = day ? 3 : 4;
        drive(5);
        drive(5);
        drive(950);
        assertEquals("within the initial metres", String.format("%.2f", fare), text(R.id.textview_fare));
        drive(50);
        assertEquals("the 100 m that reaches the initial metres", String.format("%.2f", fare), text(R.id.textview_fare));
        drive(180);
        fare += perKm / 10 * 1;
        assertEquals("one whole 100 m, 30 m carried", String.format("%.2f", fare), text(R.id.textview_fare));
        drive(70);
        fare += perKm / 10 * 1;
        assertEquals("carried metres complete a 100 m", String.format("%.2f", fare), text(R.id.textview_fare));
        tick(74);
        fare += trafficPerMin;
        assertEquals("a traffic waiting minute after 15 still ticks", String.format("%.2f", fare), text(R.id.textview_fare));

        click(view(R.id.button_StartWait));
        tick(60);
        fare += waitPerMin;
        assertEquals("a full waiting minute", String.format("%.2f", fare), text(R.id.textview_fare));
        tick(20);
        // The trip cannot be ended while waiting is on; stopping the wait enables the end button
        // again.
        assertFalse(view(R.id.button_endTrip).isEnabled());
        click(view(R.id.button_StartWait));
        assertTrue(view(R.id.button_endTrip).isEnabled());
        // Each stopped wait is charged by the second, one second more than the ticks given: 80
        // ticks are charged as 1 minute and 21 s, and 10 ticks as 11 s. By day, 2 / 60 × 21 = 0.70
        // and 2 / 60 × 11 ≈ 0.37; both are checked together below.
        fare += waitPerMin / 60 * 21;
        click(view(R.id.button_StartWait));
        tick(10);
        click(view(R.id.button_StartWait));
        fare += waitPerMin / 60 * 11;
        assertEquals("a second wait charges its own seconds", String.format("%.2f", fare), text(R.id.textview_fare));
    }

    /** Starts a hire or road-pickup trip with the device clock at the given local hour; returns the starting fare. */
    private String startingFareAt(int hour, boolean hire) {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Sets a fixed-offset default zone whose local hour equals hour. The offset in hours is
        // ((hour − utcHour + 36) mod 24) − 12, between −12 and +11, and the 36 keeps the dividend
        // positive. Example: hour 22 at 03 UTC gives (22 − 3 + 36) mod 24 − 12 = −5, and 03 − 5 is
        // 22 on the day before.
        TimeZone.setDefault(new SimpleTimeZone(((hour - utcHour + 36) % 24 - 12) * 3600000, "hour" + hour));
        if (hire) {
            passengerAsksForRide();
            acceptAndStart();
        } else {
            click(view(R.id.imageView_roadpickup));
            waitForScreen(StartTripFragment_Dashbord_with_RoadPickUp.class);
        }
        click(view(R.id.button_startTrip));
        String fare = text(R.id.textview_fare);
        DashboardActivity.listener.setScreen(0);
        waitForScreen(WellComeFragment_Dashbord.class);
        // The count must stay 1 across all eight calls, which a trip screen that kept its listener
        // after closing would break.
        assertEquals("the closed trip screen gets no more fixes", 1, locationRequests());
        return fare;
    }

    @Test
    public void dayAndNightTariffsFollowTheNightHours() {
        // TimeZone.setDefault changes the whole JVM, so the zone is restored in finally to keep
        // later tests on the real local time.
        TimeZone zone = TimeZone.getDefault();
        try {
            onlineDashboard();
            // Hours 5 and 22 are night, 6 and 21 day. Road pickup starts at 50 by day and 60 by
            // night, hire at 60 and 70.
            assertEquals("night, road pickup", "60.00", startingFareAt(5, false));
            assertEquals("day, road pickup", "50.00", startingFareAt(6, false));
            assertEquals("day, road pickup", "50.00", startingFareAt(21, false));
            assertEquals("night, road pickup", "60.00", startingFareAt(22, false));
            assertEquals("night, hire", "70.00", startingFareAt(5, true));
            assertEquals("day, hire", "60.00", startingFareAt(6, true));
            assertEquals("day, hire", "60.00", startingFareAt(21, true));
            assertEquals("night, hire", "70.00", startingFareAt(22, true));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void roadPickupTripUsesItsTariffAndShowsTheReceipt() {
        onlineDashboard();
        click(view(R.id.imageView_roadpickup));
        waitForScreen(StartTripFragment_Dashbord_with_RoadPickUp.class);
        boolean day = dayTime(6, 22);
        // Road-pickup tariff: by day 50 to start and 40 per km, by night 60 and 48.
        double fare = day ? 50 : 60, perKm = day ? 40 : 48;
        click(view(R.id.button_startTrip));
        assertEquals(String.format("%.2f", fare), text(R.id.textview_fare));
        rideRequestKeeps(StartTripFragment_Dashbord_with_RoadPickUp.class);
        drive(5);
        drive(5);
        drive(1000);
        assertEquals("the initial metres", String.format("%.2f", fare), text(R.id.textview_fare));
        drive(200);
        // Two whole 100 m past the initial metres: by day 50 + 4 × 2 = 58.00.
        assertEquals(String.format("%.2f", fare + perKm / 10 * 2), text(R.id.textview_fare));
        click(view(R.id.button_endTrip));
        Dialog receipt = dialogWith(R.id.textviewTotal_Fair);
        assertEquals(String.format("Rs. %.2f", fare + perKm / 10 * 2), ((TextView) receipt.findViewById(R.id.textviewTotal_Fair)).getText().toString());

        // Back closes the receipt and keeps the screen: a trip started there again starts afresh.
        receipt.cancel();
        click(view(R.id.button_startTrip));
        drive(5);
        drive(5);
        drive(300);
        // Still the start fare after 300 m: the meter began again from zero rather than going on
        // from the previous trip's metres.
        assertEquals(String.format("%.2f", fare), text(R.id.textview_fare));
        click(view(R.id.button_endTrip));
        receipt = dialogWith(R.id.textviewTotal_Fair);
        assertEquals("0.30", ((TextView) receipt.findViewById(R.id.textviewTotal_Traveled)).getText().toString());
        click(receipt.findViewById(R.id.button_ReciptOk));
        waitForScreen(WellComeFragment_Dashbord.class);

        click(view(R.id.imageView_roadpickup));
        waitForScreen(StartTripFragment_Dashbord_with_RoadPickUp.class);
        click(view(R.id.button_cancel));
        waitForScreen(WellComeFragment_Dashbord.class);
    }

    @Test
    public void mapButtonNavigatesAndTheFloatingIconBringsTheDashboardBack() {
        onlineDashboard();
        passengerAsksForRide();
        acceptAndStart();
        click(view(R.id.button_Map));
        // The map button starts navigation to the drop point in driving mode for a result, and
        // also starts the floating icon service.
        Intent navigation = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals("google.navigation:q=7.29,80.63&mode=d", navigation.getDataString());
        Intent iconIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FloatingOverMapIconService.class.getName(), iconIntent.getComponent().getClassName());

        FloatingOverMapIconService service = Robolectric.buildService(FloatingOverMapIconService.class, iconIntent)
                .create().startCommand(0, 1).get();
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        View icon = null;
        // The icon is found by id among the views the service added to its window manager.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews())
            if (v.getId() == R.id.floating_icon) icon = v;
        while (shadowOf(dashboard).getNextStartedActivity() != null) ;
        click(icon);
        Intent back = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
