/*
 * Collects a new passcode twice, checks the two entries, and sends the passcode to the server
 * through ProfileApi.updatePassword. On success it stores a hash of the passcode under
 * Constant.PREF_USER_PASSWORD and opens DashboardActivity in a cleared task; on failure it only
 * shows a toast. VerificationActivity opens this screen after a reset code is verified, and by
 * then it has already set the bearer token on the shared ApiInvoker.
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
import com.selrovel.driver.app.Constant;
import com.selrovel.driver.app.R;
import com.selrovel.driver.app.WaveDriver;
import com.selrovel.driver.app.function.Validation;
import com.selrovel.driver.app.ui.home.DashboardActivity;
import com.selrovel.driver.app.utilities.CustomProgressDialog;

import io.swagger.client.api.ProfileApi;
import io.swagger.client.model.ChangePassword;
import io.swagger.client.model.SuccessModel;

public class ChangePasscodeActivity extends AppCompatActivity {

    @BindView(R.id.et_passcode)
    EditText etPasscode;
    @BindView(R.id.et_re_passcode)
    EditText etRePasscode;
    @BindView(R.id.btn_back)
    Button btnBack;
    @BindView(R.id.btn_next)
    Button btnNext;
    private String reset_token;
    private ProfileApi api;
    private ChangePassword changePassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_passcode);
        ButterKnife.bind(this);

        // getExtras() is used without a null check, so the activity must be started with extras.
        // VerificationActivity passes the serialized verified User under this key.
        reset_token = getIntent().getExtras().getString("reset_token", null);
    }

    @OnClick({R.id.btn_back, R.id.btn_next})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_next:
                changePasscode();
                break;
        }
    }

    private void changePasscode() {
        // The checks run in order and stop at the first failure: an empty first entry, then an
        // empty second entry, then an exact string match. So "1234" and "1234 " count as a
        // mismatch.
        if (etPasscode.getText().toString().isEmpty()) {
            Toast.makeText(this, "Please enter new passcode", Toast.LENGTH_SHORT).show();
        } else if (etRePasscode.getText().toString().isEmpty()) {
            Toast.makeText(this, "Please reenter passcode", Toast.LENGTH_SHORT).show();
        } else if (!etPasscode.getText().toString().equals(etRePasscode.getText().toString())) {
            Toast.makeText(this, "Passcode mismatch.Please enter same pass code", Toast.LENGTH_SHORT).show();
        } else {
            // The ProfileApi is created on the first valid submit and reused for later taps.
            if (api == null) {
                api = new ProfileApi();
            }

            changePassword = new ChangePassword();
            changePassword.setPassword(etPasscode.getText().toString());

            // The dialog is final so both callbacks can close it, and each callback checks
            // isShowing before dismissing.
            final CustomProgressDialog dialog = new CustomProgressDialog(this, "", R.style.MyTheme);
            dialog.show();
            api.updatePassword(changePassword, new Response.Listener<SuccessModel>() {
                @Override
                public void onResponse(SuccessModel response) {
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();

                    Toast.makeText(ChangePasscodeActivity.this, "Successfully change your passcode", Toast.LENGTH_SHORT).show();

                    Intent i = new Intent(ChangePasscodeActivity.this, DashboardActivity.class);
                    // Only the hash from Validation.hashPasscode is stored, and it is computed
                    // from the field's text when the response arrives.
                    WaveDriver.getInstance().putPreference(Constant.PREF_USER_PASSWORD, Validation.hashPasscode(etPasscode.getText().toString()));
                    // NEW_TASK together with CLEAR_TASK drops the whole login back stack, so Back
                    // from the dashboard cannot return to the reset screens.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    finish();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();

                    Toast.makeText(ChangePasscodeActivity.this, "Passcode change failed", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
