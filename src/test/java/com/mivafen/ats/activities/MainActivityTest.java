/*
 * Robolectric tests that drive MainActivity after a sign-in through AppTestSupport. They cover the
 * navigation drawer rows, back navigation between sections and detail screens, activity
 * recreation, logout, and the check-in sent on pause. Each test starts from signIn, then clicks
 * views and either idles the main looper or polls with waitFor. It then checks the toolbar title,
 * the fragment back stack count, the activities started, and the lines recorded by the test
 * backend.
 */
package com.mivafen.ats.activities;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.firebase.messaging.FirebaseMessaging;
import com.mivafen.ats.AppTestSupport;
import com.mivafen.ats.R;
import com.mivafen.ats.models.CurrentUser;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestSupport {

    /**
     * Each test compares this toolbar text with a string resource to tell which section is on
     * screen.
     */
    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.textViewToolbarTitle)).getText().toString();
    }

    /** Robolectric draws no frames, so the drawer's slide is stepped here as drawing would. */
    private static void settle(DrawerLayout drawer) {
        // Sixty 16 ms steps give the slide nearly a second of looper time. Each step is followed
        // by computeScroll so the drawer's scroller advances as a drawn frame would move it. The
        // open and closed asserts depend on the slide finishing within this window.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    @Test
    public void drawerRowsOpenTheirSectionsAndCloseTheDrawer() {
        // The vehicles section is what a fresh sign-in shows, and the loop below comes back to it
        // last.
        MainActivity main = signIn("demo", "ayse", "filo123").get();
        assertEquals(main.getString(R.string.fragmentVehiclesToolbarTitleText), title(main));
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Each pair is a drawer row id and the toolbar title its section must show.
        int[][] rows = {
                {R.id.navViewLayoutLocationReport, R.string.fragmentLocationReportToolbarTitleText},
                {R.id.navViewLayoutLocationSharing, R.string.fragmentLocationSharingToolbarTitleText},
                {R.id.navViewLayoutContactUs, R.string.fragmentContactUsToolbarTitleText},
                {R.id.navViewLayoutVehicles, R.string.fragmentVehiclesToolbarTitleText}};
        for (int[] row : rows) {
            // The drawer is opened before every click because each row click is expected to close
            // it again, as the assert after the click checks.
            drawer.openDrawer(GravityCompat.START);
            settle(drawer);
            assertTrue(drawer.isDrawerOpen(GravityCompat.START));
            main.findViewById(row[0]).performClick();
            settle(drawer);
            assertEquals(main.getString(row[1]), title(main));
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        }
        // The start already holds one entry, and each of the four clicks adds one, which gives
        // five. Picking vehicles again pushes a new entry rather than popping back to the first
        // one.
        assertEquals(5, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void backPopsOneSectionAndDetailScreensShowToolbarBack() {
        ActivityController<MainActivity> controller = signIn("demo", "ayse", "filo123");
        MainActivity main = controller.get();
        View toolbarBack = main.findViewById(R.id.toolbarBack);
        main.findViewById(R.id.navViewLayoutLocationReport).performClick();
        // Idling runs the fragment transaction the click committed before any view is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, toolbarBack.getVisibility());
        // The select-vehicle screen is a detail screen of the report section, so the toolbar back
        // view must appear there.
        main.findViewById(R.id.fragmentLocationReportLayoutSelectVehicle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.fragmentLocationReportSelect_A_VehicleToolbarTitleText), title(main));
        assertEquals(View.VISIBLE, toolbarBack.getVisibility());

        // Toolbar back returns one level, to the report form, and hides itself again.
        toolbarBack.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.fragmentLocationReportToolbarTitleText), title(main));
        assertEquals(View.GONE, toolbarBack.getVisibility());
        // The system back pops the report section, leaving vehicles without finishing the
        // activity.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.fragmentVehiclesToolbarTitleText), title(main));
        assertFalse(main.isFinishing());
        // Vehicles is now the only entry left, so this press finishes the activity instead of
        // popping.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void recreatedScreenKeepsItsSectionsAndAddsNoOther() {
        ActivityController<MainActivity> controller = signIn("demo", "ayse", "filo123");
        controller.get().findViewById(R.id.navViewLayoutContactUs).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Recreating must restore the two saved entries. The count of two shows startup added no
        // further vehicles section on top.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity main = controller.get();
        assertEquals(2, main.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(main.getString(R.string.fragmentContactUsToolbarTitleText), title(main));
    }

    @Test
    public void logoutEndsTheSessionLeavesTheTopicAndShowsLogin() {
        MainActivity main = signIn("demo", "ayse", "filo123").get();
        main.findViewById(R.id.navViewLayoutLogout).performClick();
        // A one-element array lets the lambda keep the intent it finds while the poll repeats
        // until the login screen is started.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertTrue(logged("POST /logout user=ayse -> 200 ended"));
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        // Logout must also remove the Firebase topic subscription and clear the stored sign-in.
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("northtrack"));
        assertFalse(CurrentUser.getInstance(main).checkIfUserIsAlreadyLogin());
    }

    @Test
    public void pauseChecksInWithThePushToken() {
        ActivityController<MainActivity> controller = signIn("demo", "ayse", "filo123");
        // No check-in is sent by sign-in alone; only the pause below triggers one.
        assertFalse(logged("/checkin"));
        controller.pause();
        // The token comes from the same Firebase task result the app would read, so the expected
        // line can contain it.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        waitFor(() -> logged("POST /checkin installationid="));
        // The check-in body carries the app version, the locations and notifications flags, and
        // the push token.
        assertTrue(logged("app_version=6.13 locations=0 notifications=1 pushuser=" + token + " language="));
    }
}
