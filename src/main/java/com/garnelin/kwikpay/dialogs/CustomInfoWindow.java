package com.garnelin.kwikpay.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.models.MapPoint;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * The contents of a map pin's info window: the MapPoint the marker carries as its tag (name,
 * account type, address and account reference), or only the marker title when it has none. The
 * map's own window frame is kept.
 */
public class CustomInfoWindow implements GoogleMap.InfoWindowAdapter {

    private final Context mContext;

    public CustomInfoWindow(Context context) {
        mContext = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.info_window_map_point, null);

        TextView txtName = view.findViewById(R.id.info_name);
        TextView txtType = view.findViewById(R.id.info_type);
        TextView txtAddress = view.findViewById(R.id.info_address);
        TextView txtReference = view.findViewById(R.id.info_reference);

        if (marker.getTag() instanceof MapPoint) {
            MapPoint point = (MapPoint) marker.getTag();
            txtName.setText(point.getName());
            txtType.setText(point.getType());
            txtAddress.setText(point.getAddress());
            txtReference.setText(point.getAccountReference());
        } else {
            txtName.setText(marker.getTitle());
            txtType.setVisibility(View.GONE);
            txtAddress.setVisibility(View.GONE);
            txtReference.setVisibility(View.GONE);
        }
        return view;
    }
}
