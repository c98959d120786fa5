/*
 * Shows one row per LocationPoint, inflated from item_location_point, with its date, speed, total
 * km and description. A tap on a row passes that row's point to OnPointClickListener. The list is
 * kept by reference, and getItemCount reads its current size. The activity inflates the rows and
 * formats the speed and km strings.
 */
package com.mivafen.ats.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mivafen.ats.R;
import com.mivafen.ats.models.LocationPoint;
import com.mivafen.ats.widgets.MyTextView;

import java.util.ArrayList;

/**
 * Rows of the report's points; a tap hands the point to the listener.
 */
public class LocationPointsAdapter extends RecyclerView.Adapter<LocationPointsAdapter.ViewHolder> {
    private Activity activity;
    private ArrayList<LocationPoint> points;
    private OnPointClickListener listener;

    public LocationPointsAdapter(Activity activity, ArrayList<LocationPoint> points, OnPointClickListener listener) {
        this.activity = activity;
        // Kept as given, so in-place changes by the caller appear once the adapter is notified.
        this.points = points;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false applies the layout's params and lets
        // RecyclerView add the row itself.
        View view = LayoutInflater.from(activity).inflate(R.layout.item_location_point, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Each bind sets a new click listener, so a recycled holder reports the point now shown,
        // not an earlier one.
        final LocationPoint point = points.get(position);
        holder.date.setText(point.getDate());
        // Speed and km are formatted through string resources that each take one argument.
        holder.speed.setText(activity.getString(R.string.itemVehicleSpeed, point.getSpeed()));
        holder.km.setText(activity.getString(R.string.itemVehicleKm, point.getTotalKm()));
        holder.description.setText(point.getDataDescription());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called without a null check, so the constructor must receive a
                // non-null one.
                listener.onPointClick(point);
            }
        });
    }

    @Override
    public int getItemCount() {
        return points.size();
    }

    public interface OnPointClickListener {
        void onPointClick(LocationPoint locationPoint);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The views are looked up once per holder, and binding then reuses them.
         */
        MyTextView date, speed, km, description;

        ViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.itemLocationPointDate);
            speed = itemView.findViewById(R.id.itemLocationPointSpeed);
            km = itemView.findViewById(R.id.itemLocationPointKm);
            description = itemView.findViewById(R.id.itemLocationPointDescription);
        }
    }
}
