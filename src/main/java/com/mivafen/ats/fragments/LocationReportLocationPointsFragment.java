/*
 * Lists a vehicle's recorded location points for the vehicle id and date range given through the
 * setters, and opens them on a map. attachFragmentsViews builds the list, adapter and back button,
 * registers this fragment with RequestEngine and starts the request. The engine reports back
 * through update, which fills the shared list in place and shows the toolbar map button only when
 * points arrived. The setters must be called before the fragment attaches, because the request
 * reads their values then. The toolbar button opens the whole route; tapping a row opens the map
 * at that point.
 */
package com.mivafen.ats.fragments;

import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mivafen.ats.R;
import com.mivafen.ats.adapters.LocationPointsAdapter;
import com.mivafen.ats.engines.RequestEngine;
import com.mivafen.ats.models.LocationPoint;
import com.mivafen.ats.widgets.MyTextView;

import java.util.ArrayList;

/**
 * fragment shows the location points of a vehicle;
 */
public class LocationReportLocationPointsFragment extends BaseFragment implements RequestEngine.SnackClick, RequestEngine.UpdateLocationPointsList, LocationPointsAdapter.OnPointClickListener {
    //shows the message with a snackbar action that navigates back;
    @Override
    public void onSnackClick(String text) {
        getSnackbar(getView(), text);
        setSnackBarAction(getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        }, -1);
        showSnackBar();
    }

    private final int layout = R.layout.fragment_location_report_location_points;
    /**
     * The list is static, so every instance shares it; attachFragmentsViews replaces it on each
     * attach, and the last attached instance's list is the one the map fragment receives.
     */
    private static ArrayList<LocationPoint> locationPointsList;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    /**
     * Sent as the three request parameters in attachFragmentsViews, in the order vehicleId,
     * startDate, endDate.
     */
    private String vehicleId;
    private String startDate;
    private String endDate;
    //need for toolbar title
    private String vehicleName;
    private Button backButton;

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public static LocationReportLocationPointsFragment getInstance() {
        return new LocationReportLocationPointsFragment();
    }

    @Override
    protected void initFragmentsViews(View view) {
        // initFragmentsViews uses the recycler view, layout manager and adapter created in
        // attachFragmentsViews, so it must run after it or these fields are still null.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        ((MyTextView) getActivity().findViewById(R.id.textViewToolbarTitle)).setText(vehicleName);
        ((MyTextView) getActivity().findViewById(R.id.textViewToolbarSubtitle)).setText(getResources().getString(R.string.fragmentLocationReportToolbarTitleText));
    }

    @Override
    protected void attachFragmentsViews(View view) {
        // The map button stays hidden until update reports a non-empty list, so onClick only
        // reaches locationPointsList.get(0) when a first point exists.
        setToolbarButtonVisible(false);
        // This fragment is the toolbar button's listener, and onClick handles only that id.
        getActivity().findViewById(R.id.textViewToolbarButton).setOnClickListener(this);
        // The adapter is given this same list object, which is why update changes the list's
        // contents instead of replacing it.
        locationPointsList = new ArrayList<>();
        recyclerView = view.findViewById(R.id.fragmentLocationReportLocationPointsRecyclerView);
        layoutManager = new LinearLayoutManager(getActivity());
        adapter = new LocationPointsAdapter(getActivity(), locationPointsList, this);
        // Back button of the empty-data view, which is passed to the request below.
        backButton = view.findViewById(R.id.emptyDataViewActionButton);
        backButton.setEnabled(true);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // The callback is registered before execute, so the engine's result reaches update.
        RequestEngine requestEngine = RequestEngine.getInstance(getContext(), getActivity());
        requestEngine.setUpdateLocationPointsList(this);
        requestEngine.getLocationPointsList(view.findViewById(R.id.fragmentLocationReportLocationPointsProgressBar), this, view.findViewById(R.id.emptyDataViewLayout)).execute(vehicleId, startDate, endDate);
    }

    @Override
    public void onClick(View v) {
        Log.d("emptyDataView", "" + v.getId());
        switch (v.getId()) {
            case R.id.textViewToolbarButton:

                LocationReportMapFragment locationReportMapFragment = LocationReportMapFragment.getInstance();
                locationReportMapFragment.setVehicleName(vehicleName);
                // The map fragment receives this same list reference, not a copy made here.
                locationReportMapFragment.setPointsList(locationPointsList);
                // With drawAllPoint true the map fits all points and draws the full route,
                // starting from the first point.
                locationReportMapFragment.setStartPoint(locationPointsList.get(0));
                locationReportMapFragment.setDrawAllPoint(true);
                replaceFragment(locationReportMapFragment);
                break;
        }
    }

    @Override
    public void update(ArrayList<LocationPoint> locationPointsList) {
        // An empty result hides both the list and the map button, leaving the empty-data view area
        // in charge.
        if (!locationPointsList.isEmpty()) {
            recyclerView.setVisibility(View.VISIBLE);
            setToolbarButtonVisible(true);
            // Clear plus addAll keeps the list object the adapter holds; assigning a new list
            // would leave the adapter showing stale data.
            this.locationPointsList.clear();
            this.locationPointsList.addAll(locationPointsList);
            adapter.notifyDataSetChanged();
        } else {
            setToolbarButtonVisible(false);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPointClick(LocationPoint locationPoint) {
        // drawAllPoint stays false here, so the map puts a marker on the tapped point and draws
        // the route only up to it.
        LocationReportMapFragment locationReportMapFragment = LocationReportMapFragment.getInstance();
        locationReportMapFragment.setVehicleName(vehicleName);
        locationReportMapFragment.setStartPoint(locationPoint);
        locationReportMapFragment.setPointsList(locationPointsList);
        replaceFragment(locationReportMapFragment);
    }

    @Override
    protected int getFragmentLayout() {
        return layout;
    }
}
