// Stand-in for the Google Maps SDK (it needs Google Play services on a device), written from the app's calls.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final List<Polyline> mapPolylines;

    /** mapPolylines: the polylines of the map it is on, which remove() leaves. */
    public Polyline(PolylineOptions options, List<Polyline> mapPolylines) {
        points = new ArrayList<>(options.getPoints());
        this.mapPolylines = mapPolylines;
    }

    public void remove() {
        mapPolylines.remove(this);
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
