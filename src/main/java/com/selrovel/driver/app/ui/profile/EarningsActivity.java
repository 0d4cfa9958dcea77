/*
 * Shows the driver's earnings. onCreate wires a RecyclerView to an EarningAdapter over the trips
 * list and then calls getEarnings, which fetches an EarningModel through DriverApi. On success the
 * trip count, the earning total and the trips list are refreshed. On failure a toast is shown and
 * the list keeps its previous contents.
 */
package com.selrovel.driver.app.ui.profile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.selrovel.driver.app.R;
import com.selrovel.driver.app.adapter.EarningAdapter;
import com.selrovel.driver.app.utilities.CustomProgressDialog;

import io.swagger.client.api.DriverApi;
import io.swagger.client.model.EarningModel;
import io.swagger.client.model.TripLot;

import java.util.ArrayList;
import java.util.List;

public class EarningsActivity extends AppCompatActivity {

    @BindView(R.id.tv_today_earning)
    TextView tvTodayEarning;
    @BindView(R.id.tv_hire_count)
    TextView tvHireCount;
    @BindView(R.id.list_earning)
    RecyclerView listEarning;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    private EarningAdapter adapter;
    /**
     * The same list object is handed to the adapter, so it must be changed in place, not
     * reassigned, for the adapter to see new trips.
     */
    private List<TripLot> trips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earnings);
        ButterKnife.bind(this);
        setTitle("");
        tvTitle.setText(R.string.title_earnigs);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.go_back);
        trips = new ArrayList<>();
        listEarning.setLayoutManager(new LinearLayoutManager(EarningsActivity.this));
        adapter = new EarningAdapter(EarningsActivity.this, trips);
        listEarning.setAdapter(adapter);
        // Called only after the adapter is attached, so the success callback always has an adapter
        // to notify.
        getEarnings();
    }

    private void getEarnings() {
        DriverApi api = new DriverApi();
        final CustomProgressDialog dialog = new CustomProgressDialog(EarningsActivity.this, "", R.style.MyTheme);
        dialog.show();
        api.earnings(new Response.Listener<EarningModel>() {
            @Override
            public void onResponse(EarningModel response) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Concatenating with "" makes a String; passing the int alone would pick
                // TextView.setText(int), which treats the number as a resource id.
                tvHireCount.setText("" + response.getTripsCount().intValue());
                // Rounds to two decimals, so an earning of 1234.5 shows as "Rs. 1234.50";
                // String.format uses the default locale, so the decimal separator follows it.
                tvTodayEarning.setText("Rs. " + String.format("%.2f", response.getEarning().doubleValue()));
                // Clearing first replaces the trips rather than appending to them, so a repeated
                // fetch does not duplicate rows.
                trips.clear();
                trips.addAll(response.getTrips());
                adapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                Toast.makeText(EarningsActivity.this, "Data fetching error", Toast.LENGTH_SHORT).show();
                error.printStackTrace();
            }
        });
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
