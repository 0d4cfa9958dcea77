/*
 * Base class for the Robolectric tests of the driver app, run against a local stub server. Before
 * each test it starts the server from the shared data file, points the client's base path at it,
 * grants fine location and resets the static screen and network flags that the tests change. The
 * helpers drive the UI on the main looper: type fills fields, click runs the tap's follow-up work,
 * and waitFor polls while idling. The next helper takes the activity a screen started and builds
 * it, and signIn combines them into the driver's login.
 */
package com.selrovel.driver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.selrovel.driver.app.function.NetworkStateReceiver;
import com.selrovel.driver.app.ui.home.DashboardActivity;
import com.selrovel.driver.app.ui.login.SigninActivity;

import io.swagger.client.ApiInvoker;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Starts the server stand-in on a free port for each test and points the app's one server setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String DRIVER_PHONE = "0771234567", DRIVER_PASSCODE = "1234";
    protected StubServer server;
    /** The controller of the activity that next() built last, to take it through its lifecycle. */
    protected static ActivityController<?> lastBuilt;

    @Before
    public void startServer() throws Exception {
        // The server is asked for port 0, and the base path below uses server.port(), so each test
        // talks to the port this run got.
        server = StubServer.start(0, Paths.get("stubs/server/data.json"));
        ApiInvoker.getInstance().setBasePath("http://127.0.0.1:" + server.port());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // These statics outlive a single test in the same JVM, and tests set them (the dashboard
        // tests turn isOnline on). Each test must start from the same values.
        DashboardActivity.data = null;
        DashboardActivity.isAccepted = 0;
        DashboardActivity.isOnline = false;
        DashboardActivity.lastRide_satatus = 0;
        NetworkStateReceiver.isOnline = true;
    }

    @After
    public void stopServer() {
        final StubServer old = server;
        // The field is copied to a local so the thread stops this test's server even if a later
        // test reassigns the field. The stop runs on its own thread and the teardown returns
        // without waiting for it.
        new Thread(old::stop).start();
    }

    /** Idles the main looper (where Volley and socket replies land) until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The 15-second deadline is wall-clock time. Each pass runs the queued main-looper work,
        // then sleeps 20 ms so the server's own threads can answer.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // A last idle runs any work posted along with the reply that made the condition true.
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void tick(int seconds) {
        // The looper's clock moves on by the given seconds and the delayed posts and timers due in
        // that span run. Tests use this for the app's periodic ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    protected static void click(View view) {
        // Idling after the click lets the click's posted work finish before the caller asserts.
        view.performClick();
        idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void assertToast(String text) {
        // Only the newest toast is compared, so a check passes once the latest toast has exactly
        // this text.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The activity that the given one started, checked by class and built from its intent. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so calling next twice for one
        // start fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup takes the new activity through create, start and resume. Its controller is kept so
        // a test can later pause, stop or destroy it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        lastBuilt = controller;
        return controller.get();
    }

    /** Signs in through SigninActivity as the driver does and opens the dashboard it starts. */
    protected DashboardActivity signIn() {
        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        type(signin, R.id.et_user_name, DRIVER_PHONE);
        type(signin, R.id.et_passcode, DRIVER_PASSCODE);
        click(signin.findViewById(R.id.btn_login));
        // peek leaves the intent queued for next to consume on the following line.
        waitFor("dashboard", () -> shadowOf(signin).peekNextStartedActivity() != null);
        return next(signin, DashboardActivity.class);
    }
}
