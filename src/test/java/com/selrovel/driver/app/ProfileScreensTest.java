/*
 * Tests of the screens reached from the dashboard's drawer and settings: opening each screen,
 * changing the passcode and its input checks, logout, the earnings list, fetching vehicle details
 * with no cached copy, and the connection banner that follows network changes. Trips and tokens
 * are set up directly through the stub server's REST calls. The drawer helper finds a menu row by
 * its title text.
 */
package com.selrovel.driver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrovel.driver.app.function.NetworkStateReceiver;
import com.selrovel.driver.app.ui.home.DashboardActivity;
import com.selrovel.driver.app.ui.login.SigninActivity;
import com.selrovel.driver.app.ui.profile.ChangePasswordActivity;
import com.selrovel.driver.app.ui.profile.EarningsActivity;
import com.selrovel.driver.app.ui.profile.ProfileEditActivity;
import com.selrovel.driver.app.ui.profile.PromotionsActivity;
import com.selrovel.driver.app.ui.profile.SettingActivity;
import com.selrovel.driver.app.ui.profile.VehicleDetailActivity;
import com.selrovel.driver.app.ui.profile.WalletActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public class ProfileScreensTest extends AppTestBase {

    @Test
    public void drawerOpensScreensAndSettingsChangePasswordAndLogout() {
        DashboardActivity dashboard = signIn();
        Class<?>[] screens = {WalletActivity.class, ProfileEditActivity.class, PromotionsActivity.class};
        String[] titles = {"Wallet", "Profile", "Promotions"};
        // The first three screens are checked only by the class of the intent. Each
        // getNextStartedActivity call removes that intent, so the next pass sees the next start.
        for (int i = 0; i < screens.length; i++) {
            drawer(dashboard, titles[i]);
            assertEquals(screens[i].getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        }
        drawer(dashboard, "Settings");
        SettingActivity settings = next(dashboard, SettingActivity.class);

        click(settings.findViewById(R.id.btn_change_password));
        ChangePasswordActivity change = next(settings, ChangePasswordActivity.class);
        type(change, R.id.et_current_passcode, DRIVER_PASSCODE);
        type(change, R.id.et_new_passcode, "5555");
        type(change, R.id.et_reenter_passcode, "5555");
        click(change.findViewById(R.id.btn_done));
        assertToast("Successfully changed your passcode");
        // The new passcode reached the server's user record.
        assertEquals("5555", server.user(DRIVER_PHONE).get("password").getAsString());

        click(settings.findViewById(R.id.btn_logout));
        assertNull(WaveDriver.getInstance().getDriver());
        Intent signin = shadowOf(settings).getNextStartedActivity();
        assertEquals(SigninActivity.class.getName(), signin.getComponent().getClassName());
        // The mask keeps just the two flags, so both must be set and any other flags are ignored.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                signin.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // The queue is cleared, so the check below sees only what the new sign-in screen starts,
        // which is nothing after logout.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        SigninActivity again = Robolectric.buildActivity(SigninActivity.class, signin).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void changePasswordChecksGiveTheirToasts() {
        signIn();
        // The screen is built directly, not through the settings screen.
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // The current passcode is not shown: the driver types it and it is checked against the kept hash.
        assertEquals("", text(change, R.id.et_current_passcode));
        // The checks run in order: empty current, wrong current, empty new, empty re-entry,
        // mismatch. Each step fixes the field the last check failed on, so one new toast appears
        // each time.
        click(change.findViewById(R.id.btn_done));
        assertToast("please enter current passcode");
        type(change, R.id.et_current_passcode, "9999");
        type(change, R.id.et_new_passcode, "5555");
        type(change, R.id.et_reenter_passcode, "5555");
        click(change.findViewById(R.id.btn_done));
        assertToast("Current passcode is incorrect");
        type(change, R.id.et_current_passcode, DRIVER_PASSCODE);
        type(change, R.id.et_new_passcode, "");
        click(change.findViewById(R.id.btn_done));
        assertToast("please enter new passcode");
        type(change, R.id.et_new_passcode, "5555");
        type(change, R.id.et_reenter_passcode, "");
        click(change.findViewById(R.id.btn_done));
        assertToast("please re-enter new passcode");
        type(change, R.id.et_reenter_passcode, "5556");
        click(change.findViewById(R.id.btn_done));
        assertToast("New passcode and re-enter passcode mismatch");
        // None of the failed attempts changed the server's passcode.
        assertEquals(DRIVER_PASSCODE, server.user(DRIVER_PHONE).get("password").getAsString());
    }

    @Test
    public void earningsListTodaysFinishedTrip() {
        // One trip, asked for by the passenger and ended as cash by the driver, through the server's REST calls.
        String passenger = token("0779876543", "5678"), driver = token(DRIVER_PHONE, DRIVER_PASSCODE);
        // The trip goes online, request, driver poll, onmeter and end as cash. The ended fare
        // splits 250 = 220 base + 30 waiting.
        server.call("PUT", "/api/driver/online/1", driver, null);
        int id = server.call("POST", "/api/trip/ride-request", passenger,
                "{\"startAddress\":\"Fort\",\"endAddress\":\"Kandy Road\"}").getAsJsonObject().get("id").getAsInt();
        server.call("GET", "/api/trip/request", driver, null);
        server.call("PUT", "/api/trip", driver, "{\"id\":" + id + ",\"bookingStatus\":\"onmeter\",\"status\":\"ongoing\"}");
        server.call("POST", "/api/trip/" + id + "/end", driver, "{\"type\":\"cash\",\"amount\":250.0,\"baseAmount\":220.0,\"waitingFee\":30.0}");

        DashboardActivity dashboard = signIn();
        drawer(dashboard, "Earnings");
        EarningsActivity earnings = next(dashboard, EarningsActivity.class);
        waitFor("earnings", () -> "1".equals(text(earnings, R.id.tv_hire_count)));
        assertEquals("Rs. 250.00", text(earnings, R.id.tv_today_earning));
        RecyclerView list = earnings.findViewById(R.id.list_earning);
        // The list fills asynchronously, so the test waits until one row has been laid out.
        waitFor("earning row", () -> list.getChildCount() == 1);
        assertEquals("Fort", ((TextView) list.getChildAt(0).findViewById(R.id.tv_earning_start)).getText().toString());
        assertEquals("Rs. 250.00", ((TextView) list.getChildAt(0).findViewById(R.id.tv_earning_amount)).getText().toString());
    }

    @Test
    public void vehicleDetailsFetchedWhenNoneCached() {
        DashboardActivity dashboard = signIn();
        WaveDriver app = WaveDriver.getInstance();
        // The dashboard's own fetch finishes first. The cached vehicle is then cleared, so the
        // detail screen has to fetch it from the server.
        waitFor("dashboard's vehicle", () -> app.getUserVehicle() != null);
        app.putPreference(Constant.PREF_VEHICLE, null);
        drawer(dashboard, "Vehicle Info");
        VehicleDetailActivity vehicle = next(dashboard, VehicleDetailActivity.class);
        waitFor("vehicle", () -> "Suzuki Alto".equals(text(vehicle, R.id.tv_vehicle_model)));
        assertEquals("Mini Car", text(vehicle, R.id.tv_vehicle_type));
        assertEquals("CAB-1234", text(vehicle, R.id.tv_vehicle_reg_no));
        assertEquals("2027-03-31", text(vehicle, R.id.tv_registration_exp));
        assertEquals("Ceylinco", text(vehicle, R.id.tv_insurance_company));
        assertEquals("RL-55821", text(vehicle, R.id.tv_revenue_license_no));
        // The fetched vehicle is also stored back in the app.
        assertEquals("CAB-1234", app.getUserVehicle().getRegno());
    }

    @Test
    public void networkStateFollowsConnectivityAndBannerShowsIt() {
        DashboardActivity dashboard = signIn();
        waitFor("vehicle", () -> WaveDriver.getInstance().getUserVehicle() != null);
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);

        // A null active network plus the connectivity broadcast makes the receiver mark the app
        // offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(NetworkStateReceiver.isOnline);
        WaveDriver.getInstance().getSocket().disconnect(); // a lost network drops the socket too
        waitFor("socket down", () -> !WaveDriver.getInstance().getSocket().connected());
        // The three-second tick lets the banner refresh to the red no-connection state.
        tick(3);
        assertEquals("No internet connection", text(dashboard, R.id.tv_connection_state));
        assertEquals(dashboard.getResources().getColor(R.color.red),
                ((ColorDrawable) dashboard.findViewById(R.id.view_connection_state).getBackground()).getColor());

        // A connected Wi-Fi network brings the flag back, and the socket reconnects before the
        // banner shows Connected again.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(NetworkStateReceiver.isOnline);
        waitFor("socket back", () -> WaveDriver.getInstance().getSocket().connected());
        tick(3);
        assertEquals("Connected", text(dashboard, R.id.tv_connection_state));
    }

    private String token(String phone, String passcode) {
        return server.call("POST", "/api/account/authenticate", null, "{\"username\":\"" + phone + "\",\"password\":\""
                + passcode + "\",\"grantType\":\"custom\"}").getAsJsonObject().get("token").getAsString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the drawer's menu row (a child of its RecyclerView) with this title. */
    private static void drawer(DashboardActivity dashboard, String title) {
        click(rowWithText(dashboard.findViewById(R.id.navigation_view), title));
    }

    /**
     * The search goes depth-first and returns null when nothing matches. When the matching text
     * lies under a RecyclerView, the RecyclerView's direct child is returned, so the tap lands on
     * the whole menu row; for example the "Settings" label gives back its row.
     */
    private static View rowWithText(View view, String title) {
        if (view instanceof TextView && title.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = rowWithText(((ViewGroup) view).getChildAt(i), title);
                if (found != null) return view instanceof RecyclerView ? ((ViewGroup) view).getChildAt(i) : found;
            }
        return null;
    }
}
