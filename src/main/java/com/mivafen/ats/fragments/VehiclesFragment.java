/*
 * Shows the user's vehicles in a RecyclerView and keeps it fresh with a background thread that,
 * every updateDuration milliseconds, asks RequestEngine for the list; RequestEngine answers
 * through updateListVehicle, showSnackBar and stopUpdate. Tapping a vehicle can open a map in the
 * container above the list with a single marker for currentVehicle, and that marker is redrawn on
 * every list update while position is not -1. Searching filters the list by comparing each
 * vehicle's id against vehicleVisibilities, which is computed from the last full list. A command
 * dialog sends commands through RequestEngine, and pinning keeps a comma-separated id list in the
 * default SharedPreferences. initFragmentsViews relies on recyclerView, layoutManager and adapter,
 * which attachFragmentsViews creates, so it must run after attachFragmentsViews.
 */
package com.mivafen.ats.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.mivafen.ats.R;
import com.mivafen.ats.adapters.VehiclesAdapter;
import com.mivafen.ats.api.ApiKeys;
import com.mivafen.ats.engines.RequestEngine;
import com.mivafen.ats.models.CurrentUser;
import com.mivafen.ats.models.Vehicle;
import com.mivafen.ats.widgets.MyTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Araçların listelendiği fragment
 */
public class VehiclesFragment extends BaseFragment implements VehiclesAdapter.OnClickListener,
        RequestEngine.UpdateListVehicleInterface,
        RequestEngine.ShowSnackBarInterface,
        OnMapReadyCallback, RequestEngine.StopUpdateThreadInterface {

    private final int layout = R.layout.fragment_vehicles;
    /**
     * Set for 1500 ms by TimerForDoubleClick; a map tap that arrives while it is true counts as
     * the second tap of a double tap.
     */
    boolean isTimerForDoubleMapClickRun;
    /**
     * The static list fields are shared by every instance of this fragment; attachFragmentsViews
     * replaces the adapter and vehiclesList each time it runs.
     */
    private static VehiclesAdapter adapter;
    private static ArrayList<Vehicle> vehiclesList;
    private static ArrayList<VehicleVisibility> vehicleVisibilities; // Search vehicle visibilities in a list
    private static ArrayList<Vehicle> fullBackupOfVehiclesList; // Backup for the list (while search, etc...)
    private Marker marker;
    private GoogleMap map;
    /**
     * Holds the heading parsed in updateMap; -1 means no rotation is applied to the marker.
     */
    private float course;
    /**
     * Running total of the list's vertical scroll since the last vehicle tap; scrollListener moves
     * the map container up by this amount.
     */
    float y;
    private long updateDuration = 15000, lastKnownUpdateDuration = 15000; // For fast tracking
    private RecyclerView recyclerView;
    private View progressBar;
    private volatile UpdateListThread updateListThread;
    private RequestEngine requestEngine;
    private volatile boolean isUpdateList;
    private boolean isFirstRun = true, isVehiclesFiltered = false;
    private FrameLayout frameLayout;
    private LinearLayout searchBoxLayout;// Toolbar with search box
    private int height;
    /**
     * Adapter position of the vehicle shown on the map, or -1 when no map is shown;
     * updateListVehicle refreshes the map only when this is not -1.
     */
    private int position = -1;
    private SupportMapFragment mapFragment;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Toggled by the fast tracking command, so the same button alternately requests and cancels
     * fast tracking.
     */
    private boolean isFastTrackingCommandActive;
    /**
     * The vehicle drawn on the map; updateListVehicle swaps it for the fresh object with the same
     * id on every refresh.
     */
    private Vehicle currentVehicle;
    private EditText inputVehicleSearch;
    private Vehicle vehicleForCommand; // For commands
    /**
     * True from a vehicle tap until 1500 ms after the map is ready, so the settling scroll started
     * by that tap does not move the map container.
     */
    private boolean isFirstClickOnVehicle;
    /**
     * The command dialog from showDialog; onClick dismisses it after every command button, so
     * those clicks require showDialog to have run first.
     */
    private AlertDialog dialog;
    private String customerId;

    public static BaseFragment newInstance() {
        return new VehiclesFragment();
    }

    @Override
    protected int getFragmentLayout() {
        return layout;
    }

    /**
     * İşlemler bittikten sonra çalışır
     *
     * @param rootView Fragment's sanal görünümü
     */
    @Override
    protected void initFragmentsViews(View rootView) {
        // Shows the progress bar until the first list arrives; updateListVehicle and stopUpdate
        // hide it again.
        View view = rootView.findViewById(R.id.fragmentVehiclesProgressBar);
        view.setVisibility(View.VISIBLE);

        // Registers this fragment as the receiver of RequestEngine's list, snackbar and stop
        // callbacks.
        requestEngine = RequestEngine.getInstance(getContext(), getActivity());
        requestEngine.setShowSnackBarInterface(this);
        requestEngine.setUpdateListVehicleInterface(this);
        requestEngine.setStopUpdateThreadInterface(this);

        // The layout manager and adapter come from attachFragmentsViews; if they are still null
        // here the list shows nothing.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // The map container that onVehicleClick fills with a SupportMapFragment and that
        // scrollListener and hideShowAnimationFrameLayout move and scale.
        frameLayout = rootView.findViewById(R.id.fragmentVehiclesMapContainer);
        searchBoxLayout = rootView.findViewById(R.id.searchVehicleBox);

        // The search button lives in the activity toolbar; its clicks reach the toolbarSearch case
        // of onClick.
        getActivity().findViewById(R.id.toolbarSearch).setOnClickListener(this);
    }

    @Override
    public void onPause() {
        // Stopping the refresh thread while the fragment is not visible keeps it from posting
        // requests with no view to show them.
        stopUpdateThread();
        super.onPause();
    }

    private void stopUpdateThread() {
        // Clearing the flag ends the thread's loop; the interrupt only cuts short the sleep it is
        // currently in.
        isUpdateList = false;
        if (updateListThread != null && updateListThread.isAlive()) updateListThread.interrupt();
    }

    private void startUpdateThread() {
        // Each start makes a new thread, because a Thread object cannot be started twice.
        isUpdateList = true;
        updateListThread = new UpdateListThread();
        updateListThread.start();
    }

    @Override
    public void onResume() {
        // Starts the periodic refresh whenever the fragment becomes visible, including the first
        // time.
        startUpdateThread();
        super.onResume();
    }

    @Override
    protected void attachFragmentsViews(View rootView) {
        progressBar = rootView.findViewById(R.id.fragmentVehiclesProgressBar);

        // The adapter holds this same list object, so updateListVehicle edits it in place and only
        // calls notifyDataSetChanged.
        vehiclesList = new ArrayList<>();
        recyclerView = rootView.findViewById(R.id.fragmentVehiclesRecyclerView);

        layoutManager = new LinearLayoutManager(getActivity());
        adapter = new VehiclesAdapter(getActivity(), vehiclesList,
                this, getActivity().getSupportFragmentManager());

        inputVehicleSearch = rootView.findViewById(R.id.inputVehicleSearch);
        // This is searching if user presses the keyboard search button
        inputVehicleSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any other editor action returns false so the keyboard handles it as usual.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // A search always closes the map: the map fragment is removed, the container
                    // is collapsed and position is reset so refreshes stop redrawing the marker.
                    if (mapFragment != null)
                        getActivity().getSupportFragmentManager().beginTransaction().remove(mapFragment).commit();
                    recyclerView.smoothScrollToPosition(0);
                    hideShowAnimationFrameLayout(true);
                    position = -1;
                    // Visibilities are computed first so that the following updateListVehicle call
                    // already filters the full list by them; before the first list there is none.
                    if (fullBackupOfVehiclesList != null) {
                        performVehicleSearch(fullBackupOfVehiclesList);
                        updateListVehicle(fullBackupOfVehiclesList);
                    }
                    return true;
                }
                return false;
            }
        });
        // Read once here; updateMap compares it to pick the marker icon set.
        customerId = CurrentUser.getInstance(getContext()).getCUSTOMER_ID();
    }

    /**
     * Calculate vehicle visibilities
     *
     * @param list List that will be searched
     */
    private void performVehicleSearch(ArrayList<Vehicle> list) {
        // The list is reused and cleared so that each search replaces the previous result instead
        // of adding to it.
        if (vehicleVisibilities == null) vehicleVisibilities = new ArrayList<>();
        else vehicleVisibilities.clear();
        // Loop through list of vehicles, adding a boolean for visibility of each one
        for (Vehicle vehicle : list) {
            // Both the name and the term are lowercased with the root locale and stripped of all
            // spaces, e.g. "34 ABC 12" becomes "34abc12" and matches the term "abc". An empty term
            // matches every vehicle, since indexOf of an empty string is 0.
            String name = vehicle.getVehicleName().toLowerCase(Locale.ROOT).trim().replace(" ", ""), term = inputVehicleSearch.getText().toString().toLowerCase(Locale.ROOT).trim().replace(" ", "");
            VehicleVisibility vehicleVisibility = new VehicleVisibility();
            // Vehicle ids must be numeric; a non-numeric id throws NumberFormatException here.
            vehicleVisibility.VehicleId = Integer.parseInt(vehicle.getVehicleId());
            if (name.indexOf(term) > -1) { // Case-insensitive search of vehicle name
                vehicleVisibility.Visibility = true;
                Log.d("performSearch", name + " - true");
            } else {
                vehicleVisibility.Visibility = false;
                Log.e("performSearch", name + " - false");
            }
            vehicleVisibilities.add(vehicleVisibility);
        }
    }

    /**
     * Araç listesini günceller
     *
     * @param list Bir ArrayList değişkeni
     */
    @Override
    public void updateListVehicle(ArrayList<Vehicle> list) {
        // Eğer map için araçlar güncelleniyorsa
        // Map için şu an sadece harita görünümündeki araç güncelleniyor
        if (position != -1) {
            // If currentVehicle or the map is still null, the NullPointerException is swallowed
            // and only the map update is skipped; the list below is still refreshed.
            try {
                for (Vehicle vehicle : list) {
                    // Replaces currentVehicle with the fresh object for the same id; if the id is
                    // no longer in the list, the old object is drawn again.
                    if (currentVehicle.getVehicleId().equals(vehicle.getVehicleId()))
                        currentVehicle = vehicle;
                }
                updateMap(currentVehicle);
            } catch (NullPointerException ignored) {
            }
        }

        if (vehiclesList == null) {
            vehiclesList = new ArrayList<>();
        }

        // A null list leaves the shown list unchanged but still hides the progress bar.
        if (list != null) {
            // The full incoming list is kept before filtering, so a new search or a cleared search
            // always works on every vehicle.
            vehiclesList.clear();

            // Backup of full list
            fullBackupOfVehiclesList = list;

            // An empty or null visibility list means no search is active and the whole list is
            // shown.
            if (vehicleVisibilities != null && !vehicleVisibilities.isEmpty()) {
                ArrayList<Vehicle> vehiclesTemp = new ArrayList<>();
                for (Vehicle vehicle : list) {
                    // A probe with Visibility true matches only entries marked visible for the
                    // same id, through VehicleVisibility.equals. Example: visibilities {12 true,
                    // 34 false} keep vehicle 12 and drop 34; a vehicle added since the search has
                    // no entry and is dropped as well.
                    VehicleVisibility mockModel = new VehicleVisibility(Integer.parseInt(vehicle.getVehicleId()), true);
                    // Do list comparison
                    if (vehicleVisibilities.contains(mockModel)) {
                        vehiclesTemp.add(vehicle);
                        Log.d("bindVehicle", vehicle.getVehicleName() + " added because visibility");
                    }
                }

                list = vehiclesTemp;
            }

            vehiclesList.addAll(list);
            adapter.notifyDataSetChanged();
        }


        // Reached even when the list is null, so the first callback always ends the loading state.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Snackbar gösterir
     *
     * @param message Snackbar'ın içindeki mesaj
     */
    @Override
    public void showSnackBar(final String message) {

        View view = getView();
        if (view != null) {
            // Only the command-sent confirmation keeps the short default duration; every other
            // message stays until the user taps the OK action.
            final Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
            if (!message.equals(getResources().getString(R.string.command_send_vehicles_fragment))) {
                snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
                snackbar.setActionTextColor(Color.WHITE);
                snackbar.setAction(getResources().getString(R.string.dialogCommandsOk),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                snackbar.dismiss();
                            }
                        });
            }

            snackbar.show();
        }
    }

    /**
     * Google Map güncellenir
     *
     * @param vehicle Vehicle object
     */
    private void updateMap(Vehicle vehicle) {
        // Gestures are disabled because the map only follows one vehicle; onDoubleMapClick opens
        // MapFragment for interaction.
        map.getUiSettings().setAllGesturesEnabled(false);
        MarkerOptions options = new MarkerOptions();
        LatLng latLng = new LatLng(Double.parseDouble(vehicle.getLatitude()),
                Double.parseDouble(vehicle.getLongitude()));
        options.anchor(0.5f, 0.5f).position(latLng);
        // An empty course string leaves -1, so the marker is not rotated; a course parsed as
        // exactly -1 is treated the same way.
        course = -1;
        if (!vehicle.getCourse().isEmpty()) course = Float.parseFloat(vehicle.getCourse());
        if (course != -1) {
            options.rotation(course);
        }
        // Icon choice: connection "0" is offline; otherwise engine "1" is running and engine "0"
        // is stopped. Any other engine value sets no icon, so the map's default marker is used.
        int colorResourceOffline = R.mipmap.blue_map_marker_new;
        int colorResourceEngineRunning = R.mipmap.green_map_marker_new;
        int colorResourceEngineStopped = R.mipmap.red_map_marker_new;
        // Customer 3819 uses yacht icons
        if (customerId.equals("3819")) {
            // For customer id "3819" the same three states use the yacht icons instead.
            colorResourceOffline = R.mipmap.adyk_yacht_gray_icon;
            colorResourceEngineRunning = R.mipmap.adyk_yacht_green_icon;
            colorResourceEngineStopped = R.mipmap.adyk_yacht_red_icon;
        }
        if (vehicle.getConnection().equals("0")) {
            options.icon(BitmapDescriptorFactory.fromResource(colorResourceOffline));
        } else {
            if (vehicle.getEngine().equals("1")) {
                options.icon(BitmapDescriptorFactory.fromResource(colorResourceEngineRunning));
            } else if (vehicle.getEngine().equals("0")) {
                options.icon(BitmapDescriptorFactory.fromResource(colorResourceEngineStopped));
            }
        }
        // Removing the previous marker keeps exactly one marker on the map across refreshes.
        if (marker != null) marker.remove();
        marker = map.addMarker(options);
        // Zoom level 16 is applied on every refresh, so any earlier zoom is reset each time.
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, 16);
        map.animateCamera(update);
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // updateMap relies on this field, so map updates before this callback hit the
        // NullPointerException caught in updateListVehicle.
        map = googleMap;
        // Create map here
        setUpMap(false);

        // After 1500 ms the flag is cleared so later settling scrolls again move the map container
        // with the list; the sleep runs on its own thread so the UI thread is not blocked.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                isFirstClickOnVehicle = false;
            }
        }).start();
    }

    /**
     * Haritayı oluşturur
     *
     * @param aNightMap Kullanılmıyor
     */
    private void setUpMap(boolean aNightMap) {
        // The argument is ignored; the map is always set to the normal type.
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    @Override
    public void stopUpdate() {
        // Called by RequestEngine; it ends periodic refreshing until onResume or a vehicle tap
        // starts the thread again.
        stopUpdateThread();
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Click listener
     *
     * @param v View
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialogCommandsLocationReport:
                // Go to reports fragment with vehicle data
                LocationReportFragment locationReportFragment = (LocationReportFragment) LocationReportFragment.newInstance();
                // vehicleForCommand was set by showDialog when the command dialog opened.
                locationReportFragment.setVehicle(vehicleForCommand.getVehicleId(), vehicleForCommand.getVehicleName());
                replaceFragment(locationReportFragment);
                break;
            case R.id.dialogCommandsUpdateLocation:
                // After sending the command, the list is requested at once instead of waiting for
                // the next timer tick.
                requestEngine.makeCommandRequest2(vehicleForCommand, ApiKeys.UPDATE_LOCATION, "");
                requestEngine.getVehiclesList().execute(getView());
                break;
            case R.id.dialogCommandsPinOrUnpin:
                pinOrUnpinVehicle(vehicleForCommand);
                break;
            case R.id.dialogCommandsRequestFastTracking:
                // Fast tracking shortens the refresh period to 2000 ms; the thread picks up the
                // new value at its next sleep, not during the current one.
                if (!isFastTrackingCommandActive) {
                    requestEngine.makeCommandRequest2(vehicleForCommand, ApiKeys.REQUEST_FAST_TRACKING, "");
                    updateDuration = 2000;
                    isFastTrackingCommandActive = true;
                } else {
                    // Restores the period saved by the last vehicle tap, 5000 ms with the map open
                    // or 10000 ms without.
                    updateDuration = lastKnownUpdateDuration;
                    requestEngine.makeCommandRequest2(vehicleForCommand, ApiKeys.CANCEL_FAST_TRACKING, "");
                    isFastTrackingCommandActive = false;
                }
                break;

            case R.id.dialogCommandsStopEngine:

                // Engine stop and run need the FE_BLOKE feature; without it a message box is shown
                // and the early return also skips dismissing the command dialog.
                if (!vehicleForCommand.hasFeature("FE_BLOKE")) {
                    showMessageBox("Araç Takip", "Aracınızda bloke özelliği bulunmuyor");
                    return;
                }

                // The lock command is sent only from the password dialog's continue button, with
                // the entered text.
                showPasswordDialog();
                break;

            case R.id.dialogCommandsRunEngine:
                if (!vehicleForCommand.hasFeature("FE_BLOKE")) {
                    showMessageBox("Araç Takip", "Aracınızda bloke özelliği bulunmuyor");
                    return;
                }
                // Unlike stopping, re-enabling the engine sends no password.
                requestEngine.makeCommandRequest2(vehicleForCommand, ApiKeys.REMOVE_LOCK, "");
                break;
            case R.id.toolbarSearch:
                // The visibility is read before toggling, so the branch below runs when the search
                // box was visible and is now being closed.
                int visibility = searchBoxLayout.getVisibility();
                searchBoxLayout.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
                if (visibility != View.GONE) {
                    // Closing search clears the term and the visibilities, reloads the full list
                    // unfiltered and closes any open map.
                    inputVehicleSearch.setText("");

                    // Show all vehicles again
                    if (vehicleVisibilities != null) {
                        vehicleVisibilities.clear();
                    }

                    updateListVehicle(fullBackupOfVehiclesList);
                    hideShowAnimationFrameLayout(true);
                    if (mapFragment != null)
                        getActivity().getSupportFragmentManager().beginTransaction().remove(mapFragment).commit();
                    position = -1;
                }
                setMarginFrameLayout(visibility == View.VISIBLE);
                break;
            default:
                break;
        }

        // The toolbar search button is not part of the command dialog, so only the other clicks
        // close the dialog.
        if (v.getId() != R.id.toolbarSearch)
            dialog.dismiss();
    }

    @Override
    public void onVehicleClick(Vehicle vehicle, int position, boolean showMap, final VehiclesAdapter.ViewHolder holder) {
        // Set before the scroll below so the settling scroll it starts is not added to y until
        // onMapReady's delay clears it.
        isFirstClickOnVehicle = true;
        // The refresh thread is restarted at the end so it uses the period chosen by
        // hideShowAnimationFrameLayout.
        stopUpdateThread();
        // Drops any scroll listener from an earlier tap; it is re-added only when a map is shown.
        recyclerView.clearOnScrollListeners();
        int statusBarHeight = getStatusBarHeight();
        int actionBarHeight = getActionBarHeight();

        // Screen height minus the tapped row, status bar and action bar, e.g. 1920 − 200 − 63 −
        // 147 = 1510.
        height = getActivity().getWindowManager().getDefaultDisplay().getHeight() - holder.itemView.getHeight() - statusBarHeight - actionBarHeight;
        recyclerView.smoothScrollToPosition(position);

        y = 0;

        FragmentTransaction ft;

        // The adapter decides through showMap whether this tap opens the map or closes it.
        if (showMap) {
            mapFragment = SupportMapFragment.newInstance();
            ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(frameLayout.getId(), mapFragment).commit();
            hideShowAnimationFrameLayout(false);
            this.position = position;
            currentVehicle = vehicle; // Vehicle shown on the map
            recyclerView.addOnScrollListener(scrollListener);
            // Map drawing starts in onMapReady; until then updateMap cannot run.
            mapFragment.getMapAsync(this);
        } else {
            // Closing removes the map fragment, collapses the container and resets position and
            // currentVehicle so refreshes stop redrawing a marker.
            ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.remove(mapFragment).commit();
            hideShowAnimationFrameLayout(true);
            this.position = -1;
            currentVehicle = null;
        }

        // Saves the period just set by hideShowAnimationFrameLayout so cancelling fast tracking
        // can return to it.
        lastKnownUpdateDuration = updateDuration;

        startUpdateThread();
    }

    private void hideShowAnimationFrameLayout(boolean hide) {
        ScaleAnimation animation;
        // Scales the container's height from full to zero when hiding and from zero to full when
        // showing, over 500 ms, and keeps it at its end size.
        if (hide) animation = new ScaleAnimation(1, 1, 1, 0);
        else animation = new ScaleAnimation(1, 1, 0, 1);
        animation.setDuration(500);
        animation.setFillAfter(true);
        // The refresh period is 10000 ms with the map hidden and 5000 ms with it shown.
        updateDuration = hide ? 10000 : 5000;
        // While the map is open the rows start below it, so the tapped row stays in view.
        recyclerView.setPadding(0, hide ? 0 : frameLayout.getLayoutParams().height, 0, 0);
        frameLayout.startAnimation(animation);
        frameLayout.setLayoutAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (hide) frameLayout.getLayoutParams().height = 0;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        keepScreenOn(hide);
    }

    private void setMarginFrameLayout(boolean isSearchBoxVisible) {
    }

    @Override
    public void onCommandClick(Vehicle vehicle) {
        showDialog(vehicle);
    }

    private void showDialog(Vehicle vehicle) {
        // Stored so onClick and the password dialog know which vehicle each command targets.
        vehicleForCommand = vehicle;
        dialog = new AlertDialog.Builder(getActivity()).create();
        View dialogContainerView = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_commands, null);
        dialog.setView(dialogContainerView);
        // Not cancelable, so it closes only through one of its buttons; every handled button
        // except the toolbar search dismisses it in onClick.
        dialog.setCancelable(false);
        dialog.show();

        MyTextView textViewVehicleName = dialogContainerView.findViewById(R.id.dialogCommandsVehicleName);
        textViewVehicleName.setText(vehicle.getVehicleName());
        // Buttons
        dialogContainerView.findViewById(R.id.dialogCommandsCancel).setOnClickListener(this);
        dialogContainerView.findViewById(R.id.dialogCommandsUpdateLocation).setOnClickListener(this);
        dialogContainerView.findViewById(R.id.dialogCommandsRequestFastTracking).setOnClickListener(this);
        dialogContainerView.findViewById(R.id.dialogCommandsStopEngine).setOnClickListener(this);
        dialogContainerView.findViewById(R.id.dialogCommandsRunEngine).setOnClickListener(this);
        dialogContainerView.findViewById(R.id.dialogCommandsLocationReport).setOnClickListener(this);

        MyTextView pinOrUnpinButton = dialogContainerView.findViewById(R.id.dialogCommandsPinOrUnpin);
        pinOrUnpinButton.setOnClickListener(this);
        // The pin button's label follows the vehicle's current pinned state, and pinOrUnpinVehicle
        // uses the same state to choose the action.
        if (vehicle.getPinned()) {
            pinOrUnpinButton.setText(R.string.dialogCommandsUnpin);
        } else {
            pinOrUnpinButton.setText(R.string.dialogCommandsPinToTop);
        }
    }

    private void showMessageBox(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The neutral button has no listener, so it only closes the box.
        builder.setNeutralButton("Tamam", null);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Opens the map fragment when the map is tapped again while the double tap timer runs,
     * otherwise shows a hint or starts the timer
     *
     * @param vehicle Vehicle shown on the map
     * @param zoom    Zoom
     */
    @Override
    public void onDoubleMapClick(Vehicle vehicle, float zoom) {
        // A tap while the timer flag is set is the second tap of a double tap and opens the full
        // map with the given zoom and vehicle.
        if (isTimerForDoubleMapClickRun) {
            replaceFragment(MapFragment.getInstance(zoom, vehicle));
        } else {
            SharedPreferences pref = getActivity().getPreferences(Context.MODE_PRIVATE);
            // The hint counter is kept in the activity's private preferences; the first two single
            // taps only show the hint and increase it.
            int infoDblClickCount = pref.getInt("info_dblclick", 0);
            // The hint is shown at most twice
            if (infoDblClickCount < 2) {
                final SharedPreferences.Editor editor = pref.edit();

                ++infoDblClickCount;
                editor.putInt("info_dblclick", infoDblClickCount);
                editor.commit();
                showSnackBar(getResources().getString(R.string.please_double_tap_on_map));
            } else {
                // From the third tap on, a single tap starts the 1500 ms window in which the next
                // tap opens the map.
                TimerForDoubleClick timerForDoubleClick = new TimerForDoubleClick();
                timerForDoubleClick.start();
            }
        }
    }

    protected void showPasswordDialog() {

        final LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View dialogContainerView = layoutInflater.inflate(R.layout.dialog_password, null);
        final AlertDialog.Builder alertbuilder = new AlertDialog.Builder(getActivity());
        alertbuilder.setView(dialogContainerView);
        final EditText editText = dialogContainerView.findViewById(R.id.edittext);

        final String continueButtonText = getResources().getString(R.string.dialogCommandContinue);
        final String cancelButtonText = getResources().getString(R.string.dialogCommandsCancel);
        alertbuilder.setCancelable(false);
        alertbuilder.setPositiveButton(continueButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String enteredPassword = editText.getText().toString();
                // The password is sent as typed along with the lock command; its check happens
                // wherever RequestEngine sends it.
                requestEngine.makeCommandRequest2(vehicleForCommand, ApiKeys.IMMOBILIZE_LOCK_VEHICLE, enteredPassword);
            }
        });
        alertbuilder.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = alertbuilder.create();
        alert.show();
    }

    private void pinOrUnpinVehicle(Vehicle vehicle) {
        // The pinned flag on the vehicle decides the action, so the same dialog button toggles
        // pinning.
        if (vehicle.getPinned())
            unpinVehicle(vehicle);
        else
            pinVehicleToTop(vehicle);
    }

    private void pinVehicleToTop(Vehicle vehicle) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            // Pinned vehicles are stored as ids joined by commas under "pinnedVehicleIds".
            String pinnedVehicles = preferences.getString("pinnedVehicleIds", null);
            // Appends the id when it is not yet stored, e.g. "12,34" and vehicle 56 give
            // "12,34,56"; an id already present leaves the string unchanged.
            if (pinnedVehicles != null && !Arrays.asList(pinnedVehicles.split(",")).contains(vehicle.getVehicleId())) {
                String[] pinnedArray = pinnedVehicles.split(",");
                String[] pinnedArray2 = new String[pinnedArray.length + 1];
                System.arraycopy(pinnedArray, 0, pinnedArray2, 0, pinnedArray.length);
                pinnedArray2[pinnedArray.length] = vehicle.getVehicleId();
                pinnedVehicles = String.join(",", pinnedArray2);
            } else if (pinnedVehicles == null) {
                // With nothing stored yet, the list is just this vehicle's id.
                pinnedVehicles = vehicle.getVehicleId();
            }

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("pinnedVehicleIds", pinnedVehicles);
            editor.apply();

            // Updates the matching in-memory vehicle so the list and the dialog label show the new
            // state without waiting for a refresh.
            updateVehicleProp(vehicle, true);

            Log.d("pinVehicle", pinnedVehicles);
            Toast.makeText(getContext(), R.string.messageVehiclePinned, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void unpinVehicle(Vehicle v) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            String pinnedVehicles = preferences.getString("pinnedVehicleIds", null);
            // Collects every stored id except this vehicle's, e.g. "12,34,56" without 34 gives
            // "12,56".
            ArrayList<String> list = new ArrayList<>();

            if (pinnedVehicles != null) {
                final String[] pinnedArray = pinnedVehicles.split(",");
                for (String val : pinnedArray) {
                    if (!v.getVehicleId().equals(val)) {
                        list.add(val);
                        Log.d("unpinVehicle", val + " will stay on the array");
                    } else {
                        Log.e("unpinVehicle", "Vehicle to remove: " + val + " - " + v.getVehicleId());
                    }
                }
            }

            SharedPreferences.Editor editor = preferences.edit();
            // When no pinned id is left the key is removed instead of storing an empty string.
            if (list.isEmpty()) {
                editor.remove("pinnedVehicleIds");
            } else {
                String pinnedList = String.join(",", list);
                editor.putString("pinnedVehicleIds", pinnedList);
            }
            editor.apply();

            updateVehicleProp(v, false);

            Log.d("unpinVehicle", "-" + String.join(",", list) + "-");
            Toast.makeText(getContext(), R.string.messageVehicleUnpinned, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            Log.e("unpinVehicle", ex.getMessage());
            ex.printStackTrace();
        }
    }

    private void updateVehicleProp(Vehicle v, boolean isPinned) {
        // Only the first vehicle with a matching id is changed.
        for (int i = 0; i < vehiclesList.size(); i++) {
            if (vehiclesList.get(i).getVehicleId().equals(v.getVehicleId())) {
                vehiclesList.get(i).setPinned(isPinned);
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    private class TimerForDoubleClick extends Thread {
        @Override
        public void run() {
            // Opens the double tap window for 1500 ms; a new tap after it closes starts over.
            isTimerForDoubleMapClickRun = true;
            try {
                Thread.sleep(1500);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            isTimerForDoubleMapClickRun = false;
        }
    }

    /**
     * Thread to update vehicle list
     */
    private class UpdateListThread extends Thread {
        Activity activity;

        @Override
        public void run() {
            try {
                // The activity is read once when the thread starts; each tick posts its request
                // through it.
                activity = getActivity();
            } catch (NullPointerException ignored) {
            }

            // Loops until stopUpdateThread clears the flag or a newer thread takes over; an
            // interrupt alone only ends the current sleep.
            while (isUpdateList && updateListThread == this) {
                synchronized (recyclerView) {
                    if (activity != null) {
                        try {
                            // The request is started on the UI thread; its result arrives later
                            // through updateListVehicle.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (requestEngine != null)
                                        requestEngine.getVehiclesList().execute(getView());
                                }
                            });

                            // The period is read again on every pass, so changes from fast
                            // tracking or the map toggle take effect at the next tick.
                            sleep(updateDuration);
                        } catch (InterruptedException ignored) {
                            // Interrupts are logged and the loop checks isUpdateList again, so it
                            // exits only when the flag is false.
                            Log.e("E", "UpdateListThread interrupted.");
                        }
                    }
                }
            }
        }
    }

    /**
     * One search result: a vehicle id and whether its name matched the current term.
     */
    public class VehicleVisibility {
        public int VehicleId;
        public boolean Visibility;

        public VehicleVisibility() {

        }

        public VehicleVisibility(int vid, boolean visibility) {
            this.VehicleId = vid;
            this.Visibility = visibility;
        }

        @Override
        public boolean equals(Object obj) {
            boolean isEqual = false;
            if (null != obj && VehicleVisibility.class == obj.getClass()) {
                VehicleVisibility visibility = (VehicleVisibility) obj;
                // Two entries are equal only when both the id and the visibility match, which lets
                // updateListVehicle find visible vehicles with contains.
                isEqual = (this.VehicleId == visibility.VehicleId ) && (this.Visibility == visibility.Visibility );
            }
            return isEqual;
        }


    }

    // Moves the map container along with the list while it scrolls
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // While settling, scroll counts only after the first-click delay has passed; while
            // dragging it always counts.
            if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING) {
                if (!isFirstClickOnVehicle) {
                    y += dy;
                }
            } else if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {
                y += dy;
            }
            // Shifts the map container up by the accumulated scroll so it moves with the list
            // rows.
            frameLayout.setTranslationY(-y);
        }
    };
}
