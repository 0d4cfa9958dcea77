/*
 * Shows the driver's vehicle details. When the WaveDriver singleton already holds a Vehicle, that
 * one is used; otherwise it is fetched through DriverApi. The fetch path saves the response as
 * JSON in the PREF_VEHICLE preference and then fills the views through setDetails, the same method
 * the cached path calls directly. A failed fetch only dismisses the progress dialog and shows a
 * toast, leaving the views as the layout defines them.
 */
package com.selrovel.driver.app.ui.profile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.selrovel.driver.app.Constant;
import com.selrovel.driver.app.R;
import com.selrovel.driver.app.WaveDriver;
import com.selrovel.driver.app.utilities.CustomProgressDialog;

import io.swagger.client.JsonUtil;
import io.swagger.client.api.DriverApi;
import io.swagger.client.model.Vehicle;

import java.text.SimpleDateFormat;

public class VehicleDetailActivity extends AppCompatActivity {

    private WaveDriver instance;

    @BindView(R.id.tv_vehicle_type)
    TextView tvVehicleType;
    @BindView(R.id.tv_vehicle_model)
    TextView tvVehicleModel;
    @BindView(R.id.tv_vehicle_reg_no)
    TextView tvVehicleRegNo;
    @BindView(R.id.tv_registration_exp)
    TextView tvRegistrationExp;
    @BindView(R.id.layout_mobile)
    LinearLayout layoutMobile;
    @BindView(R.id.tv_insurance_company)
    TextView tvInsuranceCompany;
    @BindView(R.id.tv_insurance_valid_upto)
    TextView tvInsuranceValidUpto;
    @BindView(R.id.tv_revenue_license_no)
    TextView tvRevenueLicenseNo;
    @BindView(R.id.tv_revenue_license_date)
    TextView tvRevenueLicenseDate;
    @BindView(R.id.tv_title)
    TextView tvTitle;

    private SimpleDateFormat dateFormat;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_detail);
        ButterKnife.bind(this);
        setTitle("");
        tvTitle.setText(R.string.vehicle_info);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.go_back);
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        instance = WaveDriver.getInstance();
        // A vehicle already held is shown at once, with no request and no progress dialog.
        if (instance.getUserVehicle() == null)
            getVehicleDetails();
        else
            setDetails(instance.getUserVehicle());
    }

    private void getVehicleDetails() {
        // Repeats the null check so the request is skipped whenever a vehicle is already held,
        // whichever caller reaches this method.
        if (instance.getUserVehicle() == null) {
            final CustomProgressDialog dialog = new CustomProgressDialog(VehicleDetailActivity.this, "", R.style.MyTheme);
            dialog.show();
            DriverApi api = new DriverApi();
            api.getVehicle(new Response.Listener<Vehicle>() {
                @Override
                public void onResponse(Vehicle response) {
                    if (dialog.isShowing())
                        dialog.dismiss();
                    // The JSON is stored before setDetails runs, so the preference is written even
                    // if filling the views fails.
                    instance.putPreference(Constant.PREF_VEHICLE, JsonUtil.serialize(response));
                    setDetails(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (dialog.isShowing())
                        dialog.dismiss();
                    Toast.makeText(VehicleDetailActivity.this, "Error loading data", Toast.LENGTH_SHORT).show();
                    error.printStackTrace();
                }
            });
        }

    }

    /**
     * Copies each Vehicle field into its view; response.getType() must not be null, because a
     * switch on a null String throws NullPointerException.
     */
    private void setDetails(Vehicle response) {
        // Vehicle type codes from the server mapped to display names
        String type = null;
        // Only the codes "1" to "4" have names; any other code, such as "5", leaves type null, and
        // that null is what setText receives.
        switch (response.getType()) {
            case "1":
                type = "Tuk Tuk";
                break;
            case "2":
                type = "Nano";
                break;
            case "3":
                type = "Mini Car";
                break;
            case "4":
                type = "Car";
                break;
        }

        tvVehicleType.setText(type);
        tvVehicleModel.setText(response.getModel());
        tvVehicleRegNo.setText(response.getRegno());
        // Each date is formatted only when present; a null date leaves that view with whatever
        // text the layout gives it.
        if (response.getExpiryDate() != null)
            tvRegistrationExp.setText(WaveDriver.getInstance().getFormattedDate(response.getExpiryDate(), "yyyy-MM-dd"));
        tvInsuranceCompany.setText(response.getCompany());
        if (response.getInsuranceDate() != null)
            tvInsuranceValidUpto.setText(WaveDriver.getInstance().getFormattedDate(response.getInsuranceDate(), "yyyy-MM-dd"));
        tvRevenueLicenseNo.setText(response.getRevenueLicenseno());
        if (response.getRevenueLicenseDate() != null)
            tvRevenueLicenseDate.setText(WaveDriver.getInstance().getFormattedDate(response.getRevenueLicenseDate(), "yyyy-MM-dd"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }
}
