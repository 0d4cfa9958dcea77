/*
 * Shows an offered hire's passenger, pick-up address and drop address, read from JSON in the
 * fragment arguments. Accept or Decline sends the trip to TripApi with the matching booking
 * status. Only after the server answers does it change DashboardActivity's static state and
 * screen: screen 3 with isAccepted set to 1, or screen 0 with the pending data cleared. While the
 * view exists, a passenger cancel on the shared socket also clears the data and returns to screen
 * 0.
 */
package com.selrovel.driver.app.ui.home;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.selrovel.driver.app.R;
import com.selrovel.driver.app.WaveDriver;
import com.selrovel.driver.app.utilities.CustomProgressDialog;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.swagger.client.JsonUtil;
import io.swagger.client.api.TripApi;
import io.swagger.client.model.Trip;
import io.swagger.client.model.User;

/** Screen 2: an offered hire, which the driver accepts (screen 3) or declines (screen 0). */
public class HireincomingFragment_Dashbord extends Fragment {
    @BindView(R.id.tv_passenger_name)
    TextView tvPassengerName;
    @BindView(R.id.tv_pickup_address)
    TextView tvPickupAddress;
    @BindView(R.id.tv_drop_address)
    TextView tvDropAddress;
    private FragmentActivity mActivity;
    private Trip trip;
    private User user;
    private Socket mSocket;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a FragmentActivity for this cast to succeed.
        mActivity = (FragmentActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_hire_incoming, container, false);
        ButterKnife.bind(this, rootView);
        // The stored driver's token authorises the trip update.
        user = WaveDriver.getInstance().getDriver();
        if (getArguments() != null) {
            // "trip" and "from" hold JSON strings placed in the arguments by whoever opened this
            // screen.
            trip = JsonUtil.deserializeToObject(getArguments().getString("trip"), Trip.class);
            User from = JsonUtil.deserializeToObject(getArguments().getString("from"), User.class);
            tvPassengerName.setText(from.getFirstName());
            tvPickupAddress.setText(trip.getStartAddress());
            tvDropAddress.setText(trip.getEndAddress());
        }
        mSocket = WaveDriver.getInstance().getSocket();
        // Registered with the same field object that onDestroyView passes to off.
        mSocket.on("PASSENGER_CANCEL_RIDE_REQUEST", onPassengerCancel);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        mSocket.off("PASSENGER_CANCEL_RIDE_REQUEST", onPassengerCancel);
        super.onDestroyView();
    }

    @OnClick({R.id.btn_accept, R.id.btn_decline})
    public void onViewClicked(View view) {
        // Only two buttons are bound, so any click that is not Accept counts as Decline.
        final boolean accept = view.getId() == R.id.btn_accept;
        // With no trip, both buttons return to idle without a server call.
        if (trip == null) {
            DashboardActivity.listener.setScreen(0);
            return;
        }
        final CustomProgressDialog dialog = new CustomProgressDialog(mActivity, "", R.style.MyTheme);
        dialog.show();
        TripApi api = new TripApi();
        api.addHeader("Authorization", "Bearer " + user.getToken());
        // Only the booking status changes here; the status is left as received.
        trip.setBookingStatus(accept ? Trip.BookingStatusEnum.accepted : Trip.BookingStatusEnum.rejected);
        api.updateTrip(trip, new Response.Listener<Trip>() {
            @Override
            public void onResponse(Trip response) {
                if (dialog.isShowing())
                    dialog.dismiss();
                if (accept) {
                    // isAccepted is set before setScreen, which calls its listener at once.
                    DashboardActivity.isAccepted = 1;
                    DashboardActivity.listener.setScreen(3);
                } else {
                    // Declining clears the pending hire data before returning to screen 0.
                    DashboardActivity.data = null;
                    DashboardActivity.listener.setScreen(0);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog.isShowing())
                    dialog.dismiss();
                // On failure the screen does not change; only a toast shows the error text.
                Toast.makeText(mActivity, "Booking Status Send Not Complete By API" + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private Emitter.Listener onPassengerCancel = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Socket callbacks run off the main thread; isAdded drops the update if the fragment
            // has left its activity.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        Toast.makeText(mActivity, "Passenger cancelled the ride", Toast.LENGTH_SHORT).show();
                        DashboardActivity.data = null;
                        DashboardActivity.listener.setScreen(0);
                    }
                }
            });
        }
    };
}
