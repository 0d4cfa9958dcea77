/*
 * Lets the driver replace their passcode. A tap on the done button runs local checks in a fixed
 * order and shows a toast for the first one that fails. Only when every check passes is the new
 * passcode sent to the server through ProfileApi. The WaveDriver singleton, fetched in onCreate,
 * supplies the stored passcode for the current-passcode check and receives the new stored value
 * once the server confirms. A progress dialog covers the request, and whichever callback runs
 * dismisses it.
 */
package com.selrovel.driver.app.ui.profile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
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
import com.selrovel.driver.app.utilities.CustomProgressDialog;

import io.swagger.client.api.ProfileApi;
import io.swagger.client.model.ChangePassword;
import io.swagger.client.model.SuccessModel;

public class ChangePasswordActivity extends AppCompatActivity {

    @BindView(R.id.et_current_passcode)
    EditText etCurrentPasscode;
    @BindView(R.id.et_new_passcode)
    EditText etNewPasscode;
    @BindView(R.id.et_reenter_passcode)
    EditText etReenterPasscode;
    @BindView(R.id.btn_done)
    Button btnDone;

    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    /**
     * Shared app singleton that holds preferences; both the current-passcode check and the success
     * callback go through it.
     */
    private WaveDriver instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        // Binding must come before any use of tvTitle or toolbar below, because those fields stay
        // null until ButterKnife fills them.
        ButterKnife.bind(this);
        setTitle("");
        tvTitle.setText("Change Password");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ico_back);
        instance = WaveDriver.getInstance();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Returns true for every item, so no menu item is passed on to the superclass handler.
        return true;
    }

    @OnClick(R.id.btn_done)
    public void onViewClicked() {
        // The checks run in this order and stop at the first failure, so an empty new passcode
        // together with a wrong current one reports only the wrong current passcode.
        if (etCurrentPasscode.getText().toString().isEmpty()) {
            Toast.makeText(ChangePasswordActivity.this, "please enter current passcode", Toast.LENGTH_SHORT).show();
        } else if (!Validation.isPasscode(etCurrentPasscode.getText().toString(), instance.getPreferenceString(Constant.PREF_USER_PASSWORD))) {
            Toast.makeText(ChangePasswordActivity.this, "Current passcode is incorrect", Toast.LENGTH_SHORT).show();
        } else if (etNewPasscode.getText().toString().isEmpty()) {
            Toast.makeText(ChangePasswordActivity.this, "please enter new passcode", Toast.LENGTH_SHORT).show();
        } else if (etReenterPasscode.getText().toString().isEmpty()) {
            Toast.makeText(ChangePasswordActivity.this, "please re-enter new passcode", Toast.LENGTH_SHORT).show();
        } else if (!etNewPasscode.getText().toString().equals(etReenterPasscode.getText().toString())) {
            Toast.makeText(ChangePasswordActivity.this, "New passcode and re-enter passcode mismatch", Toast.LENGTH_SHORT).show();
        } else {
            ProfileApi api = new ProfileApi();
            final CustomProgressDialog dialog = new CustomProgressDialog(ChangePasswordActivity.this, "", R.style.MyTheme);
            dialog.show();
            ChangePassword password=new ChangePassword();
            // The re-entered text is sent; after the equality check above it matches the new
            // passcode field.
            password.setPassword(etReenterPasscode.getText().toString());
            api.updatePassword(password, new Response.Listener<SuccessModel>() {
                @Override
                public void onResponse(SuccessModel response) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Toast.makeText(ChangePasswordActivity.this, "Successfully changed your passcode", Toast.LENGTH_SHORT).show();
                    // The stored value becomes Validation.hashPasscode of the new passcode, so
                    // later runs of the current-passcode check compare against it; the field's
                    // text is read again when the response arrives, not when the request was sent.
                    instance.putPreference(Constant.PREF_USER_PASSWORD, Validation.hashPasscode(etReenterPasscode.getText().toString()));
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Toast.makeText(ChangePasswordActivity.this, "Passcode update failed", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
