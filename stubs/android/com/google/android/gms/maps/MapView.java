// Stand-in for Google Maps' MapView (the real one needs Play services on a device): an empty FrameLayout holding one GoogleMap stand-in; it draws no map.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The map is handed over on the next turn of the main looper, as a real map comes when loaded;
     * every call gets the same map.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed)
                    callback.onMapReady(map);
            }
        });
    }

    // No tiles, location or state to keep: the lifecycle calls the host forwards have nothing to do,
    // except that a destroyed map tells nobody anything more.

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        destroyed = true;
        map.destroy();
    }
}
