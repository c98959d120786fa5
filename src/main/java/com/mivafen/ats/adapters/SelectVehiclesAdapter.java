/*
 * Lists vehicles as item_select_vehicle rows showing name and group. A tap on a row passes its
 * Vehicle to OnClickListener.onClick. The list is read by reference on every bind and size query.
 */
package com.mivafen.ats.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mivafen.ats.R;
import com.mivafen.ats.models.Vehicle;
import com.mivafen.ats.widgets.MyTextView;

import java.util.ArrayList;

/**
 * Rows of the report's vehicle chooser; a tap hands the vehicle to the listener.
 */
public class SelectVehiclesAdapter extends RecyclerView.Adapter<SelectVehiclesAdapter.ViewHolder> {
    private ArrayList<Vehicle> vehicles;
    private OnClickListener listener;
    private Activity activity;

    /**
     * The activity comes last here, unlike the other adapters, and is used only to inflate rows.
     */
    public SelectVehiclesAdapter(ArrayList<Vehicle> vehicles, OnClickListener listener, Activity activity) {
        this.vehicles = vehicles;
        this.listener = listener;
        this.activity = activity;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_select_vehicle, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Captured as final for the click listener; rebinding a recycled holder replaces the
        // listener along with the vehicle.
        final Vehicle vehicle = vehicles.get(position);
        holder.name.setText(vehicle.getVehicleName());
        holder.group.setText(vehicle.getGroupName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No null check, so a listener must be supplied.
                listener.onClick(vehicle);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The size of the shared list, so in-place changes by its owner need a notify call to
        // show.
        return vehicles.size();
    }

    public interface OnClickListener {
        void onClick(Vehicle vehicle);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        MyTextView name, group;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.itemSelectVehicleName);
            group = itemView.findViewById(R.id.itemSelectVehicleGroup);
        }
    }
}
