/*
 * Tests for the location report flow: choosing a vehicle and a date range, requesting the route
 * points, the empty result, and the route map with its step, play, pause and stop controls.
 * Helpers find the fragment in the content container and read RecyclerView rows after a manual
 * layout. They also drive the date and time dialogs and fetch the GoogleMap through getMapAsync.
 * Vehicle 0 on 9 March is the case with six points and 11 March the case with none; the expected
 * dates, positions and descriptions follow from those two answers of the test backend.
 */
package com.mivafen.ats.fragments;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mivafen.ats.AppTestSupport;
import com.mivafen.ats.R;
import com.mivafen.ats.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LocationReportTest extends AppTestSupport {
    private MainActivity main;

    private Fragment shown() {
        // Used to wait for a screen change, since every section and detail screen replaces this
        // container.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContent);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The row at a position of the shown list, once it is loaded and laid out; null before. */
    private View row(int listId, int position) {
        RecyclerView list = main.findViewById(listId);
        // Returns null while the list, its adapter or the wanted position is not there yet, so
        // callers can poll with waitFor.
        if (list == null || list.getAdapter() == null || list.getAdapter().getItemCount() <= position) return null;
        // The list is measured and laid out by hand at 480 by 4000 px so holders get bound for the
        // first rows. Without a layout pass, findViewHolderForAdapterPosition finds no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private String rowText(int listId, int position, int id) {
        // Callers must have waited for the row first, because a null row here throws.
        return ((TextView) row(listId, position).findViewById(id)).getText().toString();
    }

    private void openForm() {
        main = signIn("demo", "ayse", "filo123").get();
        main.findViewById(R.id.navViewLayoutLocationReport).performClick();
        waitFor(() -> shown() instanceof LocationReportFragment && shown().getView() != null);
    }

    private void chooseVehicle(int position) {
        main.findViewById(R.id.fragmentLocationReportLayoutSelectVehicle).performClick();
        // The vehicle list is loaded from the backend, so the row is awaited before it is clicked.
        waitFor(() -> row(R.id.fragmentLocationReportSelectVehicleRecyclerView, position) != null);
        row(R.id.fragmentLocationReportSelectVehicleRecyclerView, position).performClick();
        // Picking a row returns to the form, and the next step needs the form's view in place.
        waitFor(() -> shown() instanceof LocationReportFragment && shown().getView() != null);
    }

    /** Clicks a date field, then picks the day (month from 0) and the time in the two dialogs. */
    private void pick(int field, int year, int month, int day, int hour, int minute) {
        main.findViewById(field).performClick();
        // The click opens the date dialog first. The month here counts from 0, so 2 means March.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time dialog appears only after the date has been confirmed.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting until the time dialog is dismissed keeps the next pick from finding this dialog
        // as the latest one.
        waitFor(() -> !time.isShowing());
    }

    /** Vehicle 12 over 9 March 2026 (six route points), then the report button. */
    private void reportTheNinth() {
        // Position 0 is the vehicle the request below sends as vehicleid=12.
        chooseVehicle(0);
        pick(R.id.fragmentLocationReportTextViewStartDate, 2026, 2, 9, 0, 0);
        pick(R.id.fragmentLocationReportTextViewEndDate, 2026, 2, 9, 23, 59);
        main.findViewById(R.id.textViewToolbarButton).performClick();
        // A bound row at position 5 means all six points are listed.
        waitFor(() -> row(R.id.fragmentLocationReportLocationPointsRecyclerView, 5) != null);
    }

    private GoogleMap map() {
        waitFor(() -> shown() instanceof LocationReportMapFragment && shown().getView() != null);
        // The map is handed over in a callback, so a one-element array holds it until waitFor sees
        // it set.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) shown().getChildFragmentManager().findFragmentById(R.id.fragmentLocationReportFragmentMap))
                .getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /** Whether the map's playback task is at work on some thread. */
    private static boolean playing() {
        // Matches any thread whose stack is inside doInBackground of a class named with the
        // $PlayTask suffix, in whatever outer class it sits.
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(f -> f.getClassName().endsWith("$PlayTask") && f.getMethodName().equals("doInBackground"));
    }

    @Test
    public void formChoosesAVehicleAndShowsThePickedDates() {
        openForm();
        // Before a vehicle is chosen, the label shows the placeholder string.
        assertEquals(main.getString(R.string.fragmentLocationReportSelectVehicle), text(R.id.fragmentLocationReportTextViewSelectVehicle));
        main.findViewById(R.id.fragmentLocationReportLayoutSelectVehicle).performClick();
        waitFor(() -> row(R.id.fragmentLocationReportSelectVehicleRecyclerView, 2) != null);
        // The test backend lists three vehicles for this account.
        assertEquals(3, ((RecyclerView) main.findViewById(R.id.fragmentLocationReportSelectVehicleRecyclerView)).getAdapter().getItemCount());
        assertEquals("06 DEF 34", rowText(R.id.fragmentLocationReportSelectVehicleRecyclerView, 1, R.id.itemSelectVehicleName));
        assertEquals("Ankara", rowText(R.id.fragmentLocationReportSelectVehicleRecyclerView, 1, R.id.itemSelectVehicleGroup));
        row(R.id.fragmentLocationReportSelectVehicleRecyclerView, 1).performClick();
        waitFor(() -> shown() instanceof LocationReportFragment && shown().getView() != null);
        assertEquals("06 DEF 34", text(R.id.fragmentLocationReportTextViewSelectVehicle));

        // Month index 2 is shown as 3: day and month are not padded, and hours and minutes are
        // padded to two digits.
        pick(R.id.fragmentLocationReportTextViewStartDate, 2026, 2, 9, 7, 5);
        pick(R.id.fragmentLocationReportTextViewEndDate, 2026, 2, 10, 18, 30);
        assertEquals("9.3.2026 07:05", text(R.id.fragmentLocationReportTextViewStartDate));
        assertEquals("10.3.2026 18:30", text(R.id.fragmentLocationReportTextViewEndDate));
    }

    @Test
    public void reportNeedsAVehicleThenListsItsPointsInTheRange() {
        openForm();
        // Without a chosen vehicle, the report button only toasts. The form stays, and no report
        // request is sent.
        main.findViewById(R.id.textViewToolbarButton).performClick();
        waitFor(() -> "Rapor al\u0131nacak arac\u0131 se\u00e7mediniz.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown() instanceof LocationReportFragment);
        assertFalse(logged("/report"));

        reportTheNinth();
        // The request writes the month without padding, so 2026, index 2, day 9 becomes 2026-3-9.
        assertTrue(logged("POST /report user=ayse vehicleid=12 startdate=2026-3-9 00:00 enddate=2026-3-9 23:59 -> 200 points=6"));
        int list = R.id.fragmentLocationReportLocationPointsRecyclerView;
        assertEquals(6, ((RecyclerView) main.findViewById(list)).getAdapter().getItemCount());
        // The list shows the point date just as the backend sent it.
        assertEquals("2026-03-09T08:00:00", rowText(list, 0, R.id.itemLocationPointDate));
        assertEquals("Kontak Kapal\u0131", rowText(list, 5, R.id.itemLocationPointDescription));
        // Once points are listed, the toolbar button turns into the map button.
        assertEquals(View.VISIBLE, main.findViewById(R.id.textViewToolbarButton).getVisibility());
        assertEquals(main.getString(R.string.mapButton), text(R.id.textViewToolbarButton));
    }

    @Test
    public void rangeWithoutPointsShowsTheEmptyViewWhoseButtonGoesBack() {
        openForm();
        chooseVehicle(0);
        pick(R.id.fragmentLocationReportTextViewStartDate, 2026, 2, 11, 0, 0);
        pick(R.id.fragmentLocationReportTextViewEndDate, 2026, 2, 11, 23, 59);
        main.findViewById(R.id.textViewToolbarButton).performClick();
        // A range with no points shows the empty data view rather than a list.
        waitFor(() -> main.findViewById(R.id.emptyDataViewLayout) != null
                && main.findViewById(R.id.emptyDataViewLayout).getVisibility() == View.VISIBLE);
        assertTrue(logged("/report user=ayse vehicleid=12 startdate=2026-3-11 00:00 enddate=2026-3-11 23:59 -> 200 points=0"));
        // With no points there is nothing to map, so the toolbar button is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.textViewToolbarButton).getVisibility());
        main.findViewById(R.id.emptyDataViewActionButton).performClick();
        waitFor(() -> shown() instanceof LocationReportFragment && shown().getView() != null);
        // The action button goes back to the form with the vehicle still chosen.
        assertEquals("34 ABC 12", text(R.id.fragmentLocationReportTextViewSelectVehicle));
    }

    @Test
    public void mapShowsTheRouteAPointAndStepsPlaysPausesAndStops() {
        openForm();
        reportTheNinth();
        main.findViewById(R.id.textViewToolbarButton).performClick();
        GoogleMap map = map();
        // Opened from the list's map button, the map draws the whole route of six points and no
        // marker.
        assertTrue(map.getMarkers().isEmpty());
        assertEquals(1, map.getPolylines().size());
        assertEquals(6, map.getPolylines().get(0).getPoints().size());

        main.onBackPressed();
        waitFor(() -> row(R.id.fragmentLocationReportLocationPointsRecyclerView, 3) != null);
        // Opening the map from the fourth point places a marker there, rotated by that point's
        // course, 70. The route is cut to points 0 to 3, which is why it has four points.
        row(R.id.fragmentLocationReportLocationPointsRecyclerView, 3).performClick();
        map = map();
        Marker marker = map.getMarkers().get(0);
        assertEquals(new LatLng(40.9960, 29.0610), marker.getPosition());
        assertEquals(70f, marker.getOptions().getRotation(), 0);
        assertEquals(4, map.getPolylines().get(0).getPoints().size());

        // Next moves to point 4 and extends the route to five points; Previous undoes both.
        main.findViewById(R.id.fragmentLocationReportMapButtonNext).performClick();
        assertEquals("09.03.26, 08:40:00", text(R.id.currentPointDate));
        assertEquals("Seyir", text(R.id.currentPointDateDescription));
        assertEquals(new LatLng(40.9990, 29.0710), map.getMarkers().get(0).getPosition());
        assertEquals(5, map.getPolylines().get(0).getPoints().size());
        main.findViewById(R.id.fragmentLocationReportMapButtonPrevious).performClick();
        assertEquals("09.03.26, 08:30:00", text(R.id.currentPointDate));
        assertEquals("Duraklama", text(R.id.currentPointDateDescription));
        assertEquals(4, map.getPolylines().get(0).getPoints().size());

        // Play steps from point 3 to point 4, which shows the 08:40:00 date.
        main.findViewById(R.id.fragmentLocationReportMapButtonPlay).performClick();
        waitFor(() -> "09.03.26, 08:40:00".equals(text(R.id.currentPointDate)));
        // a second press while playing starts no second playback that pause would miss
        main.findViewById(R.id.fragmentLocationReportMapButtonPlay).performClick();
        main.findViewById(R.id.fragmentLocationReportMapButtonPause).performClick();
        // The task is awaited to end so the date checked below cannot advance afterwards.
        waitFor(() -> !playing());
        assertEquals("09.03.26, 08:40:00", text(R.id.currentPointDate));
        assertEquals(1, map.getMarkers().size());

        // Stop removes the marker, restores the full six-point route and hides the current point
        // panel.
        main.findViewById(R.id.fragmentLocationReportMapButtonStop).performClick();
        assertTrue(map.getMarkers().isEmpty());
        assertEquals(1, map.getPolylines().size());
        assertEquals(6, map.getPolylines().get(0).getPoints().size());
        assertEquals(View.GONE, main.findViewById(R.id.currentDataLayout).getVisibility());
    }
}
