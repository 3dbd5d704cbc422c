/*
 * Array adapter that shows Message items in one inflated row layout for both the normal and the
 * drop-down views, filling the body, the date and an unread marker.
 */
package com.garnelin.kwikpay.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.models.Message;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class MessagesListAdapter extends ArrayAdapter<Message> {

    private final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());

    public MessagesListAdapter(Context context, ArrayList<Message> objects) {
        super(context, 0, objects);
        // Pinned to UTC, so stored times are shown as they are rather than shifted to the device's
        // time zone.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return initView(position, convertView, parent);
    }

    /**
     * Reuses convertView when one is given, otherwise inflates the message row; the child views
     * are looked up again on each call.
     */
    private View initView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.dropdown_list_message, parent, false);
        }
        TextView _body = convertView.findViewById(R.id.msg_body);
        TextView _date = convertView.findViewById(R.id.msg_date);
        ImageView _alert = convertView.findViewById(R.id.avatar);
        Message message = getItem(position);
        if (message != null) {
            _body.setText(message.Body);
            _date.setText(message.getMessageDate(sdf));
            // The avatar image acts as the unread marker; it is set both ways because a recycled
            // row keeps the previous message's state.
            if (message.GetRead())
                _alert.setVisibility(View.GONE);
            else
                _alert.setVisibility(View.VISIBLE);
        }
        return convertView;
    }
}
