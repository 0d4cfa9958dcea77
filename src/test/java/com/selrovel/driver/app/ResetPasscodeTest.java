/*
 * Tests of passcode reset from the sign-in screen: entering the phone number, receiving the
 * server's SMS code, verifying it and setting a new passcode. The happy path feeds the SMS through
 * a broadcast built from a hand-packed PDU, and the second test walks each check's toast. Each
 * test stores its verification screen so that @After can remove that screen's static SMS listener.
 */
package com.selrovel.driver.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.selrovel.driver.app.services.SMSReceiver;
import com.selrovel.driver.app.ui.home.DashboardActivity;
import com.selrovel.driver.app.ui.login.ChangePasscodeActivity;
import com.selrovel.driver.app.ui.login.ResetCodePhoneNoActivity;
import com.selrovel.driver.app.ui.login.SigninActivity;
import com.selrovel.driver.app.ui.login.VerificationActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ResetPasscodeTest extends AppTestBase {
    private VerificationActivity verification;

    /** The screen is never paused here, so its static SMS listener is removed for later tests. */
    @After
    public void dropSmsListener() {
        SMSReceiver.removeSMSListner(verification);
    }

    @Test
    public void smsCodeResetsPasscodeAndOpensDashboard() {
        ResetCodePhoneNoActivity reset = openReset();
        type(reset, R.id.et_mobile_no, DRIVER_PHONE);
        verification = sendCode(reset);
        // The server's SMS arrives as the system delivers it.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The broadcast carries the raw PDU and its format the way the system delivers an incoming
        // SMS, and the app's receiver takes the code from it.
        sms.putExtra("pdus", new Object[]{smsDeliverPdu(server.lastSms())});
        sms.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        waitFor("change passcode screen", () -> shadowOf(verification).peekNextStartedActivity() != null);

        ChangePasscodeActivity change = next(verification, ChangePasscodeActivity.class);
        type(change, R.id.et_passcode, "4321");
        type(change, R.id.et_re_passcode, "4321");
        click(change.findViewById(R.id.btn_next));
        waitFor("dashboard", () -> shadowOf(change).peekNextStartedActivity() != null);
        assertEquals("4321", server.user(DRIVER_PHONE).get("password").getAsString());
        next(change, DashboardActivity.class);
    }

    @Test
    public void resetChecksGiveTheirToasts() {
        ResetCodePhoneNoActivity reset = openReset();
        type(reset, R.id.et_mobile_no, "0770000000");
        click(reset.findViewById(R.id.btn_next));
        assertToast("No account associate with this mobile no");

        type(reset, R.id.et_mobile_no, DRIVER_PHONE);
        verification = sendCode(reset);
        click(verification.findViewById(R.id.btn_done));
        assertToast("Please enter verification code");
        // The code is taken as the last four characters of the server's SMS. The wrong code typed
        // next is any four digits that differ from it.
        String code = server.lastSms().substring(server.lastSms().length() - 4);
        type(verification, R.id.et_passcode, code.equals("0000") ? "1111" : "0000");
        click(verification.findViewById(R.id.btn_done));
        assertToast("Verification failed");

        // The typed code (right one) leads on to the new-passcode screen, whose checks come next.
        type(verification, R.id.et_passcode, code);
        click(verification.findViewById(R.id.btn_done));
        waitFor("change passcode screen", () -> shadowOf(verification).peekNextStartedActivity() != null);
        ChangePasscodeActivity change = next(verification, ChangePasscodeActivity.class);
        click(change.findViewById(R.id.btn_next));
        assertToast("Please enter new passcode");
        type(change, R.id.et_passcode, "4321");
        click(change.findViewById(R.id.btn_next));
        assertToast("Please reenter passcode");
        type(change, R.id.et_re_passcode, "4322");
        click(change.findViewById(R.id.btn_next));
        assertToast("Passcode mismatch.Please enter same pass code");
        // The failed checks left the server's passcode unchanged.
        assertEquals(DRIVER_PASSCODE, server.user(DRIVER_PHONE).get("password").getAsString());
    }

    /** From sign-in's "reset code" link to the reset screen, once its signup token is in place. */
    private static ResetCodePhoneNoActivity openReset() {
        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        click(signin.findViewById(R.id.tv_reset_code));
        ResetCodePhoneNoActivity reset = next(signin, ResetCodePhoneNoActivity.class);
        // The reset screen is usable only once the signupKey preference is stored, so the test
        // waits for it.
        waitFor("signup token", () -> !WaveDriver.getInstance().getPreferenceString("signupKey").isEmpty());
        return reset;
    }

    private static VerificationActivity sendCode(Activity reset) {
        click(reset.findViewById(R.id.btn_next));
        waitFor("verification screen", () -> shadowOf(reset).peekNextStartedActivity() != null);
        return next(reset, VerificationActivity.class);
    }

    /** A GSM SMS-DELIVER PDU (no SMSC, sender "1234", 7-bit text). */
    private static byte[] smsDeliverPdu(String text) {
        byte[] head = {0, 0x04, 4, (byte) 0x81, 0x21, 0x43, 0, 0, 0x52, 0x10, 0x10, 0, 0, 0, 0, (byte) text.length()};
        // Septets pack 7 bits per character, so n characters need ceil(7n / 8) bytes: 4 characters
        // need (28 + 7) / 8 = 4 bytes.
        byte[] pdu = new byte[head.length + (text.length() * 7 + 7) / 8];
        System.arraycopy(head, 0, pdu, 0, head.length);
        for (int i = 0; i < text.length(); i++) {
            // Masking with 0x7f keeps only 7 bits, so the text must be plain ASCII.
            int bit = i * 7, at = head.length + bit / 8, c = text.charAt(i) & 0x7f;
            pdu[at] |= (byte) (c << (bit % 8));
            // When the septet starts at bit offset 0 or 1 it fits in one byte. Otherwise its high
            // bits carry into the next byte. For example, character 1 starts at bit 7: its lowest
            // bit tops byte 0, and c >> 1 puts the other six bits in byte 1.
            if (bit % 8 > 1) pdu[at + 1] |= (byte) (c >> (8 - bit % 8));
        }
        return pdu;
    }
}
