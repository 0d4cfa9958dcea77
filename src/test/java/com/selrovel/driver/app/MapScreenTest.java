/*
 * Tests of the dashboard's map screen: after two location fixes it draws one marker and a
 * booking-range circle on the last fix. The increase and decrease buttons change the range, which
 * is sent to the server for user 1 and stored as a preference. Closing the screen disconnects its
 * API client and stops drawing, and reopening it restores the stored range. With no fix stored,
 * nothing is sent or drawn.
 */
package com.selrovel.driver.app;

import static com.selrovel.driver.app.DashboardTest.pref;
import static com.selrovel.driver.app.DashboardTest.screen;
import static com.selrovel.driver.app.DashboardTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.gson.JsonObject;
import com.selrovel.driver.app.ui.home.DashboardActivity;
import com.selrovel.driver.app.ui.home.HireincomingFragment_Dashbord;
import com.selrovel.driver.app.ui.home.MapFragment_Dashbord;
import com.selrovel.driver.app.ui.home.WellComeFragment_Dashbord;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class MapScreenTest extends AppTestBase {

    /** Opens the map from the welcome screen and returns the map it draws on. */
    private static GoogleMap openMap(DashboardActivity d) {
        click(d.findViewById(R.id.textview_Map));
        assertTrue(screen(d) instanceof MapFragment_Dashbord);
        // A one-slot array lets the lambda hand the map out. The idle runs the async callback, and
        // without it the method would return null.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen(d).getChildFragmentManager().findFragmentById(R.id.map_driver)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    private static void assertCircle(GoogleMap map, double radius, float zoom) {
        // There is exactly one circle, centred on the last fix's latitude 6.931, and the camera
        // zoom matches the range.
        assertEquals(1, map.getCircles().size());
        Circle circle = map.getCircles().get(0);
        assertEquals(radius, circle.getRadius(), 0);
        assertEquals(6.931, circle.getCenter().latitude, 0);
        assertEquals(zoom, map.getCameraPosition().zoom, 0);
    }

    private void clicks(DashboardActivity d, int id, int times) {
        for (int i = 0; i < times; i++) click(d.findViewById(id));
    }

    private void assertRange(DashboardActivity d, int km) {
        // The label shows kilometres, the server gets metres (3 km arrives as 3000) for user 1,
        // and the preference keeps the kilometre count.
        assertEquals(km + "KM", text(d, R.id.textview_circleSize));
        waitFor("booking range " + km, () -> {
            JsonObject r = server.bookingRange();
            return r != null && r.get("bookingRange").getAsInt() == km * 1000 && r.get("userId").getAsInt() == 1;
        });
        assertEquals("" + km, pref(Constant.PREF_DRIVER_RANGE));
    }

    @Test
    public void mapShowsTheDriverInsideTheBookingRangeAndKeepsIt() {
        DashboardActivity d = signIn();
        waitFor("socket linked", () -> server.hasSocket(1));
        waitFor("vehicle", () -> !pref(Constant.PREF_VEHICLE).isEmpty());
        DashboardTest.fix(6.9271, 79.8612);
        DashboardTest.fix(6.9310, 79.8650);

        GoogleMap map = openMap(d);
        assertEquals("1KM", text(d, R.id.textview_circleSize));
        assertEquals(1, map.getMarkers().size());
        assertEquals(79.865, map.getMarkers().get(0).getPosition().longitude, 0);
        assertCircle(map, 1000, 15.5f);

        // At 1 KM a decrease changes nothing, so 1 KM is the lower bound.
        clicks(d, R.id.button_decrease, 1);
        assertEquals("1KM", text(d, R.id.textview_circleSize));
        assertCircle(map, 1000, 15.5f);
        // Five increases from 1 KM end at 5 KM, not 6, so the range stops at 5. The zoom pairs
        // seen are 1 km at 15.5, 5 km at 12.5 and 3 km at 13.5.
        clicks(d, R.id.button_increase, 5);
        assertRange(d, 5);
        assertCircle(map, 5000, 12.5f);
        assertEquals(1, map.getMarkers().size());
        clicks(d, R.id.button_decrease, 2);
        assertRange(d, 3);

        // The client is read before leaving, because screen(d) names the welcome fragment
        // afterwards.
        GoogleApiClient client = ReflectionHelpers.getField(screen(d), "mGoogleApiClient");
        click(d.findViewById(R.id.button_home));
        assertTrue(screen(d) instanceof WellComeFragment_Dashbord);
        // The closed map screen releases its API client and stops drawing.
        assertFalse(client.isConnected());
        // The markers are cleared and four seconds pass; an empty list afterwards shows the closed
        // screen no longer redraws.
        map.getMarkers().clear();
        tick(4);
        assertTrue(map.getMarkers().isEmpty());
        map = openMap(d);
        // On reopening, the 3 KM range comes back from the stored preference.
        assertEquals("3KM", text(d, R.id.textview_circleSize));
        assertCircle(map, 3000, 13.5f);

        click(d.findViewById(R.id.button_hireCome));
        assertTrue(screen(d) instanceof HireincomingFragment_Dashbord);
    }

    @Test
    public void withNoStoredPositionNothingIsSentOrDrawn() {
        DashboardActivity d = signIn();
        waitFor("socket linked", () -> server.hasSocket(1));
        waitFor("vehicle", () -> !pref(Constant.PREF_VEHICLE).isEmpty());
        GoogleMap map = openMap(d);
        tick(3);
        // The range goes out on the same socket after any location the ticks sent.
        click(d.findViewById(R.id.button_increase));
        waitFor("booking range", () -> server.bookingRange() != null);
        // With no fix stored, the ticks sent no location.
        assertNull(server.lastDriverLocation());
        assertTrue(map.getMarkers().isEmpty());
    }
}
