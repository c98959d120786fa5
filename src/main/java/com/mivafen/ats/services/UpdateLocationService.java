package com.mivafen.ats.services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.mivafen.ats.engines.RequestEngine;

/**
 * Sends the phone's location fixes while it runs. CheckReceiver starts it again every 5 s, so the
 * updates are requested only once, and only after the location permission is granted.
 */
public class UpdateLocationService extends Service implements LocationListener {
    private LocationManager locationManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (locationManager == null && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.getAllProviders().contains(provider))
                    locationManager.requestLocationUpdates(provider, 5000, 0, this);
            }
        }
        // Not sticky: RequestEngine must already exist with the app's activity when this runs
        return START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        RequestEngine.getInstance(this, null).makeLocationRequest(location);
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) locationManager.removeUpdates(this);
        super.onDestroy();
    }
}
