/*
 * Map screen that shows agent, merchant and teller locations as pins, with one button per category
 * that toggles it and shows its count. Once the Play services check passes, the MapView loads the
 * map asynchronously. onMapReady then configures the map, centres it, and tries to move to the
 * user's last known location, asking for location permission if neither is granted. Each time the
 * camera stops, the visible bounds go to the host. Points come back through OnMapPointsLoad, or
 * from the host's stored list after a failed request, and counts come through OnMapPointsCount.
 * markersAndObjects links each drawn marker to its point so toggles need no redraw. Lifecycle
 * calls are forwarded to the MapView.
 */
package com.garnelin.kwikpay.fragments.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.api.models.RequestType;
import com.garnelin.kwikpay.constants.Constants;
import com.garnelin.kwikpay.dialogs.CustomInfoWindow;
import com.garnelin.kwikpay.fragments.BaseFragment;
import com.garnelin.kwikpay.interfaces.API;
import com.garnelin.kwikpay.models.MapCounts;
import com.garnelin.kwikpay.models.MapPoint;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapFragment extends BaseFragment implements OnMapReadyCallback, View.OnClickListener, API.OnMapPointsLoadListener, API.OnRequestFailedListener, GoogleMap.OnCameraIdleListener {
    public final static String TAG = "MapFragment";
    private GoogleMap map;
    private MapView mapView;

    private Button agent_but, merchant_but, teller_but;
    private ViewGroup mainLayout;

    /**
     * Request code matched in onRequestPermissionsResult; other codes are ignored there.
     */
    private final static int MY_PERMISSION_REQUEST_LOCATION = 10;
    private final String[] checkPermissions = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Maps a point's type string to a drawable resource name, resolved at draw time with
     * getIdentifier.
     */
    private final HashMap<String, String> pins = new HashMap<String, String>() {{
        put("AGENT", "pin_rd_agent");
        put("TELLER", "pin_bk_teller");
        put("MERCHANT", "pin_bl_merchant");
    }};
    /**
     * Indexed by a point's getCategory, so categories must be 0, 1 or 2 in this order; true means
     * shown.
     */
    private final boolean[] showHide = new boolean[]{true, true, true}; // agent, merchant, teller buttons status

    /**
     * Starting centre; replaced by the last known location when one is available.
     */
    protected LatLng center = Constants.MAP_CENTER;
    private static final long Zoom = 16;

    private List<MapPoint> _mapPoints = new ArrayList<>();
    private MapCounts counts;
    /**
     * Filled by DrawPinsOnMap and read by HideShowMarkers; cleared together with the map, so it
     * holds only the markers currently drawn.
     */
    private final HashMap<Marker, MapPoint> markersAndObjects = new HashMap<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_map, container, false);

        // The container, not the inflated view, is kept as the Snackbar anchor.
        mainLayout = container;

        agent_but = view.findViewById(R.id.but_agent);
        agent_but.setOnClickListener(this);
        merchant_but = view.findViewById(R.id.but_merchant);
        merchant_but.setOnClickListener(this);
        teller_but = view.findViewById(R.id.but_teller);
        teller_but.setOnClickListener(this);

        // A fresh MapCounts is shown until OnMapPointsCount replaces it.
        counts = new MapCounts();

        // Needs to call MapsInitializer before doing any CameraUpdateFactory call
        MapsInitializer.initialize(requireActivity());

        // Sets up the MapView only when Google Play services are available
        switch (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(requireActivity())) {
            // Missing or outdated Play services only show a toast; mapView stays null, so
            // lifecycle forwarding is skipped and onMapReady never runs.
            case ConnectionResult.SERVICE_MISSING:
                Toast.makeText(mContext, "SERVICE MISSING", Toast.LENGTH_SHORT).show();
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                Toast.makeText(mContext, "UPDATE REQUIRED", Toast.LENGTH_SHORT).show();
                break;
            case ConnectionResult.SUCCESS:
                mapView = view.findViewById(R.id.map);
                // if the access to the map is successful retrieve it from the view
                mapView.onCreate(savedInstanceState);
                if (mapView != null)
                    mapView.getMapAsync(this);
                break;
            // Any other result shows its raw status code as text.
            default:
                Toast.makeText(mContext, String.valueOf(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext)), Toast.LENGTH_SHORT).show();
                break;
        }
        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        //My Location
        map.getUiSettings().setMyLocationButtonEnabled(true);
        //Zoom controls
        map.getUiSettings().setZoomControlsEnabled(true);
        //Map Toolbar
        map.getUiSettings().setMapToolbarEnabled(true);

        // Registered before the first camera move, so that move also ends in onCameraIdle.
        map.setOnCameraIdleListener(this);

        map.setMinZoomPreference(12);
        map.setMaxZoomPreference(18);

        // Customizing infoWindow
        CustomInfoWindow customInfoWindow = new CustomInfoWindow(mContext);
        map.setInfoWindowAdapter(customInfoWindow);

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, Zoom));

        // Counts are drawn from whatever counts holds; Refresh then moves to the user's location
        // or asks for permission.
        DisplayCounts();
        Refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null)
            mapView.onResume();

        mFragmentActivityListener.RefreshMapPoints(false);
    }

    @Override
    public void onPause() {
        if (mapView != null)
            mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mapView != null) {
            try {
                // A NullPointerException from the MapView is logged and swallowed, so the
                // fragment's own onDestroy still runs.
                mapView.onDestroy();
            } catch (NullPointerException e) {
                Log.e(TAG, "Error while attempting MapView.onDestroy(), ignoring exception", e);
            }
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null)
            mapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null)
            mapView.onSaveInstanceState(outState);
    }

    /**
     * Each call replaces the markers with one per point, shown or hidden as its category's button
     * says, and records it, so HideShowMarkers can toggle it later. Points that come before the map
     * is ready are not drawn; the map's first camera stop asks for them again.
     */
    private void DrawPinsOnMap() {
        if (map != null) {
            map.clear();
            markersAndObjects.clear();
            for (int i = 0; i < _mapPoints.size(); i++) {
                // The drawable is looked up by name from pins using the point's type, so type
                // strings must match the pins keys exactly.
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(_mapPoints.get(i).getCoordinate())
                        .title(_mapPoints.get(i).getName())
                        .icon(BitmapDescriptorFactory.fromResource(getResources().getIdentifier(pins.get(_mapPoints.get(i).getType()), "drawable", requireActivity().getPackageName())));

                Marker marker = map.addMarker(markerOptions);
                // The point is attached as the marker's tag as well as being kept in
                // markersAndObjects.
                marker.setTag(_mapPoints.get(i));
                // New markers take the current toggle state, so a hidden category stays hidden
                // across redraws.
                marker.setVisible(showHide[_mapPoints.get(i).getCategory()]);

                markersAndObjects.put(marker, _mapPoints.get(i));
            }
        }
    }

    private void Refresh() {
        // One of the two permissions being granted is enough to show the location.
        if (checkPermissionsOk())
            showUserMapLocation();
        else
            requestLocationPermission();
    }

    @SuppressLint("MissingPermission")
    private void showUserMapLocation() {
        LocationManager locationManger = (LocationManager) requireActivity().getSystemService(Context.LOCATION_SERVICE);
        Criteria crit = new Criteria();
        // Only when both permissions are denied does it ask again and stop; one granted is enough
        // to go on.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
            return;
        }
        if (locationManger != null) {
            Location loc = locationManger.getLastKnownLocation(locationManger.getBestProvider(crit, false));
            // With no last known location, center keeps its previous value, which is
            // Constants.MAP_CENTER on first use.
            if (loc != null)
                center = new LatLng(loc.getLatitude(), loc.getLongitude());
        }
        // Every route here starts from onMapReady, directly or through a permission answer, so map
        // is already set.
        map.setMyLocationEnabled(true);
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(center, 9));
    }

    private boolean checkPermissionsOk() {
        List<String> permissions = new ArrayList<>();
        for (String p :
                checkPermissions) {
            int result = ContextCompat.checkSelfPermission(mContext, p);
            if (result == PackageManager.PERMISSION_GRANTED) {
                permissions.add(p);
            }
        }
        // True when at least one permission is granted; for example, coarse-only gives a list of
        // size 1, so the result is true.
        return !permissions.isEmpty();
    }

    private void requestLocationPermission() {
        // Asks only for the permissions still missing; if none is missing, it shows the location
        // directly.
        List<String> permissionsRequest = new ArrayList<>();
        for (String p :
                checkPermissions) {
            int result = ContextCompat.checkSelfPermission(mContext, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionsRequest.add(p);
            }
        }
        if (!permissionsRequest.isEmpty()) {
            // A fragment's requestPermissions delivers the answer to this fragment's
            // onRequestPermissionsResult.
            requestPermissions(permissionsRequest.toArray(new String[permissionsRequest.size()]), MY_PERMISSION_REQUEST_LOCATION);
        } else {
            showUserMapLocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Make sure it's our original location request
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_LOCATION:
                // Any permission still denied shows a Snackbar naming it and stops, so here both
                // must be granted, unlike in checkPermissionsOk.
                for (String p :
                        checkPermissions) {
                    int result = ContextCompat.checkSelfPermission(mContext, p);
                    if (result == PackageManager.PERMISSION_DENIED) {
                        Snackbar.make(mainLayout, getString(R.string.permissions_location_multi, p), Snackbar.LENGTH_SHORT).show();
                        return;
                    }
                }
                showUserMapLocation();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.but_agent) {
            // Each button flips its category and dims to half opacity while hidden; for example,
            // two taps on agent bring showHide[0] back to true and alpha back to 1.0.
            showHide[0] = !showHide[0];
            agent_but.setAlpha(showHide[0] ? 1.0f : 0.5f);
        } else if (id == R.id.but_merchant) {
            showHide[1] = !showHide[1];
            merchant_but.setAlpha(showHide[1] ? 1.0f : 0.5f);
        } else if (id == R.id.but_teller) {
            showHide[2] = !showHide[2];
            teller_but.setAlpha(showHide[2] ? 1.0f : 0.5f);
        }

        // Only marker visibility changes; nothing is redrawn.
        HideShowMarkers();
    }

    private void HideShowMarkers() {
        for (Map.Entry<Marker, MapPoint> markerEntry : markersAndObjects.entrySet()) {
            markerEntry.getKey().setVisible(showHide[markerEntry.getValue().getCategory()]);
        }
    }

    @Override
    public void OnMapPointsLoad(long rowCount, ArrayList<MapPoint> mpList) {
        // Results that arrive after the fragment is removed or detached are dropped; drawing calls
        // requireActivity, which needs an attached activity.
        if (!isRemoving() && !isDetached() && mFragmentActivityListener != null) {
            _mapPoints = mpList;
            DrawPinsOnMap();
        }
    }

    @Override
    public void OnMapPointsCount(MapCounts mapCounts) {
        // Stored so later DisplayCounts calls, such as the one in onMapReady, reuse these values.
        counts = mapCounts;
        DisplayCounts();
    }

    @Override
    public void OnRequestFailed(RequestType rType, String message) {
        if (!isRemoving() && !isDetached() && mFragmentActivityListener != null) {
            // On any failed request, whatever its type, the host's stored points are drawn
            // instead.
            _mapPoints = mFragmentActivityListener.getMapPoints();
            DrawPinsOnMap();
        }
    }

    @Override
    public void onCameraIdle() {
        if (map != null) {
            // The visible region's bounds are passed to the host's RefreshMapPoints.
            LatLngBounds latLngBounds = map.getProjection().getVisibleRegion().latLngBounds;
            mFragmentActivityListener.RefreshMapPoints(latLngBounds);
        }
    }

    private void DisplayCounts() {
        // Each button label is formatted from its own count with the same string resource.
        agent_but.setText(getString(R.string.output_map_counts, counts.AgentCount));
        merchant_but.setText(getString(R.string.output_map_counts, counts.MerchantCount));
        teller_but.setText(getString(R.string.output_map_counts, counts.TellerCount));
    }
}
