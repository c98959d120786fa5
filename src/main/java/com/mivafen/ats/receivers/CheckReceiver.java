package com.mivafen.ats.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivafen.ats.engines.LocalVariablesEngine;
import com.mivafen.ats.fragments.LocationSharingFragment;
import com.mivafen.ats.services.UpdateLocationService;

/**
 * Receives LocationSharingFragment.BROADCAST from the 5 s alarm and keeps UpdateLocationService
 * running while location sharing is on, setting the alarm again for 5 s later each time.
 */
public class CheckReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (LocalVariablesEngine.getInstance(context).isEnableLocationSharing()) {
            context.startService(new Intent(context, UpdateLocationService.class));
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setExact(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 5000, PendingIntent.getBroadcast(context, 0, new Intent(LocationSharingFragment.BROADCAST), 0));
        }
    }
}
