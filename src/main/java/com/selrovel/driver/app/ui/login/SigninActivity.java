/*
 * Signs a driver in with a mobile number and passcode, or skips the form when a previous session
 * is stored. If a saved "driver_model" JSON exists, its token is set again on the shared
 * ApiInvoker and the user goes straight to DashboardActivity. Otherwise login validates the fields
 * and calls AccountApi.authenticate, accepting only responses whose role is "3". For those it sets
 * the returned token, stores the user JSON and passcode hash in WaveDriver preferences, and opens
 * the dashboard in a fresh task. The reset link leads to ResetCodePhoneNoActivity, whose flow
 * writes the same "driver_model" preference.
 */
package com.selrovel.driver.app.ui.login;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.selrovel.driver.app.Constant;
import com.selrovel.driver.app.R;
import com.selrovel.driver.app.WaveDriver;
import com.selrovel.driver.app.function.NetworkStateReceiver;
import com.selrovel.driver.app.function.Validation;
import com.selrovel.driver.app.ui.home.DashboardActivity;
import com.selrovel.driver.app.utilities.CustomProgressDialog;

import io.swagger.client.ApiInvoker;
import io.swagger.client.JsonUtil;
import io.swagger.client.api.AccountApi;
import io.swagger.client.model.User;

public class SigninActivity extends AppCompatActivity {

    @BindView(R.id.et_user_name)
    EditText etUserName;
    @BindView(R.id.et_passcode)
    EditText etPasscode;
    @BindView(R.id.btn_login)
    Button btnLogin;
    @BindView(R.id.tv_reset_code)
    TextView tvResetCode;
    ImageButton ibGPlus;

    private User driver;
    private AccountApi accountApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);
        ButterKnife.bind(this);

        // isEmpty is called directly on the result, so getPreferenceString must return a non-null
        // string when nothing is saved. An empty string means there is no stored session.
        String user_string = WaveDriver.getInstance().getPreferenceString("driver_model");
        if (!user_string.isEmpty()) {
            User user = JsonUtil.deserializeToObject(user_string, User.class);

            // The saved user's token is put back on the ApiInvoker singleton so requests made
            // after this point carry it again.
            ApiInvoker.getInstance().setApiKeyPrefix("Bearer");
            ApiInvoker.getInstance().setApiKey(user.getToken());

            Intent intent = new Intent(SigninActivity.this, DashboardActivity.class);
            intent.putExtra("driver_model", user_string);
            startActivity(intent);
            // finish() does not return from onCreate, so the connectivity check below still runs
            // before the activity closes.
            finish();
        }

        // Records connectivity once at start-up in the static NetworkStateReceiver.isOnline flag.
        if (isOnline(getApplicationContext())) {
            NetworkStateReceiver.isOnline = true;
        } else {
            NetworkStateReceiver.isOnline = false;
        }
    }

    @OnClick({R.id.btn_login, R.id.tv_reset_code})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_login:
                login();
                break;
            case R.id.tv_reset_code:
                startActivity(new Intent(SigninActivity.this, ResetCodePhoneNoActivity.class));
                break;
        }
    }

    private void login() {
        // The number is validated first. The passcode is only checked for being empty, not for
        // length or format.
        if (!Validation.isValidMobile(etUserName.getText().toString())) {
            Toast.makeText(this, "Please enter valid mobile no", Toast.LENGTH_SHORT).show();
        } else if (etPasscode.getText().toString().isEmpty()) {
            Toast.makeText(this, "Please enter passcode", Toast.LENGTH_SHORT).show();
        } else {
            if (accountApi == null) {
                accountApi = new AccountApi();
            }
            driver = new User();
            driver.setUsername(etUserName.getText().toString());
            driver.setPassword(etPasscode.getText().toString());
            // GrantTypeEnum.custom is sent to authenticate along with the username and password.
            driver.setGrantType(User.GrantTypeEnum.custom);

            final CustomProgressDialog dialog = new CustomProgressDialog(this, "", R.style.MyTheme);
            dialog.show();
            accountApi.authenticate(driver, new Response.Listener<User>() {
                @Override
                public void onResponse(User response) {
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();

                    // Any role other than "3" (compared ignoring case) is refused with this toast,
                    // and nothing is stored, so the user stays on this screen. getRole() must not
                    // be null here.
                    if (!response.getRole().equalsIgnoreCase("3")) {
                        Toast.makeText(SigninActivity.this, "This account is already assigned as passenger", Toast.LENGTH_SHORT).show();
                    } else {
                        ApiInvoker.getInstance().setApiKeyPrefix("Bearer");
                        ApiInvoker.getInstance().setApiKey(response.getToken());
                        Crashlytics.setUserIdentifier(String.valueOf(response.getId()));
                        Crashlytics.setUserEmail(response.getFirstName() + " " + response.getLastName());

                        Intent intent = new Intent(SigninActivity.this, DashboardActivity.class);
                        // The same JSON goes into the intent as "response" and into the
                        // "driver_model" preference that onCreate checks on the next launch.
                        intent.putExtra("response", JsonUtil.serialize(response));
                        WaveDriver.getInstance().putPreference("driver_model", JsonUtil.serialize(response));
                        // Only the hash of the typed passcode is stored, taken from the field when
                        // the response arrives.
                        WaveDriver.getInstance().putPreference(Constant.PREF_USER_PASSWORD, Validation.hashPasscode(etPasscode.getText().toString()));
                        // CLEAR_TASK with NEW_TASK removes this screen along with the rest of the
                        // task, which is why no finish() call follows.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();

                    Toast.makeText(SigninActivity.this, "Login failed. Please try again", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Returns true only when there is an active network and it reports being connected.
     */
    public boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        //should check null because with no active network it will be null
        return (netInfo != null && netInfo.isConnected());
    }
}
