/*
 * Builds map tile providers whose getTileUrl chooses, per tile request, between an overlay WMS
 * layer, a caller-supplied satellite URL template, and a base WMS layer. Each provider's overlay
 * flag is fixed when it is created. The satellite choice comes from a static flag shared by every
 * provider and read on each request, so toggling it changes the URLs of providers that already
 * exist. The two WMS branches turn the tile's x, y, z into a bounding box. The satellite branch
 * fills the template directly with z, x, y.
 */
package com.mivafen.ats.mapTools;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class TileProviderFactory {
    /**
     * One size serves as both the provider's tile dimensions and the width and height of the WMS
     * request, so the server returns images that exactly fill a tile.
     */
    final static int SIZE = 512;
    /**
     * Static and read inside getTileUrl at request time, so one setter call affects all providers,
     * including ones created before the call.
     */
    private static boolean isSatelliteType = false;

    public static void setIsSatelliteType(boolean isSatelliteType) {
        TileProviderFactory.isSatelliteType = isSatelliteType;
    }

    public static boolean isIsSatelliteType() {
        return isSatelliteType;
    }

    public static WMSTileProvider getOsgeoWmsTileProvider(boolean overlay, String SateliteURL) {
        WMSTileProvider wmsTileProvider =
                new WMSTileProvider(SIZE, SIZE) {
                    @Override
                    public synchronized URL getTileUrl(int x, int y, int z) {
                        final String URL_TEMPLATE_OSGEO_WMS_OVERLAY =
                                "http://maps.tiles.example:8080/geoserver/maps/wms?service=WMS&version=1.1.1" +
                                        "&request=GetMap&layers=maps:mivafen_maps_overlay&transparent=true" +
                                        "&bbox=%f,%f,%f,%f" +
                                        "&width=" + SIZE +
                                        "&height=" + SIZE +
                                        "&srs=EPSG:900913" +
                                        "&format=image/png";
                        final String URL_TEMPLATE_OSGEO_WMS =
                                "http://maps.tiles.example:8080/geoserver/maps/wms?service=WMS&version=1.1.1" +
                                        "&request=GetMap&layers=maps:google_maps_osm&tiled=true" +
                                        "&bbox=%f,%f,%f,%f" +
                                        "&width=" + SIZE +
                                        "&height=" + SIZE +
                                        "&srs=EPSG:900913" +
                                        "&format=image/png";
                        // Overlay wins: when isOverlay is true the satellite flag is ignored and
                        // the transparent overlay layer is always requested.
                        String url = "";
                        if (isOverlay) {
                            double[] bb = getBoundingBox(x, y, z);
                            // Locale.US keeps the decimal point as '.', since a locale such as
                            // German would write 12,5 and break the bbox list.
                            url = String.format(Locale.US, URL_TEMPLATE_OSGEO_WMS_OVERLAY, bb[0], bb[2], bb[1], bb[3]);
                        } else {

                            if (TileProviderFactory.isSatelliteType) {
                                // SateliteURL must hold exactly three integer placeholders taking
                                // z, x, y in that order, e.g. ".../%d/%d/%d.png" gives
                                // ".../5/17/11.png" for z=5, x=17, y=11. A fourth placeholder
                                // would make String.format throw.
                                url = String.format(Locale.US, SateliteURL, z, x, y);

                            } else {
                                double[] bb = getBoundingBox(x, y, z);
                                url = String.format(Locale.US, URL_TEMPLATE_OSGEO_WMS, bb[0], bb[2], bb[1], bb[3]);
                            }
                        }
                        try {
                            return new URL(url);
                        } catch (MalformedURLException e) {
                            // Wraps the checked exception so getTileUrl can keep its signature; a
                            // malformed satellite template surfaces here as an error when the
                            // first tile is requested.
                            throw new AssertionError(e);
                        }
                    }
                };
        // Set after construction but before the provider is returned, so every getTileUrl call
        // sees the caller's choice.
        wmsTileProvider.isOverlay = overlay;
        return wmsTileProvider;
    }
}
