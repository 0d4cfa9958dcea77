/*
 * Fills the idle dashboard from the stored driver, the preferences and the arguments, then loads
 * today's earnings and trip count from DriverApi. Its toggles write straight into
 * DashboardActivity statics, and the online toggle also reports the new state through sendOnline.
 * The road pickup and map buttons move the shared screen listener to screens 5 and 1. The fragment
 * must be created with arguments holding "isOnline", and a driver must be stored, because both are
 * read without null checks.
 */
package com.selrovel.driver.app.ui.home;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.selrovel.driver.app.Constant;
import com.selrovel.driver.app.R;
import com.selrovel.driver.app.WaveDriver;
import com.selrovel.driver.app.utilities.CustomProgressDialog;

import io.swagger.client.api.DriverApi;
import io.swagger.client.model.EarningModel;
import io.swagger.client.model.User;
import io.swagger.client.model.Vehicle;

import java.util.Date;

/** Screen 0, the idle dashboard; the checked-in WellComeFragment_Dashbord_ViewBinding binds its views. */
public class WellComeFragment_Dashbord extends Fragment {
    /**
     * Package-private so that the ViewBinding class in this package can assign the fields before
     * onCreateView uses them.
     */
    TextView imageViewDriverName;
    TextView testView_TodaysErning;
    TextView testView_TripCount;
    TextView testView_HoursActive;
    TextView imageViewDayFrame;
    TextView imageView_versionName;
    Button textviewMap;
    ToggleButton toggleButton_lastride;
    ToggleButton imageViewGoonline;
    ToggleButton imageViewRoadpickup;
    private FragmentActivity mActivity;
    private User user;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (FragmentActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_welcome, container, false);
        ButterKnife.bind(this, rootView);
        WaveDriver instance = WaveDriver.getInstance();
        user = instance.getDriver();

        // getDriver must return a user here; the name, and the token for both API calls, come from
        // it.
        imageViewDriverName.setText(user.getFirstName());
        String onlineTime = instance.getPreferenceString(Constant.PREF_DRIVER_ONLINE_TIME);
        // Online time is stored as whole seconds and shown as hours to one decimal; for example,
        // "5400" gives 1.5, and a missing value gives 0.0.
        testView_HoursActive.setText(String.format("%.1f", (onlineTime.isEmpty() ? 0 : Integer.parseInt(onlineTime)) / 3600.0));
        imageViewDayFrame.setText(instance.getFormattedDate(new Date(), "yyyy-MM-dd"));
        try {
            // If the package lookup fails, the stack trace is printed and the version text keeps
            // whatever the layout set.
            imageView_versionName.setText(mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The checked states are set before the listeners are attached, so restoring them sends
        // nothing to the server.
        imageViewGoonline.setChecked(getArguments().getBoolean("isOnline"));
        // lastRide_satatus uses 1 for on and 0 for off.
        toggleButton_lastride.setChecked(DashboardActivity.lastRide_satatus == 1);
        imageViewGoonline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The static flag changes at once, whatever the server later replies.
                DashboardActivity.isOnline = isChecked;
                sendOnline(isChecked ? 1 : 0);
            }
        });
        toggleButton_lastride.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This setting stays local; nothing is sent to the server.
                DashboardActivity.lastRide_satatus = isChecked ? 1 : 0;
            }
        });
        imageViewRoadpickup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DashboardActivity.listener.setScreen(5);
            }
        });
        textviewMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DashboardActivity.listener.setScreen(1);
            }
        });

        // Runs each time the view is created, so every return to screen 0 fetches the figures
        // again.
        getEarnings();
        return rootView;
    }

    private void getEarnings() {
        final CustomProgressDialog dialog = new CustomProgressDialog(mActivity, "", R.style.MyTheme);
        dialog.show();
        DriverApi api = new DriverApi();
        api.addHeader("Authorization", "Bearer " + user.getToken());
        api.earnings(new Response.Listener<EarningModel>() {
            @Override
            public void onResponse(EarningModel response) {
                if (dialog.isShowing())
                    dialog.dismiss();
                // For example, an earning of 1250.5 shows as "Rs. 1250.50".
                testView_TodaysErning.setText("Rs. " + String.format("%.2f", response.getEarning()));
                testView_TripCount.setText("" + response.getTripsCount());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog.isShowing())
                    dialog.dismiss();
                Toast.makeText(mActivity, "Data fetching error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * online is 1 or 0 from the toggle; the returned Vehicle is used only as the signal to close
     * the dialog.
     */
    private void sendOnline(int online) {
        final CustomProgressDialog dialog = new CustomProgressDialog(mActivity, "", R.style.MyTheme);
        dialog.show();
        DriverApi api = new DriverApi();
        api.addHeader("Authorization", "Bearer " + user.getToken());
        api.setOnline(online, new Response.Listener<Vehicle>() {
            @Override
            public void onResponse(Vehicle response) {
                if (dialog.isShowing())
                    dialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog.isShowing())
                    dialog.dismiss();
                Toast.makeText(mActivity, "Driver Status Send Not Complete By API" + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
