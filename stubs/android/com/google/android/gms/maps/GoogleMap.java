// Stand-in for Google Maps' GoogleMap (the real one needs Play services on a device): keeps the camera and the markers, reports camera stops, marker drags and info windows to the app's listeners, and draws nothing.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private float minZoom = 2;
    private float maxZoom = 21;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerDragListener markerDragListener;
    private InfoWindowAdapter infoWindowAdapter;
    private View infoWindow;
    private boolean idlePending;
    private boolean destroyed;

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMinZoomPreference(float minZoom) {
        this.minZoom = minZoom;
    }

    public void setMaxZoomPreference(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    /**
     * No location layer is drawn here.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /**
     * There is no button to press here.
     */
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * The camera jumps at once; the camera-idle listener set at the time the move settles (the
     * next turn of the main looper) is told once, however many moves came before it.
     */
    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.applyTo(camera);
        camera = new CameraPosition(next.target, Math.max(minZoom, Math.min(maxZoom, next.zoom)));
        if (!idlePending) {
            idlePending = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    idlePending = false;
                    if (!destroyed && cameraIdleListener != null)
                        cameraIdleListener.onCameraIdle();
                }
            });
        }
    }

    /**
     * Nothing is drawn, so there is nothing to animate: the same as moveCamera.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        float width = mapView.getWidth();
        float height = mapView.getHeight();
        DisplayMetrics metrics = mapView.getResources().getDisplayMetrics();
        // A map view not laid out yet is taken to fill the screen.
        if (width <= 0 || height <= 0) {
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        return new Projection(camera, width / metrics.density, height / metrics.density);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    /**
     * Removes every marker, and the info window shown for one.
     */
    public void clear() {
        markers.clear();
        if (infoWindow != null)
            mapView.removeView(infoWindow);
        infoWindow = null;
    }

    /**
     * The markers on the map, oldest first (for tests: the stand-in draws none).
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /**
     * Plays a user's drag of a draggable marker to a point, as the drag listener sees it.
     */
    public void dragMarker(Marker marker, LatLng to) {
        if (!marker.isDraggable())
            return;
        if (markerDragListener != null)
            markerDragListener.onMarkerDragStart(marker);
        marker.setPosition(to);
        if (markerDragListener != null)
            markerDragListener.onMarkerDrag(marker);
        if (markerDragListener != null)
            markerDragListener.onMarkerDragEnd(marker);
    }

    /**
     * Called by Marker.showInfoWindow: the adapter's window (or, failing that, its contents) is
     * put on the map view in place of any window shown before.
     */
    public void showInfoWindow(Marker marker) {
        if (infoWindow != null)
            mapView.removeView(infoWindow);
        infoWindow = null;
        if (infoWindowAdapter == null)
            return;
        View view = infoWindowAdapter.getInfoWindow(marker);
        if (view == null)
            view = infoWindowAdapter.getInfoContents(marker);
        if (view != null) {
            infoWindow = view;
            mapView.addView(view);
        }
    }

    void destroy() {
        destroyed = true;
    }
}
