/*
 * Checks the code the server sent by SMS for a phone number and, on success, moves on to choosing
 * a new passcode. The code can be typed and confirmed with the done button, or filled in
 * automatically from an incoming SMS. Both the inner ReadSMS receiver and the SMSReceiver listener
 * can fill it, and both are active only between onResume and onPause. verify dispatches on
 * verification_type: type 1 calls resetPasscodeVerify, which sets the returned token on the
 * ApiInvoker, saves the user as "driver_model", and opens ChangePasscodeActivity. The resend link
 * repeats the unauthenticated reset code request for the same number.
 */
package com.selrovel.driver.app.ui.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsMessage;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.selrovel.driver.app.R;
import com.selrovel.driver.app.WaveDriver;
import com.selrovel.driver.app.services.SMSReceiver;
import com.selrovel.driver.app.utilities.CustomProgressDialog;

import io.swagger.client.ApiInvoker;
import io.swagger.client.JsonUtil;
import io.swagger.client.api.AccountApi;
import io.swagger.client.model.SuccessModel;
import io.swagger.client.model.User;
import io.swagger.client.model.VerificationCode;

public class VerificationActivity extends AppCompatActivity implements SMSReceiver.SMSReceivedListner {

    @BindView(R.id.et_passcode)
    EditText etPasscode;
    @BindView(R.id.tv_resend_code)
    TextView tvResendCode;
    @BindView(R.id.btn_back)
    Button btnBack;
    @BindView(R.id.btn_done)
    Button btnDone;
    /**
     * Comes from the "phone_number" extra; both resend and verification send it exactly as
     * received.
     */
    private String phone_number;
    private AccountApi api;
    private User authSuccess;
    private VerificationCode verificationCode;
    /**
     * getInt returns 0 when the extra is missing, and verify acts only on the value 1.
     */
    private int verification_type;
    /**
     * Registered in onResume and unregistered in onPause, so SMS reach this receiver only while
     * the screen is in the foreground.
     */
    private ReadSMS smsReceiver = new ReadSMS();
    private IntentFilter intentFilter = new IntentFilter(
            "android.provider.Telephony.SMS_RECEIVED");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        ButterKnife.bind(this);

        String response = getIntent().getExtras().getString("response", null);
        phone_number = getIntent().getExtras().getString("phone_number", null);
        if (response != null)
            authSuccess = JsonUtil.deserializeToObject(response, User.class);

        verification_type = getIntent().getExtras().getInt("verification_type");
    }

    @OnClick({R.id.btn_back, R.id.tv_resend_code, R.id.btn_done})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.tv_resend_code:
                resendCode();
                break;
            case R.id.btn_done:
                verify();
                break;
        }
    }

    private void resendCode() {
        if (api == null) {
            api = new AccountApi();
        }
        User contact = new User();
        contact.setPhone(phone_number);

        final CustomProgressDialog dialog = new CustomProgressDialog(this, "", R.style.MyTheme);
        dialog.show();

        api.sendUnauthenticatedResetCode(phone_number, new Response.Listener<SuccessModel>() {
            @Override
            public void onResponse(SuccessModel response) {
                // On success only the dialog is closed; no message confirms the resend.
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                Toast.makeText(VerificationActivity.this, "Resending the code failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void verify() {
        if (etPasscode.getText().toString().isEmpty()) {
            Toast.makeText(this, "Please enter verification code", Toast.LENGTH_SHORT).show();
        } else {
            // Only case 1 is handled, so for any other type the done button does nothing once a
            // code is entered.
            switch (verification_type) {
                case 1:
                    resetPasscodeVerify();
                    break;
            }
        }
    }

    class ReadSMS extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {
                // Without extras there are no PDUs to read, so the broadcast is ignored.
                boolean smsValid = extras != null;
                if (smsValid) {
                    //Retrieve the sms message chunks from extras bundle
                    Object[] sms_Chunks = (Object[]) extras.get("pdus");

                    //Convert the chunks into sms messages
                    final SmsMessage[] msgChunk = new SmsMessage[sms_Chunks.length];
                    for (int i = 0; i < sms_Chunks.length; i++) {
                        // Each "pdus" entry is a byte array that becomes its own SmsMessage, and
                        // each one is checked separately below.
                        msgChunk[i] = SmsMessage.createFromPdu((byte[]) sms_Chunks[i]);
                    }
                    for (SmsMessage smsMessage : msgChunk) {
                        String msgBody = smsMessage.getMessageBody();
                        if (msgBody.startsWith("Wave verification code :")) {
                            // The fixed prefix is 24 characters long, so substring(24, 28) keeps
                            // the four characters right after it. For example, the prefix followed
                            // by "1234 ok" yields "1234". A body shorter than 28 characters makes
                            // substring throw.
                            String code = msgBody.substring("Wave verification code :".length(), "Wave verification code :".length() + 4);
                            etPasscode.setText(code);
                            // verify runs right away, so a matching SMS submits the code without a
                            // tap.
                            verify();
                        }
                    }
                }
            }

        }
    }

    private void resetPasscodeVerify() {
        if (api == null) {
            api = new AccountApi();
        }
        final CustomProgressDialog dialog = new CustomProgressDialog(this, "", R.style.MyTheme);
        dialog.show();

        verificationCode = new VerificationCode();
        // The code is read from the field, so codes filled in from an SMS take the same path as
        // typed ones.
        verificationCode.setCode(etPasscode.getText().toString());
        verificationCode.setPhone(phone_number);
        api.verifyCode(verificationCode, new Response.Listener<User>() {
            @Override
            public void onResponse(User response) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                // The verified user's token becomes the bearer key on the shared ApiInvoker before
                // ChangePasscodeActivity sends its request.
                ApiInvoker.getInstance().setApiKeyPrefix("Bearer");
                ApiInvoker.getInstance().setApiKey(response.getToken());
                // Once "driver_model" is saved here, SigninActivity finds a stored session on its
                // next start, even before the passcode is changed.
                WaveDriver.getInstance().putPreference("driver_model", JsonUtil.serialize(response));

                Intent intent = new Intent(VerificationActivity.this, ChangePasscodeActivity.class);
                // The same serialized user is passed as "reset_token". finish() removes this
                // screen, so Back from ChangePasscodeActivity lands on the phone number screen.
                intent.putExtra("reset_token", JsonUtil.serialize(response));
                startActivity(intent);
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                Toast.makeText(VerificationActivity.this, "Verification failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.registerReceiver(smsReceiver, intentFilter);
        SMSReceiver.addSMSListner(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // This pairs with the registration in onResume. Unregistering a receiver that is not
        // registered throws, so the two calls must stay balanced.
        this.unregisterReceiver(smsReceiver);
        SMSReceiver.removeSMSListner(this);
    }

    @Override
    public void message(SmsMessage message) {
        // Unlike ReadSMS, this keeps everything after the first occurrence of the prefix, with no
        // length limit. So prefix plus "1234" gives "1234", while prefix plus " 1234" keeps the
        // leading space.
        String msg = message.getMessageBody();
        if (msg.startsWith("Wave verification code :")) {
            String code = msg.split("Wave verification code :")[1];
            etPasscode.setText(code);
            verify();
        }
    }
}
