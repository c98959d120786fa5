// Stand-in for the Google Maps SDK (it needs Google Play services on a device), written from the app's calls.
package com.google.android.gms.maps.model;

/** Gives the map its tiles; here only UrlTileProvider, by URL. */
public interface TileProvider {
}
