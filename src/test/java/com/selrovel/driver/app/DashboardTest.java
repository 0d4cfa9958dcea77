/*
 * Tests of the dashboard: the welcome screen's figures and toggles, the live link that sends
 * location and counts online time, what stops when the screen is destroyed, a vehicle with no
 * type, and resuming with a pending or unfinished trip. Small helpers read the current fragment, a
 * view's text and a stored preference. Another helper feeds location fixes, and one gets a REST
 * token the way another device would. Each test signs in through the base class, then waits on the
 * stub server or the UI.
 */
package com.selrovel.driver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rensavex.dbcontrol.data.provider.SearcherContent.tblFollowerDetails_History;
import com.selrovel.driver.app.ui.home.DashboardActivity;
import com.selrovel.driver.app.ui.home.HireAcceptedFragment_Dashbord;
import com.selrovel.driver.app.ui.home.HireincomingFragment_Dashbord;
import com.selrovel.driver.app.ui.home.StartTripFragment_Dashbord_with_RoadPickUp;
import com.selrovel.driver.app.ui.home.WellComeFragment_Dashbord;
import com.selrovel.driver.app.ui.login.SigninActivity;

import io.swagger.client.ApiInvoker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class DashboardTest extends AppTestBase {

    static Fragment screen(DashboardActivity d) {
        // The fragment held in the container is how the tests tell which dashboard screen is
        // showing.
        return d.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static String text(DashboardActivity d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static String pref(String key) {
        // The tests treat an empty string as "not yet stored".
        return WaveDriver.getInstance().getPreferenceString(key);
    }

    /** A location fix from the provider the dashboard listens to, one second after the last. */
    static void fix(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // getBestProvider with default criteria and enabledOnly false names the provider the fix
        // is given for.
        Location l = new Location(lm.getBestProvider(new Criteria(), false));
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Time advances by a second before the fix is stamped, so successive fixes are one second
        // apart and any one-second timers run in between.
        tick(1);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the fix to the listeners registered on that provider. The idle
        // then runs their work.
        shadowOf(lm).simulateLocation(l);
        idle();
    }

    /** Signs in through the server's REST call as another device would and returns the token. */
    String token(String phone, String passcode) {
        // The JSON is built by concatenation, so the phone and passcode must not contain quotes or
        // backslashes.
        return server.call("POST", "/api/account/authenticate", null, "{\"username\":\"" + phone + "\",\"password\":\""
                + passcode + "\",\"grantType\":\"custom\"}").getAsJsonObject().get("token").getAsString();
    }

    @Test
    public void welcomeScreenShowsTheDriversDayAndItsTogglesAct() {
        // 5400 seconds of stored online time is shown as 1.5 hours (5400 / 3600) on the welcome
        // screen.
        WaveDriver.getInstance().putPreference(Constant.PREF_DRIVER_ONLINE_TIME, "5400");
        DashboardActivity d = signIn();
        assertTrue(screen(d) instanceof WellComeFragment_Dashbord);
        assertEquals("Nimal", text(d, R.id.imageView_DriverName));
        assertEquals("1.5", text(d, R.id.testView_HoursActive));
        // The expected date uses the JVM's default time zone and today's date.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(d, R.id.imageView_day_frame));
        assertEquals("1.0", text(d, R.id.imageView_versionName));
        // The rates arrive by an asynchronous call after sign-in, so the test waits for them.
        waitFor("vehicle rates", () -> !pref(Constant.PREF_VEHICLE_RATES).isEmpty());

        // The same button toggles both ways: the first tap sets online and the server sees driver
        // 1 online, and the second tap reverses both.
        click(d.findViewById(R.id.imageView_goonline));
        assertTrue(DashboardActivity.isOnline);
        waitFor("online at server", () -> server.isOnline(1));
        click(d.findViewById(R.id.imageView_goonline));
        assertTrue(!DashboardActivity.isOnline);
        waitFor("offline at server", () -> !server.isOnline(1));

        // The last-ride toggle sets the static status to 1.
        click(d.findViewById(R.id.toggleButton_lastride));
        assertEquals(1, DashboardActivity.lastRide_satatus);
        click(d.findViewById(R.id.imageView_roadpickup));
        assertTrue(screen(d) instanceof StartTripFragment_Dashbord_with_RoadPickUp);
    }

    @Test
    public void liveLinkSendsStoredFixesAndCountsOnlineTime() {
        DashboardActivity d = signIn();
        // Driver id 1 is the signed-in driver. The socket link, the cached vehicle and the push
        // token all have to be in place before going online.
        waitFor("socket linked to driver", () -> server.hasSocket(1));
        waitFor("vehicle", () -> !pref(Constant.PREF_VEHICLE).isEmpty());
        String push = FirebaseInstanceId.getInstance().getToken();
        waitFor("push token at server", () -> push.equals(server.pushTokens().get(1)));
        click(d.findViewById(R.id.imageView_goonline));

        // Three fixes give one history row, and it holds the last fix's latitude (6.9310, stored
        // as the text "6.931").
        fix(6.9271, 79.8612);
        fix(6.9300, 79.8600);
        fix(6.9310, 79.8650);
        Cursor c = d.getContentResolver().query(tblFollowerDetails_History.CONTENT_URI, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("6.931", c.getString(c.getColumnIndex("subscribeId")));
        c.close();

        // The three-second tick lets the periodic send run. The wait then retries until the
        // server's latest location carries the last fix's latitude.
        tick(3);
        waitFor("location at server", () -> server.lastDriverLocation() != null
                && server.lastDriverLocation().get("lat").getAsDouble() == 6.931);
        JsonObject sent = server.lastDriverLocation();
        assertEquals(79.865, sent.get("lng").getAsDouble(), 0);
        assertEquals(1, sent.get("from").getAsInt());
        assertEquals(1, sent.get("online").getAsInt());
        assertEquals("3", sent.get("type").getAsString());
        assertEquals("Connected", text(d, R.id.tv_connection_state));
        assertEquals(ContextCompat.getColor(d, R.color.color_state_green),
                ((ColorDrawable) d.findViewById(R.id.view_connection_state).getBackground()).getColor());

        // Online time grows by one per second while online, so five ticks add 5. After going
        // offline, five more ticks leave it at online + 5.
        int online = Integer.parseInt(pref(Constant.PREF_DRIVER_ONLINE_TIME));
        tick(5);
        assertEquals(online + 5, Integer.parseInt(pref(Constant.PREF_DRIVER_ONLINE_TIME)));
        click(d.findViewById(R.id.imageView_goonline));
        tick(5);
        assertEquals(online + 5, Integer.parseInt(pref(Constant.PREF_DRIVER_ONLINE_TIME)));
    }

    @Test
    public void destroyedDashboardStopsItsLoopTimerAndLocationUpdates() {
        DashboardActivity d = signIn();
        // lastBuilt is the dashboard controller that signIn's next call built.
        lastBuilt.pause().stop().destroy();
        LocationManager lm = (LocationManager) d.getSystemService(Context.LOCATION_SERVICE);
        // Once the screen is destroyed, no location requests remain on the provider.
        assertEquals(0, shadowOf(lm).getLocationRequests(lm.getBestProvider(new Criteria(), false)).size());

        ((TextView) d.findViewById(R.id.tv_connection_state)).setText("");
        DashboardActivity.isOnline = true;
        String online = pref(Constant.PREF_DRIVER_ONLINE_TIME);
        tick(6);
        assertEquals("no location tick", "", text(d, R.id.tv_connection_state));
        assertEquals("no online-time tick", online, pref(Constant.PREF_DRIVER_ONLINE_TIME));
    }

    @Test
    public void vehicleWithNoTypeAsksForTheRatesOfType1() throws Exception {
        // The shared data is copied with the first vehicle's type removed, and the server is
        // restarted on that copy.
        JsonObject db = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")))).getAsJsonObject();
        db.getAsJsonArray("vehicles").get(0).getAsJsonObject().remove("type");
        Path data = Files.createTempFile("data", ".json");
        data.toFile().deleteOnExit();
        Files.write(data, db.toString().getBytes());
        server.stop();
        server = StubServer.start(0, data);
        // The restarted server has a new port, so the base path must be set again. The @After step
        // stops this new server.
        ApiInvoker.getInstance().setBasePath("http://127.0.0.1:" + server.port());
        signIn();
        // String.valueOf turns a missing toast into "null" instead of throwing while the wait
        // polls.
        waitFor("rates refused", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Vehicle details not come from api"));
    }

    @Test
    public void pendingTripIsShownOnResumeAndAnUnfinishedTripIsClosedAtStart() {
        // The driver went online in an earlier session; a passenger asks for a ride before the app starts.
        server.call("PUT", "/api/driver/online/1", token(DRIVER_PHONE, DRIVER_PASSCODE), null);
        server.call("POST", "/api/trip/ride-request", token("0779876543", "5678"),
                "{\"startAddress\":\"Galle Road\",\"endAddress\":\"Fort\",\"startLat\":6.9,\"startLon\":79.85}");
        DashboardActivity d = signIn();
        waitFor("incoming hire", () -> screen(d) instanceof HireincomingFragment_Dashbord);
        assertEquals("Kamala", text(d, R.id.tv_passenger_name));
        assertEquals("Galle Road", text(d, R.id.tv_pickup_address));
        // The server gave the request to driver 1, the signed-in driver.
        assertEquals(1, server.trips().get(0).getAsJsonObject().get("driverId").getAsInt());

        click(d.findViewById(R.id.btn_accept));
        waitFor("accepted", () -> screen(d) instanceof HireAcceptedFragment_Dashbord);

        // The trip screen's saved state, then the app starts afresh.
        WaveDriver.getInstance().putPreference(Constant.PREF_TRIP, server.trips().get(0).toString());
        WaveDriver.getInstance().putPreference("TOTAL_FARE", "250.0");
        WaveDriver.getInstance().putPreference("WAITING_FARE", "30.0");
        DashboardActivity.data = null;
        DashboardActivity.isAccepted = 0;
        // No login is typed here: with the driver already signed in, a new sign-in screen starts
        // the dashboard straight away.
        DashboardActivity again = next(Robolectric.buildActivity(SigninActivity.class).setup().get(), DashboardActivity.class);
        // Closing the trip marks it finished at the server and empties all three saved
        // preferences.
        waitFor("trip closed", () -> "finished".equals(server.trips().get(0).getAsJsonObject().get("bookingStatus").getAsString())
                && pref(Constant.PREF_TRIP).isEmpty() && pref("TOTAL_FARE").isEmpty() && pref("WAITING_FARE").isEmpty());
        JsonObject paid = server.trips().get(0).getAsJsonObject().getAsJsonObject("transaction");
        // The amount comes from TOTAL_FARE (250) and the waiting fee from WAITING_FARE (30). The
        // base amount is their difference, 250 - 30 = 220.
        assertEquals(250, paid.get("amount").getAsDouble(), 0);
        assertEquals(220, paid.get("baseAmount").getAsDouble(), 0);
        assertEquals(30, paid.get("waitingFee").getAsDouble(), 0);
        // The idle screen shown after closing counts the trip in today's earnings and trip count.
        waitFor("earning", () -> screen(again) instanceof WellComeFragment_Dashbord
                && "1".equals(text(again, R.id.testView_TripCount)));
        assertEquals("Rs. 250.00", text(again, R.id.testView_TodaysErning));
    }
}
