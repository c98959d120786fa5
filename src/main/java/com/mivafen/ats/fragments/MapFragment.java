/*
 * Shows one selected vehicle on a Google map and, optionally, the customer's other vehicles,
 * keeping both current with data from RequestEngine. attachFragmentsViews binds the views,
 * registers this fragment for the engine's single-vehicle and list answers, and requests the map;
 * onMapReady then sets the map type and draws the first marker. While the fragment is resumed, one
 * thread asks for the selected vehicle every 7 s and redraws its marker on the UI thread. A second
 * thread posts a list request every 15 s, and its answer reaches updateListVehicle, which
 * refreshes the tagged markers of the other vehicles. The vehicle, zoom and GoogleMap are static,
 * so every use of the single instance shares them.
 */
package com.mivafen.ats.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.mivafen.ats.R;
import com.mivafen.ats.engines.RequestEngine;
import com.mivafen.ats.mapTools.TileProviderFactory;
import com.mivafen.ats.mapTools.WMSTileProvider;
import com.mivafen.ats.models.CurrentUser;
import com.mivafen.ats.models.Vehicle;
import com.mivafen.ats.widgets.MyTextView;

import java.util.ArrayList;
import java.util.Locale;

public class MapFragment
        extends BaseFragment
        implements OnMapReadyCallback,
        RequestEngine.UpdateSingleVehicleInterface, RequestEngine.UpdateListVehicleInterface {

    /**
     * Zoom used when centring on the selected vehicle. getInstance sets it, onMapReady resets it
     * to 16, and each UpdateMapThread tick overwrites it with the camera's current zoom so that a
     * user's zoom survives redraws.
     */
    private static float mapZoom;
    private static GoogleMap map;
    /**
     * updateVehicle copies fields into this object instead of replacing it, so the name and id set
     * through getInstance stay unchanged.
     */
    private static Vehicle vehicle;
    /**
     * getInstance creates this once and returns it on every later call; those calls only replace
     * the static zoom and vehicle.
     */
    private static MapFragment mapFragment;
    private SupportMapFragment mapView;
    private Marker marker;
    private String vehicleId;
    /**
     * Volatile because the UI thread writes it and UpdateMapThread reads it in its loop condition.
     */
    private volatile boolean isUpdate;
    private Button shareVehicleLocation;
    private View mapTypeRoad;
    private View mapTypeSatellite;
    private View mapTypeSatellite2;
    /**
     * Set to true in attachFragmentsViews so that the first draw after the view is built jumps the
     * camera to the vehicle instead of animating there.
     */
    private boolean isFirstMapShow;
    /**
     * Gates both the UpdateListThread loop and updateListVehicle, so list answers that arrive
     * after stopUpdateThread are ignored.
     */
    private volatile boolean isAllVehicles;
    /**
     * Markers for vehicles other than the selected one, each tagged with its vehicle id so that
     * updateMap_otherMarkers can find it and replace it in place.
     */
    private ArrayList<Marker> otherMarkers;
    /**
     * Decides whether newly built other markers start visible and whether updateMap moves the
     * camera to the selected vehicle.
     */
    private boolean isShowAllVehicles;
    private ToggleButton toggleShowingVehicles;
    private String customerId;
    /**
     * Each thread compares itself with this field, so only the most recently started
     * UpdateMapThread keeps looping.
     */
    private volatile UpdateMapThread updateMapThread;
    private ImageView imageChangeMapType;
    private volatile UpdateListThread updateListThread;
    /**
     * The WMS overlay of the second satellite mode; it is removed before switching to hybrid or
     * road and before a new overlay is added.
     */
    private TileOverlay tileOverlay;
    /**
     * True while the three map-type options are shown; onClick uses it to toggle them.
     */
    private boolean isChangeActive;
    protected RequestEngine requestEngine;

    protected final int LAYOUT = R.layout.fragment_map;
    /**
     * Milliseconds between single-vehicle requests in UpdateMapThread.
     */
    protected final long DURATION = 7000;

    /**
     * Stores both arguments statically before it returns. For example, getInstance(15, a) followed
     * by getInstance(12, b) returns the same fragment, now showing b at zoom 12 until onMapReady
     * sets the zoom to 16.
     */
    public static MapFragment getInstance(float mapZoom, Vehicle vehicle) {
        MapFragment.mapZoom = mapZoom;
        MapFragment.vehicle = vehicle;
        if (mapFragment == null) mapFragment = new MapFragment();
        return mapFragment;
    }

    @Override
    protected void initFragmentsViews(View rootView) {
        // Clicks on the toolbar button go to onClick, which opens navigation to the vehicle.
        getActivity().findViewById(R.id.textViewToolbarButton).setOnClickListener(this);
        isChangeActive = false;
        // These views are assigned in attachFragmentsViews, which therefore has to run before this
        // method or the listeners fail.
        imageChangeMapType.setOnClickListener(this);
        mapTypeSatellite2.setOnClickListener(this);
        mapTypeSatellite.setOnClickListener(this);
        mapTypeRoad.setOnClickListener(this);


        MyTextView barTitle = getActivity().findViewById(R.id.textViewToolbarTitle);
        if (barTitle != null) barTitle.setText(vehicle.getVehicleName());

        vehicleId = vehicle.getVehicleId();
        mapView.onCreate(null);

        otherMarkers = new ArrayList<>();
        // The customer id chooses which icon set the marker builders use.
        customerId = CurrentUser.getInstance(getContext()).getCUSTOMER_ID();
    }

    @Override
    protected void attachFragmentsViews(View rootView) {
        isFirstMapShow = true;
        imageChangeMapType = rootView.findViewById(R.id.fragmentMapImageChangeMapType);
        toggleShowingVehicles = rootView.findViewById(R.id.toggleShowingVehicles);
        toggleShowingVehicles.setOnClickListener(this);
        shareVehicleLocation = rootView.findViewById(R.id.shareVehicleLocation);
        shareVehicleLocation.setOnClickListener(this);
        mapTypeSatellite2 = rootView.findViewById(R.id.fragmentMapImageMapTypeSatellite2);
        mapTypeSatellite = rootView.findViewById(R.id.fragmentMapImageMapTypeSatellite);
        mapTypeRoad = rootView.findViewById(R.id.fragmentMapImageMapTypeRoad);
        // The engine is a shared instance. Its single-vehicle answers arrive in updateVehicle and
        // its list answers in updateListVehicle.
        requestEngine = RequestEngine.getInstance(getContext(), getActivity());
        requestEngine.setUpdateSingleVehicleInterface(this);
        requestEngine.setUpdateListVehicleInterface(this);

        mapView = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fragmentMapView);
        // The map arrives later in onMapReady; until then the static map field is not set by this
        // fragment.
        mapView.getMapAsync(this);
    }

    /**
     * 600 ms fade-in used when the map-type options open.
     */
    private AlphaAnimation showAnimation(){
        AlphaAnimation alphaAnimation = new AlphaAnimation(0F, 1F);
        alphaAnimation.setDuration(600);
        return alphaAnimation;
    }

    /**
     * 600 ms fade-out used when the map-type options close.
     */
    private AlphaAnimation hideAnimation(){
        AlphaAnimation alphaAnimation = new AlphaAnimation(1F, 0.0F);
        alphaAnimation.setDuration(600);
        return alphaAnimation;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragmentMapImageChangeMapType:
                // Closes the picker if it is open, otherwise opens it. Each branch swaps the
                // button image, fades the three options and flips isChangeActive.
                if (isChangeActive){
                    imageChangeMapType.setImageResource(R.drawable.button_change_map_type_passive);
                    mapTypeSatellite2.startAnimation(hideAnimation());
                    mapTypeSatellite.startAnimation(hideAnimation());
                    mapTypeRoad.startAnimation(hideAnimation());
                    // Visibility is set after the animation starts, so the views keep the final
                    // state once the fade ends.
                    mapTypeRoad.setVisibility(View.INVISIBLE);
                    mapTypeSatellite.setVisibility(View.INVISIBLE);
                    mapTypeSatellite2.setVisibility(View.INVISIBLE);
                    isChangeActive = false;
                }else{
                    imageChangeMapType.setImageResource(R.drawable.button_change_map_type_active);
                    mapTypeSatellite2.startAnimation(showAnimation());
                    mapTypeSatellite.startAnimation(showAnimation());
                    mapTypeRoad.startAnimation(showAnimation());
                    mapTypeRoad.setVisibility(View.VISIBLE);
                    mapTypeSatellite.setVisibility(View.VISIBLE);
                    mapTypeSatellite2.setVisibility(View.VISIBLE);
                    isChangeActive = true;
                }
                break;
            case R.id.shareVehicleLocation:
                shareVehicleLocationHandler();
                break;
            case R.id.fragmentMapImageMapTypeSatellite2:
                // Adds the WMS satellite overlay. The following callOnClick closes the picker,
                // because isChangeActive is true whenever these options are visible.
                setUpMap(true);
                imageChangeMapType.callOnClick();
                break;
            case R.id.fragmentMapImageMapTypeSatellite:
                // Drops any WMS overlay so the built-in hybrid tiles are visible again.
                if (tileOverlay != null) tileOverlay.remove();
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                imageChangeMapType.callOnClick();
                break;
            case R.id.fragmentMapImageMapTypeRoad:
                if (tileOverlay != null) tileOverlay.remove();
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                imageChangeMapType.callOnClick();
                break;
            case R.id.textViewToolbarButton:
                // Navigation uses the cached coordinates of the selected vehicle. parseDouble
                // throws NumberFormatException if they are empty or not numeric.
                double lat = Double.parseDouble(vehicle.getLatitude());
                double lng = Double.parseDouble(vehicle.getLongitude());
                openNavigator(lat, lng);
                break;
            case R.id.toggleShowingVehicles:
                // The toggle has already changed state when the click arrives, so checked means
                // the user has just asked to see every vehicle.
                if (toggleShowingVehicles.isChecked()) {
                    showAllVehicles();
                } else {
                    showOnlySelectedVehicle();
                }
                break;
        }
    }

    private void shareVehicleLocationHandler()
    {
        // Shares a plain-text maps link built from the raw latitude and longitude strings, and
        // offers it through a chooser with a title that names the vehicle.
        String uri = "https://maps.google.com/?q=" + vehicle.getLatitude() + "," + vehicle.getLongitude();
        String title = vehicle.getVehicleName() + " plakalı aracın konumunu paylaşın.";
        Intent webIntent = new Intent(Intent.ACTION_SEND);
        webIntent.setType("text/plain");
        webIntent.putExtra(Intent.EXTRA_TEXT, uri);
        startActivity(Intent.createChooser(webIntent, title));
    }

    private void openNavigator(double lat, double lng) {
        // Tries the google.navigation scheme first. If no app handles it,
        // ActivityNotFoundException leads to a generic geo URI offered through a chooser.
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + lat + "," + lng));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // Locale.ENGLISH keeps a dot as the decimal separator, and %f gives six decimals, so
            // 41 and 29 become "geo:41.000000,29.000000" even under a comma locale.
            String geoUri = String.format(Locale.ENGLISH, "geo:%f,%f", lat, lng);
            Intent unrestrictedIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(geoUri));
            getActivity().startActivity(Intent.createChooser(unrestrictedIntent, "Select your maps app"));
        }
    }

    /**
     * Only caches the answer's position, course, connection and engine on the shown vehicle, which
     * keeps its name and id. The marker is redrawn on the next UpdateMapThread tick.
     */
    @Override
    public void updateVehicle(Vehicle vehicle) {
        MapFragment.vehicle.setLatitude(vehicle.getLatitude());
        MapFragment.vehicle.setLongitude(vehicle.getLongitude());
        MapFragment.vehicle.setCourse(vehicle.getCourse());
        MapFragment.vehicle.setConnection(vehicle.getConnection());
        MapFragment.vehicle.setEngine(vehicle.getEngine());
    }

    /**
     * Rebuilds the selected vehicle's marker from the cached vehicle: it removes the previous
     * marker, adds a new one, and may move the camera.
     */
    private void updateMap() {
        MarkerOptions markerOptions = new MarkerOptions();

        double lat = Double.parseDouble(vehicle.getLatitude());
        double lng = Double.parseDouble(vehicle.getLongitude());
        // -1 marks "no course". An empty course leaves the marker unrotated, and so does a parsed
        // course of exactly -1.
        float rotation = -1F;

        if (!vehicle.getCourse().isEmpty())
            rotation = Float.parseFloat(vehicle.getCourse());

        if (marker != null) marker.remove();

        LatLng latLng = new LatLng(lat, lng);
        markerOptions.anchor(0.5f, 0.5f)
                .position(latLng);
        if (rotation != -1F) markerOptions.rotation(rotation);

        // customer 3819 gets yacht icons
        int vehicleOfflineIcon = (customerId.equals("3819")) ? R.mipmap.adyk_yacht_gray_icon : R.mipmap.blue_map_marker_new;
        int vehicleMovingIcon = (customerId.equals("3819")) ? R.mipmap.adyk_yacht_green_icon : R.mipmap.green_map_marker_new;
        int vehicleIdleIcon = (customerId.equals("3819")) ? R.mipmap.adyk_yacht_red_icon : R.mipmap.red_map_marker_new;

        // A connection of "0" shows the offline icon whatever the engine says. Otherwise engine
        // "1" is moving and "0" is idle, and any other value keeps the default marker icon. For
        // example, connection "1" with engine "0" gives the idle icon.
        if (vehicle.getConnection().equals("0"))
            markerOptions.icon(BitmapDescriptorFactory.fromResource(vehicleOfflineIcon));
        else if (vehicle.getEngine().equals("1"))
            markerOptions.icon(BitmapDescriptorFactory.fromResource(vehicleMovingIcon));
        else if (vehicle.getEngine().equals("0"))
            markerOptions.icon(BitmapDescriptorFactory.fromResource(vehicleIdleIcon));

        markerOptions.title(vehicle.getVehicleName());
        marker = map.addMarker(markerOptions);

        // The camera follows the selected vehicle only while other vehicles are hidden; on the
        // first show it moves without animation.
        if (!isShowAllVehicles) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, mapZoom);
            if (isFirstMapShow) {
                map.moveCamera(cameraUpdate);
                isFirstMapShow = false;
            } else map.animateCamera(cameraUpdate);
        }
    }

    /**
     * Builds a marker the same way as updateMap, but keeps exactly one marker per vehicle id in
     * otherMarkers instead of a single field.
     */
    private void updateMap_otherMarkers(Vehicle vehicle) {
        MarkerOptions markerOptions = new MarkerOptions();

        double lat = Double.parseDouble(vehicle.getLatitude());
        double lng = Double.parseDouble(vehicle.getLongitude());
        float rotation = -1F;

        if (!vehicle.getCourse().isEmpty())
            rotation = Float.parseFloat(vehicle.getCourse());

        LatLng latLng = new LatLng(lat, lng);
        markerOptions.anchor(0.5f, 0.5f)
                .position(latLng);
        if (rotation != -1F) markerOptions.rotation(rotation);

        // customer 3819 gets yacht icons
        int vehicleOfflineIcon = (customerId.equals("3819")) ? R.mipmap.adyk_yacht_gray_icon : R.mipmap.blue_map_marker_new;
        int vehicleMovingIcon = (customerId.equals("3819")) ? R.mipmap.adyk_yacht_green_icon : R.mipmap.green_map_marker_new;
        int vehicleIdleIcon = (customerId.equals("3819")) ? R.mipmap.adyk_yacht_red_icon : R.mipmap.red_map_marker_new;

        if (vehicle.getConnection().equals("0"))
            markerOptions.icon(BitmapDescriptorFactory.fromResource(vehicleOfflineIcon));
        else if (vehicle.getEngine().equals("1"))
            markerOptions.icon(BitmapDescriptorFactory.fromResource(vehicleMovingIcon));
        else if (vehicle.getEngine().equals("0"))
            markerOptions.icon(BitmapDescriptorFactory.fromResource(vehicleIdleIcon));

        // index of the existing marker for this vehicle, replaced below
        int selector = -1;
        if (otherMarkers != null && otherMarkers.size() > 0) {
            for (int i = 0; i < otherMarkers.size(); i++) {
                Marker temp = otherMarkers.get(i);
                try {
                    if (temp.getTag().equals(vehicle.getVehicleId())) {
                        temp.remove();
                        selector = i;
                        break;
                    }
                } catch (NullPointerException e) {
                    // marker without tag
                }
            }
        }
        // New markers copy the current toggle state, so vehicles refreshed while hidden stay
        // hidden until showAllVehicles.
        markerOptions.visible(isShowAllVehicles);
        markerOptions.alpha(1F);
        markerOptions.title(vehicle.getVehicleName());

        Marker location = map.addMarker(markerOptions);
        location.setTag(vehicle.getVehicleId());
        // Replacing at the found index keeps one entry per vehicle id; a vehicle not seen before
        // is appended.
        if (selector > -1)
            otherMarkers.set(selector, location);
        else otherMarkers.add(location);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored statically, and the zoom is reset to 16 here, overriding any value
        // passed to getInstance.
        MapFragment.map = googleMap;
        mapZoom = 16;
        // Each time the map becomes ready it starts on the normal type and draws the selected
        // marker at once.
        setUpMap(false);
        updateMap();
    }

    private void setUpMap(boolean isSatellite) {

        // Satellite mode hides the base map and draws WMS tiles above it, in place of any drawn
        // before. The URL comes from the "sateliteUrl" preference, and it stays null when no
        // activity is attached.
        if(isSatellite){
            if (tileOverlay != null) tileOverlay.remove();
            map.setMapType(GoogleMap.MAP_TYPE_NONE);

            String satelliteUrl = null;
            try{
                satelliteUrl = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("sateliteUrl", "");
            } catch (NullPointerException e){
                // no activity: keep url null
            }
            WMSTileProvider osgeoWmsTileProvider = TileProviderFactory.getOsgeoWmsTileProvider(false, satelliteUrl);

            TileProviderFactory.setIsSatelliteType(isSatellite);

            tileOverlay = map.addTileOverlay(new TileOverlayOptions()
                    .tileProvider(osgeoWmsTileProvider)
                    .zIndex(2.f));
        }
        else
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // The zoom cap of 18 applies in both branches.
        map.setMaxZoomPreference(18);
    }

    /**
     * Flags are cleared before the interrupts so that each loop, woken early from its sleep, sees
     * false and exits. updateMapThread is read without a null check, so this relies on
     * startUpdateThread having run first.
     */
    private void stopUpdateThread() {
        isUpdate = false;
        if (updateMapThread.isAlive())
            updateMapThread.interrupt();

        isAllVehicles = false;
        if (updateListThread != null && updateListThread.isAlive())
            updateListThread.interrupt();
    }

    /**
     * New threads are created on every resume. Any older thread stops looping because the fields
     * no longer point to it.
     */
    private void startUpdateThread() {
        isUpdate = true;
        updateMapThread = new UpdateMapThread();
        updateMapThread.start();

        isAllVehicles = true;
        updateListThread = new UpdateListThread();
        updateListThread.start();
    }

    private void showOnlySelectedVehicle() {
        Toast.makeText(getContext(), "Sadece seçilen araç gösteriliyor...", Toast.LENGTH_SHORT).show();
        isShowAllVehicles = false;
        // Hides every other marker and then recentres on the selected vehicle at mapZoom.
        for (int i = 0; i < otherMarkers.size(); i++) {
            Marker marker = otherMarkers.get(i);
            marker.setVisible(false);
        }
        zoomToSelectedVehicles();
    }

    /**
     * Shows the other markers and fits the camera around them. A marker whose latitude is exactly
     * 0 is neither shown nor included in the bounds.
     */
    private void showAllVehicles() {
        Toast.makeText(getContext(), "Tüm araçlar gösteriliyor...", Toast.LENGTH_SHORT).show();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean flag = false;
        for (int i = 0; i < otherMarkers.size(); i++) {
            Marker marker = otherMarkers.get(i);
            Log.d("showAllVehicles.pos",marker.getPosition().latitude+" - "+marker.getPosition().longitude);
            if (marker.getPosition().latitude!=0) {
                marker.setVisible(true);
                builder.include(marker.getPosition());
                flag = true;
            }
        }
        isShowAllVehicles = true;
        // flag guards build(), because LatLngBounds.Builder throws IllegalStateException when no
        // point was included.
        if (flag) zoomToAllVehicles(builder.build());
    }

    private void zoomToAllVehicles(LatLngBounds latLngBounds) {
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // Padding is 10% of the screen width; on a screen 1080 px wide that gives 108 px.
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, width, height, (int) (width * 0.10)));
    }

    private void zoomToSelectedVehicles() {
        // Recentres at mapZoom only when a vehicle is set; the coordinates must parse as doubles.
        if (vehicle != null) {
            double lat = Double.parseDouble(vehicle.getLatitude());
            double lng = Double.parseDouble(vehicle.getLongitude());
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), mapZoom);
            map.animateCamera(cameraUpdate);
        }
    }

    @Override
    public void updateListVehicle(ArrayList<Vehicle> list) {
        Log.d("MapFragmentation", "callback called!");
        // List answers are dropped once the list thread is stopped. The selected vehicle is
        // skipped because it has its own marker drawn by updateMap.
        if (isAllVehicles && list != null) {
            for (int i = 0; i < list.size(); i++) {
                Vehicle temp = list.get(i);
                if (!temp.getVehicleId().equals(vehicle.getVehicleId())) {
                    updateMap_otherMarkers(temp);
                }
            }
        }
    }

    @Override
    protected int getFragmentLayout() {
        return LAYOUT;
    }

    @Override
    public void onResume() {
        super.onResume();
        keepScreenOn(true);
        // Polling starts on resume and stops in onPause, so no requests run while the fragment is
        // paused.
        startUpdateThread();
    }

    @Override
    public void onPause() {
        // The threads are stopped before the superclass pause runs.
        stopUpdateThread();
        keepScreenOn(false);
        super.onPause();
    }

    /**
     * Refreshes the selected vehicle. The activity is captured once at start; if it is null, the
     * loop still sends requests but never redraws.
     */
    private class UpdateMapThread extends Thread {
        Activity activity;

        @Override
        public void run() {
            try {
                activity = getActivity();
            } catch (NullPointerException e) {
            }
            // Each tick requests fresh data, waits 7 s, then redraws on the UI thread from
            // whatever vehicle the callback has cached. An interrupt during the sleep falls
            // through, and the loop then exits because isUpdate is false or a newer thread took
            // over.
            while (isUpdate && updateMapThread == this) {
                // The answer comes back through updateVehicle and is only drawn on the next tick,
                // 7 s later.
                RequestEngine.getInstance(getContext(), getActivity()).getVehicle(vehicleId);
                try {
                    Thread.sleep(DURATION);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Saves the camera's current zoom so that updateMap recentres without
                            // undoing the user's zoom.
                            MapFragment.mapZoom = map.getCameraPosition().zoom;
                            updateMap();
                        }
                    });
                }
            }
        }
    }

    /**
     * Periodically requests the full vehicle list so that updateListVehicle can refresh the other
     * markers.
     */
    private class UpdateListThread extends Thread {
        Activity activity;

        @Override
        public void run() {
            Log.d("UpdateListThread", "thread starts");
            try {
                activity = getActivity();
            } catch (NullPointerException e) {
                Log.d("UpdateListThread", "activity is null");
            }
            // The list request is posted to the UI thread every 15 s. Results arrive through
            // updateListVehicle, and the loop ends once isAllVehicles is cleared or a newer thread
            // took over.
            while (isAllVehicles && updateListThread == this) {
                Log.d("UpdateListThread", "thread ticks...");
                if (activity != null) {
                    try {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The list request runs on the UI thread with the fragment's
                                // current root view, and only when the engine has been set.
                                if (requestEngine != null) requestEngine.getVehiclesList().execute(getView());
                            }
                        });
                        // 15000 ms between list requests. An interrupt is logged, and the loop
                        // then re-checks its flags.
                        Thread.sleep(15000);
                    } catch (InterruptedException e) {
                        Log.e("E", "UpdateListThread interrupted.");
                    }
                }
            }
        }
    }
}
