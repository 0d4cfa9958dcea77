/*
 * Offers two buttons: one opens ChangePasswordActivity and the other logs out. Logout overwrites
 * the driver_model, vehicle and vehicle-rate preferences with null, disconnects the socket held by
 * WaveDriver, then opens sign-in as a fresh task so that Back cannot reach the earlier screens.
 */
package com.selrovel.driver.app.ui.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.selrovel.driver.app.Constant;
import com.selrovel.driver.app.R;
import com.selrovel.driver.app.WaveDriver;
import com.selrovel.driver.app.ui.login.SigninActivity;

/** Settings: change password and logout. */
public class SettingActivity extends AppCompatActivity {

    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        ButterKnife.bind(this);
        setTitle("");
        tvTitle.setText(R.string.title_settings);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.go_back);
    }

    /**
     * ButterKnife routes both buttons here, and view.getId() picks the action.
     */
    @OnClick({R.id.btn_change_password, R.id.btn_logout})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_change_password:
                startActivity(new Intent(this, ChangePasswordActivity.class));
                break;
            case R.id.btn_logout:
                WaveDriver instance = WaveDriver.getInstance();
                // All three preferences are written before the socket is closed and sign-in opens,
                // so the sign-in screen starts with them already null.
                instance.putPreference("driver_model", null);
                instance.putPreference(Constant.PREF_VEHICLE, null);
                instance.putPreference(Constant.PREF_VEHICLE_RATES, null);
                instance.getSocket().disconnect();
                Intent intent = new Intent(this, SigninActivity.class);
                // CLEAR_TASK with NEW_TASK removes every activity in the task before sign-in
                // starts, so Back from sign-in leaves the app instead of returning here.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        // Consumes every menu item, and only home acts.
        return true;
    }
}
