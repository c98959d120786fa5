// Stand-in for the Google Maps SDK (it needs Google Play services on a device), written from the app's calls.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
    private final TileOverlayOptions options;
    private final List<TileOverlayOptions> mapOverlays;

    /** mapOverlays: the tile overlays of the map it is on, which remove() leaves. */
    public TileOverlay(TileOverlayOptions options, List<TileOverlayOptions> mapOverlays) {
        this.options = options;
        this.mapOverlays = mapOverlays;
    }

    public void remove() {
        mapOverlays.remove(options);
    }
}
