// Stand-in for Google Maps' Projection: the visible region worked out from the camera and the map view's size (Web Mercator, 256 dp tiles).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final float widthDp;
    private final float heightDp;

    Projection(CameraPosition camera, float widthDp, float heightDp) {
        this.camera = camera;
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public VisibleRegion getVisibleRegion() {
        double world = 256 * Math.pow(2, camera.zoom);
        double halfLng = widthDp / world * 180;
        // y runs from 0 at the north edge of the world to 1 at the south edge.
        double y = (1 - Math.log(Math.tan(Math.PI / 4 + Math.toRadians(camera.target.latitude) / 2)) / Math.PI) / 2;
        double halfY = heightDp / world / 2;
        LatLng southwest = new LatLng(latitudeAt(y + halfY), wrap(camera.target.longitude - halfLng));
        LatLng northeast = new LatLng(latitudeAt(y - halfY), wrap(camera.target.longitude + halfLng));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    private static double latitudeAt(double y) {
        y = Math.max(0, Math.min(1, y));
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    private static double wrap(double longitude) {
        return ((longitude + 540) % 360) - 180;
    }
}
