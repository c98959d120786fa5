package com.mivafen.ats.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.mivafen.ats.R;
import com.mivafen.ats.models.Vehicle;
import com.mivafen.ats.widgets.MyTextView;

import java.util.ArrayList;

/**
 * Rows of the vehicles list. The list object belongs to the fragment, which refills it in place.
 * The mini map sits in the container R.id.fragmentVehiclesMapContainer of the given fragment manager.
 */
public class VehiclesAdapter extends RecyclerView.Adapter<VehiclesAdapter.ViewHolder> {
    private Activity activity;
    private ArrayList<Vehicle> vehicles;
    private OnClickListener listener;
    private FragmentManager fragmentManager;
    /**
     * Id of the vehicle whose map is open, or null when no map is open.
     */
    private String openVehicleId;

    public VehiclesAdapter(Activity activity, ArrayList<Vehicle> vehicles, OnClickListener listener, FragmentManager fragmentManager) {
        this.activity = activity;
        this.vehicles = vehicles;
        this.listener = listener;
        this.fragmentManager = fragmentManager;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_vehicle, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final Vehicle vehicle = vehicles.get(position);
        holder.name.setText(vehicle.getVehicleName());
        holder.group.setText(vehicle.getGroupName());
        // Connection "0" is offline; engine "1" is running, as on the map markers.
        boolean online = !"0".equals(vehicle.getConnection());
        boolean engineOn = "1".equals(vehicle.getEngine());
        holder.connection.setText(online ? R.string.itemVehicleOnline : R.string.itemVehicleOffline);
        holder.engine.setText(engineOn ? R.string.itemVehicleEngineOn : R.string.itemVehicleEngineOff);
        // Same colours as the markers: blue offline, green running, red stopped
        holder.engine.setTextColor(!online ? Color.rgb(0, 90, 200) : engineOn ? Color.rgb(0, 130, 0) : Color.rgb(200, 0, 0));
        // OUT0 "1" means the engine is locked
        holder.lock.setText("1".equals(vehicle.getLockedStatus()) ? R.string.itemVehicleLocked : R.string.itemVehicleUnlocked);
        holder.speed.setText(activity.getString(R.string.itemVehicleSpeed, vehicle.getSpeed()));
        holder.km.setText(activity.getString(R.string.itemVehicleKm, vehicle.getKm()));
        holder.address.setText(vehicle.getAddress());
        holder.lastData.setText(vehicle.getLastData());
        holder.pinned.setVisibility(vehicle.getPinned() ? View.VISIBLE : View.GONE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map counts as open only while its fragment is still in the container; the
                // fragment removes it on its own when searching.
                boolean showMap = !(vehicle.getVehicleId().equals(openVehicleId)
                        && fragmentManager.findFragmentById(R.id.fragmentVehiclesMapContainer) != null);
                openVehicleId = showMap ? vehicle.getVehicleId() : null;
                listener.onVehicleClick(vehicle, holder.getBindingAdapterPosition(), showMap, holder);
                if (showMap) listenToMapClicks();
            }
        });
        holder.commands.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCommandClick(vehicle);
            }
        });
    }

    /**
     * Sends taps on the map the fragment has just put in the container to onDoubleMapClick.
     */
    private void listenToMapClicks() {
        fragmentManager.executePendingTransactions();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentVehiclesMapContainer);
        if (!(fragment instanceof SupportMapFragment)) return;
        ((SupportMapFragment) fragment).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        Vehicle vehicle = getOpenVehicle();
                        if (vehicle != null)
                            listener.onDoubleMapClick(vehicle, googleMap.getCameraPosition().zoom);
                    }
                });
            }
        });
    }

    // The freshest object for the open vehicle, since refreshes replace the list's objects
    private Vehicle getOpenVehicle() {
        for (Vehicle vehicle : vehicles) {
            if (vehicle.getVehicleId().equals(openVehicleId)) return vehicle;
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return vehicles.size();
    }

    public interface OnClickListener {
        void onVehicleClick(Vehicle vehicle, int position, boolean showMap, ViewHolder holder);

        void onCommandClick(Vehicle vehicle);

        void onDoubleMapClick(Vehicle vehicle, float zoom);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        MyTextView name, group, engine, connection, lock, speed, km, address, lastData, pinned;
        View commands;

        public ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.itemVehicleName);
            group = itemView.findViewById(R.id.itemVehicleGroup);
            engine = itemView.findViewById(R.id.itemVehicleEngine);
            connection = itemView.findViewById(R.id.itemVehicleConnection);
            lock = itemView.findViewById(R.id.itemVehicleLock);
            speed = itemView.findViewById(R.id.itemVehicleSpeed);
            km = itemView.findViewById(R.id.itemVehicleKm);
            address = itemView.findViewById(R.id.itemVehicleAddress);
            lastData = itemView.findViewById(R.id.itemVehicleLastData);
            pinned = itemView.findViewById(R.id.itemVehiclePinned);
            commands = itemView.findViewById(R.id.itemVehicleCommands);
        }
    }
}
