/*
 * Asks for location access from whichever activity last obtained the engine. It sends a request
 * only when fine location is not yet granted, and then asks for fine and coarse location together.
 */
package com.mivafen.ats.engines;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Singleton; each call keeps the latest activity, so the request reaches the live one.
 */
public class PermissionsEngine extends BaseEngine {
    private static PermissionsEngine permissionsEngine;
    /**
     * The result comes back to the activity's permission callback tagged with this code, 0, which
     * lets the activity tell this reply apart.
     */
    private final int MY_PERMISSIONS_REQUEST_LOCATION = 0;

    private PermissionsEngine(Activity activity) {
        super(activity);
    }

    public static PermissionsEngine getInstance(Activity activity) {
        if (permissionsEngine == null) {
            permissionsEngine = new PermissionsEngine(activity);
        }
        permissionsEngine.activity = activity;
        return permissionsEngine;
    }

    public void requestLocationPermissions() {
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_PERMISSIONS_REQUEST_LOCATION);
        }
    }
}
