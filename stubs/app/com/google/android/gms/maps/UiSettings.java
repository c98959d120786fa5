// Stand-in for the Google Maps SDK (it needs Google Play services on a device), written from the app's calls.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean gesturesEnabled = true;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }
}
