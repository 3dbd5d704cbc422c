package com.garnelin.kwikpay;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garnelin.kwikpay.data.configuration.MapPointsDB;
import com.garnelin.kwikpay.fragments.main.MapFragment;
import com.garnelin.kwikpay.models.MapPoint;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The map tab (J25): the seed's agents, merchant and teller as pins of their type, the counts of the
 * box the camera stops on, a button per type that hides or shows its pins, and a pin's info window.
 */
public class MapFragmentTest extends AppTestBase {
    // The device by Ben's agency; the seed's four points lie within a few km of it.
    private static final LatLng HERE = new LatLng(-17.7400, 168.3100);
    private static final LatLng TELLER = new LatLng(-17.742, 168.315);

    @Before
    public void deviceInPortVila() {
        locatedAt(HERE.latitude, HERE.longitude);
    }

    @Test
    public void showsEachTypesPinsCountsTheBoxAtEachCameraStopAndHidesATypeOnItsButton() {
        MainActivity main = logIn("ann01", "ann-pass", "1234");
        GoogleMap map = openMap(main);
        // The camera went to the device: all four points are in its box.
        waitFor(() -> "2".equals(label(main, R.id.but_agent)));
        assertEquals("1", label(main, R.id.but_merchant));
        assertEquals("1", label(main, R.id.but_teller));
        assertEquals(4, new MapPointsDB(main, null).getRowCount());
        for (Marker marker : map.getMarkers())
            assertEquals(pin(((MapPoint) marker.getTag()).getType()), marker.getIcon().getResourceId());

        // A camera stop close on the teller: the box holds only the teller.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(TELLER, 18));
        waitFor(() -> "0".equals(label(main, R.id.but_agent)));
        assertEquals("0", label(main, R.id.but_merchant));
        assertEquals("1", label(main, R.id.but_teller));
        assertEquals(1, map.getMarkers().size());

        // Agents hidden stay hidden on the pins the next camera stop draws; shown again on a second tap.
        main.findViewById(R.id.but_agent).performClick();
        assertEquals(0.5f, main.findViewById(R.id.but_agent).getAlpha(), 0);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(HERE, 12));
        waitFor(() -> "2".equals(label(main, R.id.but_agent)));
        for (Marker marker : map.getMarkers())
            assertEquals(!"AGENT".equals(((MapPoint) marker.getTag()).getType()), marker.isVisible());
        main.findViewById(R.id.but_agent).performClick();
        for (Marker marker : map.getMarkers())
            assertEquals(true, marker.isVisible());

        // A pin's info window tells the point's name, type, address and reference.
        Marker teller = null;
        for (Marker marker : map.getMarkers())
            if ("TELLER".equals(((MapPoint) marker.getTag()).getType())) teller = marker;
        teller.showInfoWindow();
        MapView mapView = main.findViewById(R.id.map);
        View window = mapView.getChildAt(mapView.getChildCount() - 1);
        assertEquals("Central Branch", ((TextView) window.findViewById(R.id.info_name)).getText().toString());
        assertEquals("TELLER", ((TextView) window.findViewById(R.id.info_type)).getText().toString());
        assertEquals("Kumul Highway, Shefa\nVU", ((TextView) window.findViewById(R.id.info_address)).getText().toString());
        assertEquals("1000504", ((TextView) window.findViewById(R.id.info_reference)).getText().toString());
    }

    @Test
    public void opensAgainFromThePointsStoredWithinTheDay() {
        openMap(logIn("ann01", "ann-pass", "1234"));
        waitFor(() -> new MapPointsDB(RuntimeEnvironment.getApplication(), null).getRowCount() == 4);

        // A later start: the stored points come at once, before the new map is ready.
        MainActivity again = logIn("ann01", "ann-pass", "1234");
        GoogleMap map = openMap(again);
        waitFor(() -> map.getMarkers().size() == 4);
        assertEquals("2", label(again, R.id.but_agent));
    }

    /** Taps the map tab and returns the map its MapView hands out. */
    private static GoogleMap openMap(MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.bottom_tab_layout);
        tabs.getTabAt(2).view.performClick();
        settle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MapFragment && fragment.isVisible()) {
                GoogleMap[] map = new GoogleMap[1];
                ((MapView) fragment.requireView().findViewById(R.id.map)).getMapAsync(ready -> map[0] = ready);
                return waitFor(() -> map[0]);
            }
        }
        throw new AssertionError("The map tab is not shown");
    }

    private static String label(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static int pin(String type) {
        return type.equals("AGENT") ? R.drawable.pin_rd_agent : type.equals("MERCHANT") ? R.drawable.pin_bl_merchant : R.drawable.pin_bk_teller;
    }
}
