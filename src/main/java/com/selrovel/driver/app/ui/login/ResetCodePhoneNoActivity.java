/*
 * Starts the reset-by-phone flow. On creation it trades the app key for a signup token, sets that
 * token as the bearer key on the shared ApiInvoker, and saves it under "signupKey". When the user
 * taps next with a valid mobile number, it asks the server to send a reset code. On success it
 * opens VerificationActivity with verification_type 1 and the number. Later requests made through
 * ApiInvoker carry this signup token until another screen replaces it.
 */
package com.selrovel.driver.app.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.selrovel.driver.app.R;
import com.selrovel.driver.app.WaveDriver;
import com.selrovel.driver.app.function.Validation;
import com.selrovel.driver.app.utilities.CustomProgressDialog;

import io.swagger.client.ApiInvoker;
import io.swagger.client.api.AccountApi;
import io.swagger.client.model.AppToken;
import io.swagger.client.model.InitialToken;
import io.swagger.client.model.SuccessModel;
import io.swagger.client.model.User;

public class ResetCodePhoneNoActivity extends AppCompatActivity {

    @BindView(R.id.et_mobile_no)
    EditText etMobileNo;
    @BindView(R.id.btn_back)
    Button btnBack;
    @BindView(R.id.btn_next)
    Button btnNext;
    private User contact;
    /**
     * Created on the first valid submit in sendPhoneNumber. initialize uses its own local
     * AccountApi instead, so this field stays null until then.
     */
    private AccountApi api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_code_phone_no);
        ButterKnife.bind(this);

        initialize();
    }

    private void initialize() {
        final CustomProgressDialog dialog = new CustomProgressDialog(this, "", R.style.MyTheme);
        dialog.show();

        AccountApi api = new AccountApi();
        AppToken token = new AppToken();
        // The key sent here is read from the string resource initialize_token_key.
        token.setKey(getString(R.string.initialize_token_key));
        api.initialize(token, new Response.Listener<InitialToken>() {
            @Override
            public void onResponse(InitialToken response) {
                // The prefix and key are set on the ApiInvoker singleton, so every later API
                // client sends this signup token until sign-in or verification replaces it.
                ApiInvoker.getInstance().setApiKeyPrefix("Bearer");
                ApiInvoker.getInstance().setApiKey(response.getSignupToken());
                WaveDriver.getInstance().putPreference("signupKey", response.getSignupToken());

                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure no token is set and no message is shown; only the dialog is closed.
                error.printStackTrace();
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }
        });
    }

    @OnClick({R.id.btn_back, R.id.btn_next})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_next:
                sendPhoneNumber();
                break;
        }
    }

    private void sendPhoneNumber() {
        // Validation.isValidMobile decides whether the format is valid. The number is then sent
        // exactly as typed, with no trimming.
        if (!Validation.isValidMobile(etMobileNo.getText().toString())) {
            Toast.makeText(this, "Please enter valid mobile no", Toast.LENGTH_SHORT).show();
        } else {
            if (api == null) {
                api = new AccountApi();
            }
            final CustomProgressDialog dialog = new CustomProgressDialog(this, "", R.style.MyTheme);
            dialog.show();

            api.sendUnauthenticatedResetCode(etMobileNo.getText().toString(), new Response.Listener<SuccessModel>() {
                @Override
                public void onResponse(SuccessModel response) {
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();

                    // verification_type 1 is the only value VerificationActivity.verify acts on,
                    // and it routes to resetPasscodeVerify.
                    Intent intent = new Intent(ResetCodePhoneNoActivity.this, VerificationActivity.class);
                    intent.putExtra("verification_type", 1);
                    // The number is passed on because the next screen uses it both to resend the
                    // code and in the verification request.
                    intent.putExtra("phone_number", etMobileNo.getText().toString());
                    startActivity(intent);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                    // Every error, including a network failure, shows this same no-account
                    // message.
                    Toast.makeText(ResetCodePhoneNoActivity.this, "No account associate with this mobile no", Toast.LENGTH_SHORT).show();
                }
            });

        }
    }
}
