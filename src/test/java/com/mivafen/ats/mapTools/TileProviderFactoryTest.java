package com.mivafen.ats.mapTools;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class TileProviderFactoryTest {

    /** Tile x=1, y=0 at zoom 2: second column from the west, top row, in web mercator metres. */
    @Test
    public void wmsUrlCarriesTheTileBoundingBox() {
        TileProviderFactory.setIsSatelliteType(false);
        String url = TileProviderFactory.getOsgeoWmsTileProvider(false, null).getTileUrl(1, 0, 2).toString();
        assertTrue(url, url.contains("&bbox=-10018754.171395,10018754.171395,0.000000,20037508.342789&"));
    }
}
