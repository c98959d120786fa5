/*
 * Tests for the location sharing switch, which starts and stops UpdateLocationService and a
 * repeating check. They also cover the location request sent for each fix, permission requests
 * after recreation, and the settings shortcut. The shadow application records the services started
 * and stopped, the receivers and the permission requests, and the shadow AlarmManager holds the
 * scheduled alarms. Robolectric does not run a started service by itself, so startSharing builds
 * one from the captured intent before fixes are fed in through the shadow LocationManager.
 */
package com.mivafen.ats.fragments;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.mivafen.ats.AppTestSupport;
import com.mivafen.ats.R;
import com.mivafen.ats.activities.MainActivity;
import com.mivafen.ats.receivers.CheckReceiver;
import com.mivafen.ats.services.UpdateLocationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.time.Instant;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocationSharingFragmentTest extends AppTestSupport {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Kept so that tests can recreate or pause the activity after openSharing.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /** Signs in and opens the location sharing section; returns its switch. */
    private SwitchCompat openSharing() {
        main = (controller = signIn("demo", "ayse", "filo123")).get();
        main.findViewById(R.id.navViewLayoutLocationSharing).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main.findViewById(R.id.fragmentLocationSharingEnableSwitch);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Turns sharing on with the permission given and runs the service the switch starts. */
    private ServiceController<UpdateLocationService> startSharing() {
        // Both location permissions are granted before the click, so the service can receive
        // fixes.
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        openSharing().performClick();
        Intent started = shadowApp.getNextStartedService();
        assertEquals(UpdateLocationService.class.getName(), started.getComponent().getClassName());
        // The service is built from the very intent the switch started, then created and given one
        // start command with flags 0 and start id 1.
        return Robolectric.buildService(UpdateLocationService.class, started).create().startCommand(0, 1);
    }

    private static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The speed of 12.5 and course of 90 reappear as speed and course in the expected request
        // line.
        location.setSpeed(12.5f);
        location.setBearing(90f);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
    }

    @Test
    public void switchOnAsksPermissionStartsServiceAndAlarmAndIsKept() throws Exception {
        SwitchCompat enable = openSharing();
        assertFalse(enable.isChecked());
        enable.performClick();
        // Without granted permission, the click asks for fine location, yet it still starts the
        // service and schedules the alarm.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(UpdateLocationService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The first alarm has trigger time 0, which is already past, so it fires at once.
        assertEquals(0, alarm.getTriggerAtMs());
        // The alarm's broadcast reaches CheckReceiver, which starts the service again and sets
        // the alarm for 5 s later.
        assertTrue(shadowApp.getRegisteredReceivers().stream().anyMatch(r -> r.getBroadcastReceiver() instanceof CheckReceiver
                && r.getIntentFilter().hasAction(LocationSharingFragment.BROADCAST)));
        // Sending the alarm's intent and idling delivers the broadcast to the registered
        // CheckReceiver.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UpdateLocationService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm next = alarms().getNextScheduledAlarm();
        // The next alarm is due about 5 s from now, with 1 s of tolerance. Its interval is 0, so
        // each run of the receiver schedules the next one-shot alarm.
        assertEquals(System.currentTimeMillis() + 5000, next.getTriggerAtMs(), 1000);
        assertEquals(0, next.getIntervalMs());

        main.findViewById(R.id.navViewLayoutVehicles).performClick();
        main.findViewById(R.id.navViewLayoutLocationSharing).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Leaving the section and coming back shows the switch still on, so its state is kept
        // outside the fragment.
        assertTrue(((SwitchCompat) main.findViewById(R.id.fragmentLocationSharingEnableSwitch)).isChecked());
    }

    @Test
    public void switchOnAfterTheScreenIsRecreatedAsksThroughTheNewOne() {
        SwitchCompat enable = openSharing();
        // Turning the switch on and then off leaves a permission request from the first activity
        // behind.
        enable.performClick();
        enable.performClick();
        controller.recreate();
        main = controller.get();
        main.findViewById(R.id.navViewLayoutLocationSharing).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((SwitchCompat) main.findViewById(R.id.fragmentLocationSharingEnableSwitch)).performClick();
        // The request is read from the new activity, so it must have been made through the
        // recreated screen.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void eachFixReachesTheBackendWithTheBatteryAndTheTimeInUtc() {
        // Level 40 on a scale of 50 is 80 percent, which the request sends as battery_level=80
        // along with the charging state.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        TimeZone zone = TimeZone.getDefault();
        // With the default zone at GMT+3, a timestamp written in local time would parse three
        // hours away from now and fail the 60 s bound below.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        try {
            startSharing();
            fix(41.0082, 28.9784);
            String sent = "POST /location/android user=ayse latitude=41.0082 longitude=28.9784 speed=12.5 course=90"
                    + " battery_state=charging battery_level=80 timestamp=";
            waitFor(() -> logged(sent));
            String line;
            synchronized (backend.log) {
                line = backend.log.stream().filter(l -> l.startsWith(sent)).findFirst().get();
            }
            // The timestamp is the text between the expected prefix and the " -> 200" that follows
            // it in the log line.
            Instant time = Instant.parse(line.substring(sent.length(), line.indexOf(" -> 200")));
            assertTrue(Math.abs(Duration.between(Instant.now(), time).getSeconds()) < 60);
        } finally {
            // The default zone is put back even if an assert fails, so later tests run in the
            // original zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void switchOffStopsTheServiceAndTheAlarm() {
        ServiceController<UpdateLocationService> service = startSharing();
        ((SwitchCompat) main.findViewById(R.id.fragmentLocationSharingEnableSwitch)).performClick();
        // Switching off stops the service, cancels the alarm and unregisters CheckReceiver.
        assertEquals(UpdateLocationService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertNull(alarms().getNextScheduledAlarm());
        assertTrue(shadowApp.getRegisteredReceivers().stream().noneMatch(r -> r.getBroadcastReceiver() instanceof CheckReceiver));
        // As the system does on stopService: the service is destroyed and stops listening.
        service.destroy();
        // This fix arrives after the service is gone, so it must not produce a request.
        fix(40.0, 29.0);
        main.findViewById(R.id.navViewLayoutLocationSharing).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((SwitchCompat) main.findViewById(R.id.fragmentLocationSharingEnableSwitch)).isChecked());
        // A later request (the check-in of a pause) arrives while no location was sent.
        controller.pause();
        waitFor(() -> logged("POST /checkin"));
        assertFalse(logged("/location/android"));
    }

    @Test
    public void settingsIconOpensTheAppsSettingsPage() {
        openSharing();
        View settings = main.findViewById(R.id.imageViewSettingsIconToolbar);
        assertEquals(View.VISIBLE, settings.getVisibility());
        settings.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The settings page is opened for this app's own package.
        assertEquals("package:com.mivafen.ats", intent.getDataString());
    }
}
