package com.mivafen.ats.mapTools;

import com.google.android.gms.maps.model.UrlTileProvider;

/**
 * A tile provider for WMS servers in EPSG:900913 (web mercator). Subclasses build the tile URL
 * from getBoundingBox.
 */
public abstract class WMSTileProvider extends UrlTileProvider {
    // Half the width of the world in web mercator metres; the map's top left corner is
    // (-ORIGIN_SHIFT, ORIGIN_SHIFT).
    private static final double ORIGIN_SHIFT = 20037508.342789244;

    public boolean isOverlay = false;

    public WMSTileProvider(int width, int height) {
        super(width, height);
    }

    /**
     * Bounds of tile (x, y) at the zoom level in metres, as {minX, maxX, minY, maxY}. Tiles are
     * counted from the top left; at zoom z the world is 2^z tiles wide.
     */
    protected double[] getBoundingBox(int x, int y, int zoom) {
        double tileSize = 2 * ORIGIN_SHIFT / Math.pow(2, zoom);
        double minX = -ORIGIN_SHIFT + x * tileSize;
        double maxY = ORIGIN_SHIFT - y * tileSize;
        return new double[]{minX, minX + tileSize, maxY - tileSize, maxY};
    }
}
