/*
 * Turns background location sharing on and off with a switch whose start state comes from the
 * saved LocalVariablesEngine flag. Turning it on requests location permissions and, if sharing was
 * off, registers CheckReceiver on the application context for BROADCAST, starts
 * UpdateLocationService and sets an exact alarm that sends that broadcast. Turning it off stops
 * the service, cancels the alarm and unregisters the receiver. Either way the new state is saved.
 * The toolbar settings icon opens the app's settings.
 */
package com.mivafen.ats.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.mivafen.ats.R;
import com.mivafen.ats.engines.IntentEngine;
import com.mivafen.ats.engines.LocalVariablesEngine;
import com.mivafen.ats.engines.PermissionsEngine;
import com.mivafen.ats.receivers.CheckReceiver;
import com.mivafen.ats.services.UpdateLocationService;

public class LocationSharingFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {

    private final int layout = R.layout.fragment_location_sharing;
    private boolean isLocationEnabled;
    private SwitchCompat fragmentLocationSharingEnableSwitch;
    /**
     * Action shared by the alarm's intent and the receiver's filter; both branches build an intent
     * with it so the cancelled alarm matches the one set.
     */
    public static final String BROADCAST = "mivafen.broadcast";
    /**
     * Registered on the application while sharing is on, so it outlives this screen and is
     * unregistered when sharing is turned off.
     */
    private static CheckReceiver checkReceiver;

    @Override
    protected int getFragmentLayout() {
        return layout;
    }

    @Override
    protected void initFragmentsViews(View view) {
        // The saved state is applied before the listener is attached, so restoring it does not
        // fire onCheckedChanged and start sharing again.
        fragmentLocationSharingEnableSwitch.setChecked(isLocationEnabled);
        fragmentLocationSharingEnableSwitch.setOnCheckedChangeListener(this);
        getActivity().findViewById(R.id.imageViewSettingsIconToolbar).setOnClickListener(this);
    }

    @Override
    protected void attachFragmentsViews(View view) {
        // Read at attach so initFragmentsViews can show the saved state.
        isLocationEnabled = LocalVariablesEngine.getInstance(getContext()).isEnableLocationSharing();
        fragmentLocationSharingEnableSwitch = view.findViewById(R.id.fragmentLocationSharingEnableSwitch);
        // The first matching state wins: a checked switch gets the activated colour, and disabled
        // or other unchecked switches get the line colour.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{}
                },
                new int[]{
                        getResources().getColor(R.color.locationSharingFragmentSwitchTrackTintActivated),
                        getResources().getColor(R.color.contactUsFragmentBottomLineColor),
                        getResources().getColor(R.color.contactUsFragmentBottomLineColor),
                }
        );
        fragmentLocationSharingEnableSwitch.setTrackTintList(colorStateList);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imageViewSettingsIconToolbar) {
            IntentEngine.getInstance(getActivity()).openDefaultApplicationSettings();
        }
    }

    public static BaseFragment newInstance() {
        return new LocationSharingFragment();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Intent intent = new Intent(BROADCAST);
        // Same action and request code 0 on every call, so the PendingIntent built in the off
        // branch equals the one the alarm was set with and cancel removes it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        if (isChecked) {
            PermissionsEngine.getInstance(getActivity()).requestLocationPermissions();
            // The saved flag guards against a second on event registering another receiver and
            // starting the service again.
            if (!LocalVariablesEngine.getInstance(getActivity()).isEnableLocationSharing()) {
                checkReceiver = new CheckReceiver();
                getContext().getApplicationContext().registerReceiver(checkReceiver, new IntentFilter(BROADCAST));
                getContext().startService(new Intent(getActivity(), UpdateLocationService.class));
                // The alarm fires right away because its trigger time of 0 is already past, and
                // CheckReceiver sets it again 5000 ms, or 5 s, later each time; a repeating alarm
                // can't be shorter than a minute.
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, 0, pendingIntent);
            }
        } else {
            // Stopping the service and cancelling the alarm end both the updates and the alarm
            // chain that CheckReceiver keeps going.
            getContext().stopService(new Intent(getActivity(), UpdateLocationService.class));
            alarmManager.cancel(pendingIntent);
            // The static receiver is null when it was not registered here, and unregistering an
            // unknown receiver would throw.
            if (checkReceiver != null) getContext().getApplicationContext().unregisterReceiver(checkReceiver);
            checkReceiver = null;
        }
        // Saved after the branches, so the "already enabled" check above still sees the previous
        // state.
        LocalVariablesEngine.getInstance(getActivity()).enableLocationSharing(isChecked);
    }
}
