/*
 * Binds a list of TripLot records into RecyclerView rows inflated from item_earning, each showing
 * the date, the start and end addresses and the amount. The adapter keeps the list it is given,
 * not a copy, so changes to that list appear once the caller notifies the adapter.
 */
package com.selrovel.driver.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrovel.driver.app.R;
import com.selrovel.driver.app.WaveDriver;

import io.swagger.client.model.TripLot;

import java.util.List;

/** One row per finished trip: date, from and to addresses, and the fare. */
public class EarningAdapter extends RecyclerView.Adapter<EarningAdapter.ViewHolder> {

    private final Context context;
    private final List<TripLot> trips;

    public EarningAdapter(Context context, List<TripLot> trips) {
        this.context = context;
        this.trips = trips;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so that the layout params apply.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_earning, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TripLot trip = trips.get(position);
        // A null date shows as empty text, through getFormattedDate.
        holder.tvDate.setText(WaveDriver.getInstance().getFormattedDate(trip.getDate(), "yyyy-MM-dd HH:mm"));
        holder.tvStartAddress.setText(trip.getStartAddress());
        holder.tvEndAddress.setText(trip.getEndAddress());
        // Formats two decimals in the default locale; for example, 1250.5 becomes "Rs. 1250.50".
        holder.tvAmount.setText(String.format("Rs. %.2f", trip.getAmount()));
    }

    @Override
    public int getItemCount() {
        return trips.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvDate, tvStartAddress, tvEndAddress, tvAmount;

        ViewHolder(View itemView) {
            super(itemView);
            // The views are looked up once per holder, so rebinding on scroll reuses them.
            tvDate = itemView.findViewById(R.id.tv_earning_date);
            tvStartAddress = itemView.findViewById(R.id.tv_earning_start);
            tvEndAddress = itemView.findViewById(R.id.tv_earning_end);
            tvAmount = itemView.findViewById(R.id.tv_earning_amount);
        }
    }
}
