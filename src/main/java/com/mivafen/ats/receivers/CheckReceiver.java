package com.mivafen.ats.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivafen.ats.engines.LocalVariablesEngine;
import com.mivafen.ats.services.UpdateLocationService;

/**
 * Receives LocationSharingFragment.BROADCAST from the 5 s alarm and keeps UpdateLocationService
 * running while location sharing is on.
 */
public class CheckReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (LocalVariablesEngine.getInstance(context).isEnableLocationSharing())
            context.startService(new Intent(context, UpdateLocationService.class));
    }
}
