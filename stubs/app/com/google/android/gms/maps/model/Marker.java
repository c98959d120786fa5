// Stand-in for the Google Maps SDK (it needs Google Play services on a device), written from the app's calls.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> mapMarkers;
    private boolean visible;
    private Object tag;

    /** mapMarkers: the markers of the map it is on, which remove() leaves. */
    public Marker(MarkerOptions options, List<Marker> mapMarkers) {
        this.options = options;
        this.mapMarkers = mapMarkers;
        visible = options.isVisible();
    }

    public void remove() {
        mapMarkers.remove(this);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    /** What it was added with: icon, rotation, title. */
    public MarkerOptions getOptions() {
        return options;
    }
}
