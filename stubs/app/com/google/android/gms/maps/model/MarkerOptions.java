// Stand-in for the Google Maps SDK (it needs Google Play services on a device), written from the app's calls.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private BitmapDescriptor icon;
    private float rotation;
    private String title;
    private boolean visible = true;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    /** null (never set) is the map's default marker. */
    public MarkerOptions icon(BitmapDescriptor descriptor) {
        icon = descriptor;
        return this;
    }

    /** Where the icon sits on its position; only drawing uses it, and nothing is drawn here. */
    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    public MarkerOptions rotation(float degrees) {
        rotation = degrees;
        return this;
    }

    public MarkerOptions title(String text) {
        title = text;
        return this;
    }

    public MarkerOptions visible(boolean isVisible) {
        visible = isVisible;
        return this;
    }

    /** Only drawing uses it, and nothing is drawn here. */
    public MarkerOptions alpha(float opacity) {
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getRotation() {
        return rotation;
    }

    public String getTitle() {
        return title;
    }

    public boolean isVisible() {
        return visible;
    }
}
