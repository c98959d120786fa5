/*
 * These Robolectric tests sign in through AppTestSupport and drive the vehicle list in
 * MainActivity: its rows, the commands dialog, the search box and the mini map. They then check
 * what the screen, toasts, snackbars, backend log and running threads show. open must run first in
 * each test, because it sets the controller, main and list fields that every other helper reads.
 * Rows are found by their shown name, so names() is the lookup that row() and commands() rely on.
 */
package com.mivafen.ats.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkDispatcher;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.mivafen.ats.AppTestSupport;
import com.mivafen.ats.R;
import com.mivafen.ats.activities.MainActivity;
import com.mivafen.ats.api.ApiRequests;
import com.mivafen.ats.models.CurrentUser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * names() reads only the RecyclerView's attached children. A tall screen keeps all three rows laid
 * out; on a short one, rows off screen would be missing from names() and row().
 */
@Config(qualifiers = "h1200dp") // room for every row
public class VehiclesFragmentTest extends AppTestSupport {
    /**
     * Set by open. searchBeforeTheFirstListLeavesItEmpty sets main and list itself and leaves this
     * field unset.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private RecyclerView list;

    /**
     * Returns only once the list shows at least one row, so a test can read names() at once
     * without waiting.
     */
    private void open(String customer, String user, String password) {
        controller = signIn(customer, user, password);
        main = controller.get();
        list = main.findViewById(R.id.fragmentVehiclesRecyclerView);
        waitFor(() -> !names().isEmpty());
    }

    /** The vehicle names the list shows, top to bottom. */
    private List<String> names() {
        // Children come in layout order, so index i here is the same index that row() passes to
        // getChildAt.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.itemVehicleName)).getText().toString());
        return names;
    }

    private View row(String name) {
        // For a name that is not shown, indexOf gives -1 and ViewGroup.getChildAt gives null, so
        // the caller fails with a NullPointerException rather than getting a wrong row.
        return list.getChildAt(names().indexOf(name));
    }

    /** Opens the commands dialog from the vehicle's row. */
    private Dialog commands(String name) {
        row(name).findViewById(R.id.itemVehicleCommands).performClick();
        // This is the dialog that the click just opened, because it is the most recently shown
        // one.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private Fragment shown(int container) {
        return main.getSupportFragmentManager().findFragmentById(container);
    }

    /** The mini map, once it shows its marker. */
    private GoogleMap miniMap() {
        // A one-element array lets the async callback hand the map out of the lambda.
        GoogleMap[] map = new GoogleMap[1];
        // First waits until the map fragment sits in its container, so the cast on the next line
        // cannot fail.
        waitFor(() -> shown(R.id.fragmentVehiclesMapContainer) instanceof SupportMapFragment);
        ((SupportMapFragment) shown(R.id.fragmentVehiclesMapContainer)).getMapAsync(m -> map[0] = m);
        // getMapAsync delivers its map later, so this waits for the map and also for the marker
        // the app places on it.
        waitFor(() -> map[0] != null && !map[0].getMarkers().isEmpty());
        return map[0];
    }

    private String snackbar() {
        TextView text = main.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        // Null when no snackbar is on screen.
        return text == null ? null : text.getText().toString();
    }

    /** Whether a refresh thread of the given fragment (a pattern of class names) still runs. */
    private static boolean refreshThreadAlive(String fragment) {
        // The name parameter is used inside a regex group, so "A|B" matches a nested Update…Thread
        // class of either fragment in the fragments package.
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getClass().getName().matches("com\\.mivafen\\.ats\\.fragments\\.(" + fragment + ")\\$Update\\w*Thread"));
    }

    private static long volleyDispatchers() {
        // A newly started Volley RequestQueue adds its own NetworkDispatcher threads, so a count
        // that stays the same shows that no new queue was made.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    /** waitFor, with room for the list's own 15 s refresh period. */
    private static void waitLong(BooleanSupplier condition) {
        // Passes if any of three waitFor rounds succeeds. The errors of rounds 0 and 1 are dropped
        // and the third is rethrown, so the wait is three times waitFor's span.
        for (int i = 0; ; i++) {
            try {
                waitFor(condition);
                return;
            } catch (AssertionError e) {
                if (i == 2) throw e;
            }
        }
    }

    @Test
    public void listLoadsRefreshesByItselfAndPutsPinnedFirst() {
        open("demo", "ayse", "filo123");
        // Before any pin, the demo account's list comes in this order.
        assertEquals(List.of("34 ABC 12", "06 DEF 34", "35 GHI 56"), names());
        assertEquals(View.GONE, main.findViewById(R.id.fragmentVehiclesProgressBar).getVisibility());

        Dialog dialog = commands("35 GHI 56");
        assertEquals("35 GHI 56", text(dialog, R.id.dialogCommandsVehicleName));
        assertEquals(main.getString(R.string.dialogCommandsPinToTop), text(dialog, R.id.dialogCommandsPinOrUnpin));
        dialog.findViewById(R.id.dialogCommandsPinOrUnpin).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(main.getString(R.string.messageVehiclePinned), ShadowToast.getTextOfLatestToast());
        // The pin mark shows on the row before the order changes. The move to the top waits for
        // the next periodic refresh, which is why the check below uses waitLong.
        waitFor(() -> row("35 GHI 56").findViewById(R.id.itemVehiclePinned).getVisibility() == View.VISIBLE);
        // the list's own thread asks again, and the pinned vehicle comes first
        waitLong(() -> names().get(0).equals("35 GHI 56"));

        dialog = commands("35 GHI 56");
        // The same dialog button now reads Unpin, because the vehicle is pinned.
        assertEquals(main.getString(R.string.dialogCommandsUnpin), text(dialog, R.id.dialogCommandsPinOrUnpin));
        dialog.findViewById(R.id.dialogCommandsPinOrUnpin).performClick();
        assertEquals(main.getString(R.string.messageVehicleUnpinned), ShadowToast.getTextOfLatestToast());
        // updating a location reloads the list at once
        commands("06 DEF 34").findViewById(R.id.dialogCommandsUpdateLocation).performClick();
        // Only a plain waitFor is used here: the original order must come back without waiting for
        // a periodic refresh.
        waitFor(() -> names().equals(List.of("34 ABC 12", "06 DEF 34", "35 GHI 56")));
    }

    @Test
    public void searchShowsMatchingNamesAndClosingShowsAll() {
        open("demo", "ayse", "filo123");
        View box = main.findViewById(R.id.searchVehicleBox);
        // The search box starts hidden; the toolbar button toggles it.
        assertEquals(View.GONE, box.getVisibility());
        main.findViewById(R.id.toolbarSearch).performClick();
        assertEquals(View.VISIBLE, box.getVisibility());
        EditText input = main.findViewById(R.id.inputVehicleSearch);
        // "Abc 1" must match "34 ABC 12", so the test requires a match that ignores case and can
        // hit part of a name.
        input.setText("Abc 1");
        // The search runs on the keyboard's search action, not as the text is typed.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> names().equals(List.of("34 ABC 12")));

        // A second tap on the toolbar button hides the box, clears the input and brings back all
        // three vehicles.
        main.findViewById(R.id.toolbarSearch).performClick();
        assertEquals(View.GONE, box.getVisibility());
        assertEquals("", input.getText().toString());
        waitFor(() -> names().size() == 3);
    }

    @Test
    public void tappingARowOpensItsMiniMapAndTappingAgainClosesIt() {
        open("demo", "ayse", "filo123");
        row("34 ABC 12").performClick();
        GoogleMap map = miniMap();
        // Exactly one marker: the tapped vehicle's own, with the icon, rotation and latitude
        // checked below.
        assertEquals(1, map.getMarkers().size());
        Marker marker = map.getMarkers().get(0);
        assertEquals(R.mipmap.green_map_marker_new, marker.getOptions().getIcon().getResourceId());
        assertEquals(75f, marker.getOptions().getRotation(), 0);
        assertEquals(40.999, marker.getPosition().latitude, 1e-9);
        View container = main.findViewById(R.id.fragmentVehiclesMapContainer);
        // The row must end up below the container's bottom edge, including its current
        // translation, so the map is not drawn over the list.
        waitFor(() -> row("34 ABC 12").getTop() >= container.getBottom() + container.getTranslationY());

        row("34 ABC 12").performClick();
        waitFor(() -> shown(R.id.fragmentVehiclesMapContainer) == null);
        assertEquals(0, list.getPaddingTop());
        // the container stays shrunk once its animation is over
        Animation shrink = container.getAnimation();
        // Starting the animation at 0 and sampling it at 1000 ms gives the transform the container
        // keeps at that point. A Y scale of 0 means it is still fully collapsed.
        shrink.setStartTime(0);
        Transformation end = new Transformation();
        shrink.getTransformation(1000, end);
        float[] matrix = new float[9];
        end.getMatrix().getValues(matrix);
        assertEquals(0f, matrix[Matrix.MSCALE_Y], 0f);
    }

    @Test
    public void yachtMarkerAndDoubleTapOnMiniMapOpensTheFullMap() {
        // Another account whose vehicle is a yacht, so the marker uses the yacht icon.
        open("marina", "kaptan", "deniz456");
        row("Mavi Yolcu").performClick();
        Marker marker = miniMap().getMarkers().get(0);
        assertEquals(R.mipmap.adyk_yacht_green_icon, marker.getOptions().getIcon().getResourceId());
        assertEquals(190f, marker.getOptions().getRotation(), 0);

        View mapView = shown(R.id.fragmentVehiclesMapContainer).getView();
        String hint = main.getString(R.string.please_double_tap_on_map);
        // Each of the first two single taps shows the double-tap hint snackbar instead of opening
        // the full map.
        for (int i = 0; i < 2; i++) {
            mapView.performClick();
            waitFor(() -> hint.equals(snackbar()));
        }
        // a single tap now only opens the double tap window
        mapView.performClick();
        waitFor(() -> true);
        // That tap alone leaves the vehicle list in place.
        assertTrue(shown(R.id.fragmentContent) instanceof VehiclesFragment);
        // taps in a row: one within the window of the one before opens the full map
        waitFor(() -> {
            if (shown(R.id.fragmentContent) instanceof MapFragment) return true;
            mapView.performClick();
            return false;
        });
        // The full map shows the chosen vehicle's name as the toolbar title.
        assertEquals("Mavi Yolcu", ((TextView) main.findViewById(R.id.textViewToolbarTitle)).getText().toString());
    }

    @Test
    public void commandsReachTheBackend() {
        open("demo", "ayse", "filo123");
        commands("34 ABC 12").findViewById(R.id.dialogCommandsUpdateLocation).performClick();
        // The log line and the toast are checked in one condition, so both must hold at the same
        // time.
        waitFor(() -> logged("vehicleid=12 requestid=501 parameter= -> 200 updated")
                && main.getString(R.string.command_send_vehicles_fragment).equals(ShadowToast.getTextOfLatestToast()));
        // Taken after the first command has run, so the count includes whatever queue that command
        // started.
        long dispatchers = volleyDispatchers();
        // The same button sends 502 and then 503, switching fast tracking on and then off.
        commands("34 ABC 12").findViewById(R.id.dialogCommandsRequestFastTracking).performClick();
        waitFor(() -> logged("vehicleid=12 requestid=502 parameter= -> 200 fast on"));
        commands("34 ABC 12").findViewById(R.id.dialogCommandsRequestFastTracking).performClick();
        waitFor(() -> logged("vehicleid=12 requestid=503 parameter= -> 200 fast off"));

        // Each row gives the password typed, the tail of the backend log line and the toast
        // expected: a wrong password first, then the right one.
        String[][] tries = {{"nope", "400 Wrong password", main.getString(R.string.Wrong_password)},
                {"filo123", "200 locked", main.getString(R.string.command_send_vehicles_fragment)}};
        for (String[] attempt : tries) {
            commands("34 ABC 12").findViewById(R.id.dialogCommandsStopEngine).performClick();
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) ask.findViewById(R.id.edittext)).setText(attempt[0]);
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The typed password is logged as *** whether it is right or wrong.
            waitFor(() -> logged("vehicleid=12 requestid=705 parameter=*** -> " + attempt[1])
                    && attempt[2].equals(ShadowToast.getTextOfLatestToast()));
        }
        commands("34 ABC 12").findViewById(R.id.dialogCommandsRunEngine).performClick();
        waitFor(() -> logged("vehicleid=12 requestid=706 parameter= -> 200 unlocked"));
        // the commands share one request queue
        assertEquals(dispatchers, volleyDispatchers());
    }

    @Test
    public void failedCommandsSaySo() throws Exception {
        open("demo", "ayse", "filo123");
        // With the backend stopped, a command fails to connect and the app shows the no_internet
        // toast.
        backend.stop();
        commands("34 ABC 12").findViewById(R.id.dialogCommandsUpdateLocation).performClick();
        waitFor(() -> main.getString(R.string.no_internet).equals(ShadowToast.getTextOfLatestToast()));
        // an answer that is no reply to the command
        ApiRequests.POST_REQUEST = heldServer("busy", new CountDownLatch(0)) + "/request/send";
        commands("34 ABC 12").findViewById(R.id.dialogCommandsUpdateLocation).performClick();
        waitFor(() -> main.getString(R.string.UNKNOW_ERROR).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void searchBeforeTheFirstListLeavesItEmpty() {
        Intent intent = login("demo", "ayse", "filo123");
        // The backend stops before the main screen opens, so the first list load can never
        // succeed.
        backend.stop();
        main = mainScreen(intent).get();
        list = main.findViewById(R.id.fragmentVehiclesRecyclerView);
        main.findViewById(R.id.toolbarSearch).performClick();
        EditText input = main.findViewById(R.id.inputVehicleSearch);
        input.setText("abc");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A search with no loaded list leaves the list empty and raises no error; nothing is
        // awaited here.
        assertTrue(names().isEmpty());
    }

    @Test
    public void commandsThatStayInTheApp() {
        open("demo", "ayse", "filo123");
        Dialog dialog = commands("06 DEF 34");
        dialog.findViewById(R.id.dialogCommandsStopEngine).performClick();
        AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
        // Stop engine on this vehicle only shows a notice with a neutral button and no password
        // prompt.
        assertEquals("Aracınızda bloke özelliği bulunmuyor", ((TextView) box.findViewById(android.R.id.message)).getText().toString());
        box.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        dialog.findViewById(R.id.dialogCommandsCancel).performClick();
        assertFalse(dialog.isShowing());
        // Neither the notice nor Cancel sent any command to the backend.
        assertFalse(logged("/request/send"));

        commands("35 GHI 56").findViewById(R.id.dialogCommandsLocationReport).performClick();
        waitFor(() -> shown(R.id.fragmentContent) instanceof LocationReportFragment);
        // The report screen opens with the chosen vehicle already selected.
        assertEquals("35 GHI 56", ((TextView) main.findViewById(R.id.fragmentLocationReportTextViewSelectVehicle)).getText().toString());
    }

    @Test
    public void endedSessionShowsTheMessageAndStopsRefreshing() throws Exception {
        open("demo", "ayse", "filo123");
        assertTrue(refreshThreadAlive("VehiclesFragment"));
        // Ends the session on the server directly, so the app still holds a session id the server
        // no longer knows.
        HttpURLConnection logout = (HttpURLConnection) new URL(ApiRequests.POST_REQUEST_LOGOUT).openConnection();
        logout.setDoOutput(true);
        try (OutputStream out = logout.getOutputStream()) {
            out.write(("{\"sessionid\":\"" + CurrentUser.getInstance(main).getSessionId() + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, logout.getResponseCode());
        // a tap restarts the refreshing, which asks at once
        row("34 ABC 12").performClick();
        // The server's error text reaches the user as a snackbar.
        waitFor(() -> "Session not found".equals(snackbar()));
        assertTrue(logged("POST /vehicles session="));
        assertEquals(View.GONE, main.findViewById(R.id.fragmentVehiclesProgressBar).getVisibility());
        // waitLong, because the refresh thread may only notice the ended session within its
        // refresh period.
        waitLong(() -> !refreshThreadAlive("VehiclesFragment"));
    }
}
