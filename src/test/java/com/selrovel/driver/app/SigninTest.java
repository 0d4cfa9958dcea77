/*
 * Signs a driver in through AppTestBase's helpers and checks what the login screen keeps and what
 * it refuses. A good sign-in opens the dashboard with the driver cached and is remembered at the
 * next start. Each failed check shows its own toast without leaving the screen.
 */
package com.selrovel.driver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.selrovel.driver.app.ui.home.DashboardActivity;
import com.selrovel.driver.app.ui.login.SigninActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SigninTest extends AppTestBase {

    @Test
    public void driverSignsInAndIsRememberedAtNextStart() {
        DashboardActivity dashboard = signIn();
        assertNotNull(dashboard.findViewById(R.id.fragment_container));
        assertEquals("Nimal", WaveDriver.getInstance().getDriver().getFirstName());
        // The stored password preference is not the passcode as typed.
        assertNotEquals(DRIVER_PASSCODE, WaveDriver.getInstance().getPreferenceString(Constant.PREF_USER_PASSWORD));

        // A fresh login screen with the saved sign-in forwards straight to the dashboard.
        SigninActivity again = Robolectric.buildActivity(SigninActivity.class).setup().get();
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginChecksGiveTheirToasts() {
        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        type(signin, R.id.et_user_name, "12345");
        click(signin.findViewById(R.id.btn_login));
        assertToast("Please enter valid mobile no");

        type(signin, R.id.et_user_name, DRIVER_PHONE);
        click(signin.findViewById(R.id.btn_login));
        assertToast("Please enter passcode");

        type(signin, R.id.et_passcode, "9999");
        click(signin.findViewById(R.id.btn_login));
        assertToast("Login failed. Please try again");

        // Valid credentials of a passenger account, which the driver app turns away; TripTest
        // signs in with them as the passenger.
        type(signin, R.id.et_user_name, "0779876543");
        type(signin, R.id.et_passcode, "5678");
        click(signin.findViewById(R.id.btn_login));
        assertToast("This account is already assigned as passenger");
        assertNull(shadowOf(signin).getNextStartedActivity());
    }
}
