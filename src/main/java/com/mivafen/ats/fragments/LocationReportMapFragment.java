/*
 * Shows a recorded route on a Google map and plays it back point by point. Callers set the points
 * list, start point, vehicle name and optionally drawAllPoint before attach; attachFragmentsViews
 * asks the SupportMapFragment for the map, and onMapReady either fits the camera around all points
 * or places a marker at the start point, then draws a red polyline from the first point up to the
 * current one. Next and Previous move currentPoint along the list through updateMap. Play starts a
 * PlayTask that publishes each point from currentPoint onward every 3000 ms, and Stop cancels it
 * and redraws the whole route. marker, polyline, currentPoint and mapZoom are the state these
 * steps share.
 */
package com.mivafen.ats.fragments;

import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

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
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mivafen.ats.R;
import com.mivafen.ats.models.LocationPoint;
import com.mivafen.ats.widgets.MyTextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocationReportMapFragment extends BaseFragment implements OnMapReadyCallback {
    private final int layout = R.layout.fragment_location_report_map;
    private SupportMapFragment mapFragment;
    private GoogleMap mMap;
    private boolean isPlaying;
    private LocationPoint startPoint;
    private List<LocationPoint> list;
    private String vehicleName;
    /**
     * Zoom used by updateMap; reset to 15 in onMapReady, and during playback copied from the
     * camera before each step after the first point.
     */
    private float mapZoom;
    private MyTextView currentPointDate;
    private MyTextView currentPointDateDescription;
    private LinearLayout currentDataLayout;
    /**
     * Milliseconds PlayTask sleeps after each point; a 10-point route takes 10 × 3000 ms = 30 s
     * before playback ends.
     */
    private final int DURATION_IN_PLAYING = 3000;
    private PlayTask playTask;

    public void setStartPoint(LocationPoint startPoint) {
        this.startPoint = startPoint;
    }

    public void setPointsList(ArrayList<LocationPoint> list) {
        this.list = list;
    }

    /**
     * Directions understood by goToPoint.
     */
    private final int NEXT = 0;
    private final int PREVIOUS = 1;
    /**
     * Point whose marker is shown; goToPoint and PlayTask start from its index in list.
     */
    private LocationPoint currentPoint;
    private View previousButton;
    private View nextButton;
    /**
     * Kept so updateMap can remove the previous marker and polyline before adding new ones.
     */
    private Marker marker;
    private Polyline polyline;
    /**
     * When true, onMapReady fits the camera to all points, adds no marker and draws the full
     * polyline.
     */
    private boolean drawAllPoint = false;

    public static LocationReportMapFragment getInstance() {
        return new LocationReportMapFragment();
    }

    public void setDrawAllPoint(boolean drawAllPoint) {
        this.drawAllPoint = drawAllPoint;
    }

    @Override
    protected void initFragmentsViews(View view) {
        // All five controls share onClick, which branches on the view id.
        view.findViewById(R.id.fragmentLocationReportMapButtonPlay).setOnClickListener(this);
        view.findViewById(R.id.fragmentLocationReportMapButtonStop).setOnClickListener(this);
        view.findViewById(R.id.fragmentLocationReportMapButtonPause).setOnClickListener(this);
        view.findViewById(R.id.fragmentLocationReportMapButtonNext).setOnClickListener(this);
        view.findViewById(R.id.fragmentLocationReportMapButtonPrevious).setOnClickListener(this);
        ((MyTextView) getActivity().findViewById(R.id.textViewToolbarTitle)).setText(vehicleName);
        ((MyTextView) getActivity().findViewById(R.id.textViewToolbarSubtitle)).setText(getResources().getString(R.string.fragmentLocationReportToolbarTitleText));
    }

    @Override
    protected void attachFragmentsViews(View view) {
        currentPointDate = view.findViewById(R.id.currentPointDate);
        currentPointDateDescription = view.findViewById(R.id.currentPointDateDescription);
        currentDataLayout = view.findViewById(R.id.currentDataLayout);
        previousButton = view.findViewById(R.id.fragmentLocationReportMapButtonPrevious);
        nextButton = view.findViewById(R.id.fragmentLocationReportMapButtonNext);
        // The map lives in a child fragment of this layout; getMapAsync calls onMapReady once the
        // map can be used.
        mapFragment = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fragmentLocationReportFragmentMap));
        mapFragment.getMapAsync(this);
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        setUpMap(false);
        // Zoom returns to 15 on every onMapReady call, including the redraw that Stop triggers.
        mapZoom = 15;
        // startPoint must be an element of list (matched by equals); indexOf gives -1 otherwise
        // and the lookup below throws.
        int indexOf = list.indexOf(startPoint);
        LatLng latLng = getLatLngFromLocationPoint(list, indexOf);
        CameraUpdate cameraUpdate;
        if (drawAllPoint) {
            // list.size() equals no index, so setupPolyline never stops early and draws the whole
            // route; with 5 points it adds indexes 0 to 4 and draws after the loop.
            indexOf = list.size();
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LocationPoint locationPoint : list) {
                // Each point widens the bounds; the camera then fits them with 15 px padding.
                builder.include(getLatLngFromLocationPoint(list, list.indexOf(locationPoint)));
            }
            cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 15);
        } else {
            MarkerOptions markerOptions = new MarkerOptions();
            // Anchoring at the centre makes the marker turn around the point itself by the course
            // value, which must parse as a float.
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.green_map_marker)).anchor(0.5f, 0.5f).position(latLng).rotation(Float.parseFloat(startPoint.getCourse()));
            marker = mMap.addMarker(markerOptions);
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, mapZoom);
        }
        mMap.animateCamera(cameraUpdate);
        // Draws the route up to the start point, or the full route when drawAllPoint set indexOf
        // past the end.
        setupPolyline(list, indexOf);
        currentPoint = startPoint;
    }

    private void setCurrentPointTextInfo(LocationPoint locationPoint) {
        // Turns a timestamp with a 'T' between date and time into the "yyyy-MM-dd HH:mm:ss" shape
        // the parser below expects; it is then shown as "dd.MM.yy, HH:mm:ss".
        String dateString = locationPoint.getDate().replace('T', ' ');
        DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        try {
            // If parsing fails, the catch leaves the info layout and its texts as they were.
            date = dateFormatter.parse(dateString);
            dateFormatter = new SimpleDateFormat("dd.MM.yy, HH:mm:ss");
            currentDataLayout.setVisibility(View.VISIBLE);
            currentPointDate.setText(dateFormatter.format(date));
            currentPointDateDescription.setText(locationPoint.getDataDescription());
        } catch (ParseException e) {
        }
    }

    /**
     * Used by Stop, which returns the map to the whole route with no current point.
     */
    private void clearCurrentPointTextInfo() {
        currentDataLayout.setVisibility(View.GONE);
        currentPointDate.setText("");
        currentPointDateDescription.setText("");
    }

    private void clearMap() {
        mMap.clear();
    }

    private void updateMap(LocationPoint locationPoint) {
        setCurrentPointTextInfo(locationPoint);
        // Duplicate points resolve to their first occurrence in list, here and in every other
        // indexOf lookup.
        int indexOf = list.indexOf(locationPoint);
        LatLng latLng = getLatLngFromLocationPoint(list, indexOf);
        // Old marker and polyline are removed first so only one marker and one partial route are
        // on the map.
        if (marker != null) marker.remove();
        if (polyline != null) polyline.remove();
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.green_map_marker_new)).anchor(0.5f, 0.5f).position(latLng).rotation(Float.parseFloat(locationPoint.getCourse()));
        marker = mMap.addMarker(markerOptions);
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, mapZoom));
        // Redraws the route from the first point up to this one, so stepping back shortens the
        // line.
        setupPolyline(list, indexOf);
        currentPoint = locationPoint;
    }

    private void drawPolyline(PolylineOptions polylineOptions) {
        polylineOptions.color(Color.RED);
        polylineOptions.zIndex(2);
        polyline = mMap.addPolyline(polylineOptions);
    }

    private void setupPolyline(List<LocationPoint> list, int indexOfCurrentPoint) {
        // With no list nothing is drawn and polyline keeps its old value.
        if (list == null) return;
        PolylineOptions polylineOptions = new PolylineOptions();
        for (LocationPoint point : list) {
            // Points are added up to and including the current index, then drawn at once; for
            // index 2 in a 5-point list, points 0, 1 and 2 form the line.
            if (list.indexOf(point) == indexOfCurrentPoint) {
                polylineOptions.add(getLatLngFromLocationPoint(list, list.indexOf(point)));
                drawPolyline(polylineOptions);
                return;
            }
            polylineOptions.add(getLatLngFromLocationPoint(list, list.indexOf(point)));
        }
        // Reached only when the index matches no point, such as list.size() from onMapReady, so
        // the whole route is drawn.
        drawPolyline(polylineOptions);
    }

    private LatLng getLatLngFromLocationPoint(List<LocationPoint> list, int indexOfPoint) {
        // Coordinates are stored as strings; a non-numeric value makes Double.parseDouble throw
        // NumberFormatException.
        double lat = Double.parseDouble(list.get(indexOfPoint).getLatitude());
        double longitude = Double.parseDouble(list.get(indexOfPoint).getLongitude());
        return new LatLng(lat, longitude);
    }

    private void setUpMap(boolean satellite) {
        // onMapReady passes false, so the map shows the normal type.
        mMap.setMapType(satellite ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
    }

    /**
     * Dimmed to 0.5 during playback; the buttons stay clickable, but onClick ignores them while
     * isPlaying is true.
     */
    private void setAlphaForPreviousNextButton(float alpha) {
        previousButton.setAlpha(alpha);
        nextButton.setAlpha(alpha);
    }

    private void setPlayButtonActive(boolean active) {
        ImageView playButton = getView().findViewById(R.id.fragmentLocationReportMapButtonPlay);
        if (active) {
            playButton.setImageResource(R.drawable.fragment_location_report_map_play_active);
        } else {
            playButton.setImageResource(R.drawable.fragment_location_report_map_play);
        }
    }

    private void setPauseButtonActive(boolean active) {
        ImageView pauseButton = getView().findViewById(R.id.fragmentLocationReportMapButtonPause);
        if (active) {
            pauseButton.setImageResource(R.drawable.fragment_location_report_map_pause_active);
        } else {
            pauseButton.setImageResource(R.drawable.fragment_location_report_map_pause);
        }
    }

    @Override
    public void onClick(View v) {
        // Icons change only on a real state change: Play while stopped or Pause while playing.
        if (v.getId() == R.id.fragmentLocationReportMapButtonPlay && !isPlaying) {
            setPlayButtonActive(true);
            setPauseButtonActive(false);
        } else if (v.getId() == R.id.fragmentLocationReportMapButtonPause && isPlaying) {
            setPlayButtonActive(false);
            setPauseButtonActive(true);
        }
        switch (v.getId()) {
            case R.id.fragmentLocationReportMapButtonPlay:
                // A press while playing starts no second task.
                if (!isPlaying) startPlayRoute();
                // Set after the task starts; PlayTask never reads this flag.
                isPlaying = true;
                setAlphaForPreviousNextButton(0.5f);
                break;
            case R.id.fragmentLocationReportMapButtonNext:
                if (!isPlaying) {
                    goToPoint(NEXT);
                    break;
                } else {
                    break;
                }
            case R.id.fragmentLocationReportMapButtonPrevious:
                if (!isPlaying) {
                    goToPoint(PREVIOUS);
                    break;
                } else {
                    break;
                }
            case R.id.fragmentLocationReportMapButtonPause:
                // currentPoint keeps the last shown point, so the next Play resumes from it and
                // shows that point again first.
                stopPlay();
                isPlaying = false;
                setAlphaForPreviousNextButton(1);
                break;
            case R.id.fragmentLocationReportMapButtonStop:
                // Stop resets everything: the map is cleared, the start goes back to the first
                // point and onMapReady redraws and fits the whole route, which also sets
                // currentPoint to the first point.
                stopPlay();
                clearMap();
                setDrawAllPoint(true);
                setStartPoint(list.get(0));
                onMapReady(mMap);
                isPlaying = false;
                setAlphaForPreviousNextButton(1);
                clearCurrentPointTextInfo();
                setPlayButtonActive(false);
                setPauseButtonActive(false);
                break;
        }
    }

    /**
     * stopPlay cancels any running task first so no playback step moves the map after this manual
     * step.
     */
    private void goToPoint(int where) {
        int currentIndex = list.indexOf(currentPoint);
        stopPlay();
        switch (where) {
            case NEXT:
                // Next does nothing on the last point and Previous does nothing on the first.
                if ((currentIndex + 1) < list.size()) updateMap(list.get(currentIndex + 1));
                break;
            case PREVIOUS:
                if (currentIndex != 0) updateMap(list.get(currentIndex - 1));
                break;
        }
    }

    /**
     * cancel(true) interrupts the sleeping background thread; only a RUNNING task is cancelled.
     */
    private void stopPlay() {
        if (playTask != null && playTask.getStatus() == AsyncTask.Status.RUNNING)
            playTask.cancel(true);
    }

    /**
     * Runs playback: the loop and sleeps run off the UI thread, while onProgressUpdate and
     * onPostExecute run on it and touch the map.
     */
    private class PlayTask extends AsyncTask<LocationPoint, LocationPoint, LocationPoint> {

        @Override
        protected LocationPoint doInBackground(LocationPoint... locationPoints) {
            // Starts at currentPoint's index, so playback resumes where the user stepped or
            // paused.
            for (int i = list.indexOf(currentPoint); i < list.size(); i++) {
                publishProgress(list.get(i));
                try {
                    // The sleep follows each publish, so the last point also stays on screen for
                    // 3000 ms before the task finishes.
                    Thread.sleep(DURATION_IN_PLAYING);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // A cancelled task gets onCancelled instead of onPostExecute, so an
                    // interrupted playback does not trigger the Stop reset.
                    cancel(true);
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(LocationPoint... values) {
            // The first point keeps mapZoom as set; later points copy the camera's current zoom,
            // so a zoom the user picked during playback is kept.
            if (list.indexOf(values[0]) != 0) mapZoom = mMap.getCameraPosition().zoom;//get previous zoom
            updateMap(values[0]);
        }

        @Override
        protected void onPostExecute(LocationPoint locationPoint) {
            // A playback that ran to the end resets the map and buttons through Stop's own click
            // handling.
            getView().findViewById(R.id.fragmentLocationReportMapButtonStop).callOnClick();
        }
    }

    private void startPlayRoute() {
        playTask = new PlayTask();
        playTask.execute();
    }

    @Override
    public void onPause() {
        // Playback stops when the fragment pauses, so background updates do not keep touching the
        // map; the buttons then show it paused, as a pause press does.
        stopPlay();
        if (isPlaying) getView().findViewById(R.id.fragmentLocationReportMapButtonPause).callOnClick();
        // The screen is held on only while this fragment is resumed.
        keepScreenOn(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        keepScreenOn(true);
        super.onResume();
    }

    @Override
    protected int getFragmentLayout() {
        return layout;
    }
}
