/*
 * Tests for the full-screen map of one vehicle, which is opened the way the vehicles list does for
 * a chosen entry. openMap reads the static vehiclesList of VehiclesFragment by reflection, lets a
 * test alter the chosen vehicle, and replaces the content with MapFragment at zoom 16. It then
 * waits for the GoogleMap and the chosen marker. The chosen marker is the untagged one, and the
 * other vehicles' markers carry their vehicle id as a tag. The tests cover marker icons and
 * refresh, showing the other vehicles, map types and tiles, and the share and navigate intents.
 */
package com.mivafen.ats.fragments;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ToggleButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.mivafen.ats.AppTestSupport;
import com.mivafen.ats.R;
import com.mivafen.ats.activities.MainActivity;
import com.mivafen.ats.models.Vehicle;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapFragmentTest extends AppTestSupport {
    private ActivityController<MainActivity> main;
    private MapFragment fragment;
    private GoogleMap map;

    /** Signs in, takes the vehicle from the list the vehicles screen loaded and opens the full map as its double tap does. */
    @SuppressWarnings("unchecked")
    private void openMap(String customer, String user, String password, String vehicleId, Consumer<Vehicle> before) throws Exception {
        main = signIn(customer, user, password);
        // field.get(null) only works because vehiclesList is static; it fills once the vehicles
        // screen has loaded after sign-in.
        Field field = VehiclesFragment.class.getDeclaredField("vehiclesList");
        field.setAccessible(true);
        waitFor(() -> {
            try {
                return !((List<Vehicle>) field.get(null)).isEmpty();
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        Vehicle vehicle = ((List<Vehicle>) field.get(null)).stream()
                .filter(v -> v.getVehicleId().equals(vehicleId)).findFirst().get();
        // Runs before the map opens, so a test can make the list entry differ from what the server
        // will answer.
        before.accept(vehicle);
        // The same tag as the sections is used so the map is found just as a normal navigation
        // would leave it.
        main.get().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContent, MapFragment.getInstance(16f, vehicle), BaseFragment.FRAGMENT_TAG)
                .addToBackStack(null).commit();
        waitFor(() -> main.get().getSupportFragmentManager().findFragmentByTag(BaseFragment.FRAGMENT_TAG) instanceof MapFragment);
        fragment = (MapFragment) main.get().getSupportFragmentManager().findFragmentByTag(BaseFragment.FRAGMENT_TAG);
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.fragmentMapView))
                .getMapAsync(m -> map = m);
        // Waits for the chosen marker as well as the map, because the marker is added once the map
        // is ready.
        waitFor(() -> map != null && selected() != null);
    }

    /** The chosen vehicle's marker: the one without a vehicle id tag. */
    private Marker selected() {
        return map.getMarkers().stream().filter(m -> m.getTag() == null).findFirst().orElse(null);
    }

    private List<Marker> others() {
        return map.getMarkers().stream().filter(m -> m.getTag() != null).collect(Collectors.toList());
    }

    private View view(int id) {
        return main.get().findViewById(id);
    }

    @Test
    public void markerIsDrawnAndRedrawnFromTheVehicleAnswer() throws Exception {
        // The list entry is older than the server's: idle, further north.
        openMap("demo", "ayse", "filo123", "12", v -> {
            v.setLatitude("41.5");
            v.setEngine("0");
        });
        Marker first = selected();
        assertEquals(41.5, first.getPosition().latitude, 1e-9);
        assertEquals(R.mipmap.red_map_marker_new, first.getOptions().getIcon().getResourceId());

        waitFor(() -> logged("POST /vehicle user=ayse vehicleid=12 -> 200"));
        // The vehicle answer replaces the marker object, so a different untagged marker is the
        // sign of the refresh.
        waitFor(() -> selected() != first);
        Marker moved = selected();
        assertEquals(40.999, moved.getPosition().latitude, 1e-9);
        assertEquals(29.071, moved.getPosition().longitude, 1e-9);
        assertEquals(75f, moved.getOptions().getRotation(), 0f);
        // The server answer has the engine running, so the icon turns green with rotation 75, and
        // the camera follows to the new position.
        assertEquals(R.mipmap.green_map_marker_new, moved.getOptions().getIcon().getResourceId());
        assertEquals("34 ABC 12", moved.getOptions().getTitle());
        assertEquals(40.999, map.getCameraPosition().target.latitude, 1e-9);
        // Replacing the marker must not leave the old untagged one behind.
        assertEquals(1, map.getMarkers().stream().filter(m -> m.getTag() == null).count());
    }

    @Test
    public void marinaCustomerGetsYachtIcons() throws Exception {
        openMap("marina", "kaptan", "deniz456", "72", v -> {});
        // For this customer the chosen vessel gets the gray yacht icon and the other one the green
        // yacht icon.
        assertEquals(R.mipmap.adyk_yacht_gray_icon, selected().getOptions().getIcon().getResourceId());
        waitFor(() -> others().size() == 1);
        assertEquals(R.mipmap.adyk_yacht_green_icon, others().get(0).getOptions().getIcon().getResourceId());
    }

    @Test
    public void toggleShowsOtherVehiclesAndFitsCameraThenHidesThem() throws Exception {
        openMap("demo", "ayse", "filo123", "12", v -> {});
        // The other vehicles' markers are added hidden, tagged 34 and 56.
        waitFor(() -> others().size() == 2);
        assertEquals(List.of("34", "56"), others().stream().map(m -> (String) m.getTag()).sorted().collect(Collectors.toList()));
        assertTrue(others().stream().noneMatch(Marker::isVisible));

        ToggleButton toggle = (ToggleButton) view(R.id.toggleShowingVehicles);
        toggle.performClick();
        assertTrue(others().stream().allMatch(Marker::isVisible));
        // Fitted to 34 (Ankara) and 56 (Izmir): the centre of their bounds.
        assertEquals((39.908 + 38.442) / 2, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals((32.776 + 27.146) / 2, map.getCameraPosition().target.longitude, 1e-9);

        toggle.performClick();
        assertTrue(others().stream().noneMatch(Marker::isVisible));
        // Hiding them again moves the camera back to the chosen vehicle at 40.999.
        assertEquals(40.999, map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void mapTypeChoicesSetRoadHybridAndSatelliteTiles() throws Exception {
        openMap("demo", "ayse", "filo123", "12", v -> {});
        int[] choices = {R.id.fragmentMapImageMapTypeRoad, R.id.fragmentMapImageMapTypeSatellite, R.id.fragmentMapImageMapTypeSatellite2};
        View button = view(R.id.fragmentMapImageChangeMapType);
        button.performClick();
        // The type button toggles the three choices between VISIBLE and INVISIBLE.
        for (int id : choices) assertEquals(View.VISIBLE, view(id).getVisibility());
        button.performClick();
        for (int id : choices) assertEquals(View.INVISIBLE, view(id).getVisibility());

        button.performClick();
        view(R.id.fragmentMapImageMapTypeSatellite).performClick();
        // The first satellite choice maps to the hybrid type and closes the choices.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        for (int id : choices) assertEquals(View.INVISIBLE, view(id).getVisibility());

        button.performClick();
        view(R.id.fragmentMapImageMapTypeSatellite2).performClick();
        // The second satellite choice turns off the built-in tiles and lays a URL tile overlay on
        // top.
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
        UrlTileProvider tiles = (UrlTileProvider) map.getTileOverlays().get(0).getTileProvider();
        // The SATELITE_URL template sign-in stored, filled with zoom, x, y.
        assertEquals("http://tiles.example/satellite/4/3/5.jpg", tiles.getTileUrl(3, 5, 4).toString());
        button.performClick();
        view(R.id.fragmentMapImageMapTypeSatellite2).performClick();
        // Choosing it again keeps a single overlay rather than stacking a second one.
        assertEquals(1, map.getTileOverlays().size());

        button.performClick();
        view(R.id.fragmentMapImageMapTypeRoad).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        // Road restores the normal type and removes the overlay.
        assertTrue(map.getTileOverlays().isEmpty());
        assertEquals(View.INVISIBLE, view(R.id.fragmentMapImageMapTypeRoad).getVisibility());
    }

    @Test
    public void shareOffersMapLinkAndNavigateOpensNavigationOrGeoChooser() throws Exception {
        openMap("demo", "ayse", "filo123", "12", v -> {});
        view(R.id.shareVehicleLocation).performClick();
        Intent chooser = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share link writes the position with four decimals.
        assertEquals("https://maps.google.com/?q=40.9990,29.0710", send.getStringExtra(Intent.EXTRA_TEXT));

        view(R.id.textViewToolbarButton).performClick();
        // The navigation intent writes the plain double values: 40.999 and 29.071.
        assertEquals("google.navigation:q=40.999,29.071", shadowOf(main.get()).getNextStartedActivity().getDataString());

        // No navigation app: only the system chooser resolves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo system = new ResolveInfo();
        system.activityInfo = new ActivityInfo();
        system.activityInfo.packageName = "android";
        system.activityInfo.name = "ChooserActivity";
        shadowOf(main.get().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), system);
        view(R.id.textViewToolbarButton).performClick();
        Intent geo = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, geo.getAction());
        // The geo fallback writes six decimals.
        assertEquals("geo:40.999000,29.071000", ((Intent) geo.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        // The failed navigation attempt left no started activity, so only the chooser was
        // recorded.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }
}
