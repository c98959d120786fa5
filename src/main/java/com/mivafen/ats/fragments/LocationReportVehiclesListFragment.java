/*
 * Loads the vehicles list through RequestEngine and shows it, handing the tapped vehicle's id and
 * name to the ChooseVehicleInterface set by the owner. attachFragmentsViews creates the list,
 * layout manager and adapter; initFragmentsViews then shows the progress bar, registers for the
 * result, starts the request and wires the recycler view. updateListVehicle fills the list in
 * place and hides the progress bar.
 */
package com.mivafen.ats.fragments;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivafen.ats.R;
import com.mivafen.ats.adapters.SelectVehiclesAdapter;
import com.mivafen.ats.engines.RequestEngine;
import com.mivafen.ats.models.Vehicle;

import java.util.ArrayList;

/**
 * fragment show list of vehicles in frame;
 */
public class LocationReportVehiclesListFragment extends BaseFragment implements SelectVehiclesAdapter.OnClickListener, RequestEngine.UpdateListVehicleInterface {

    /**
     * Must be set before a row is tapped, because onClick calls it without a null check.
     */
    public void setChooseVehicleInterface(ChooseVehicleInterface chooseVehicleInterface) {
        this.chooseVehicleInterface = chooseVehicleInterface;
    }

    private final int layout = R.layout.fragment_location_report_select_a_vehicle;
    /**
     * Static, so all instances share the list and adapter; each attach replaces both.
     */
    private static ArrayList<Vehicle> vehiclesList;
    private static RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private RequestEngine requestEngine;
    private View progressBar;
    private ChooseVehicleInterface chooseVehicleInterface;

    @Override
    protected void initFragmentsViews(View view) {
        view.findViewById(R.id.fragmentLocationReportSelectVehicleProgressBar).setVisibility(View.VISIBLE);
        requestEngine = RequestEngine.getInstance(getContext(), getActivity());
        requestEngine.setUpdateListVehicleInterface(this);
        // The root view is handed to the request task.
        requestEngine.getVehiclesList().execute(view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void attachFragmentsViews(View view) {
        progressBar = view.findViewById(R.id.fragmentLocationReportSelectVehicleProgressBar);
        // The adapter below holds this same list object, so updateListVehicle changes its contents
        // instead of reassigning it.
        vehiclesList = new ArrayList<>();
        recyclerView = view.findViewById(R.id.fragmentLocationReportSelectVehicleRecyclerView);
        layoutManager = new LinearLayoutManager(getActivity());
        adapter = new SelectVehiclesAdapter(vehiclesList, this, getActivity());
    }

    public static LocationReportVehiclesListFragment getInstance() {
        return new LocationReportVehiclesListFragment();
    }

    @Override
    public void onClick(Vehicle vehicle) {
        chooseVehicleInterface.onVehicleChooser(vehicle.getVehicleId(), vehicle.getVehicleName());
    }

    public interface ChooseVehicleInterface {
        void onVehicleChooser(String id, String name);
    }

    @Override
    public void updateListVehicle(ArrayList<Vehicle> vehicles) {
        // Clear then addAll replaces the rows; duplicates in the result are shown as given.
        vehiclesList.clear();
        vehiclesList.addAll(vehicles);
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected int getFragmentLayout() {
        return layout;
    }

    /**
     * Vehicle taps come through onClick(Vehicle); plain view clicks do nothing.
     */
    @Override
    public void onClick(View v) {

    }
}
