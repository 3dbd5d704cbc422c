/*
 * Shows the confirmation list as title and value pairs, one ConfirmList per row, using a single
 * row layout for both the closed and the drop-down views. Only each item's title and display text
 * are shown; no other data the item holds is read here.
 */
package com.garnelin.kwikpay.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.models.ConfirmList;

import java.util.ArrayList;

public class ConfirmAdapter extends ArrayAdapter<ConfirmList>
{
	public ConfirmAdapter(Context context, ArrayList<ConfirmList> baseData) {
		super(context, 0, baseData);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		return initView(position, convertView, parent);
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent){
		return initView(position, convertView, parent);
	}
	
	/**
	 * Reuses a recycled row or inflates dropdown_confirm_item. The row must contain both the name
	 * and the value text views, which are set without null checks. A null item leaves the row as
	 * it was.
	 */
	private View initView(int position, View convertView, ViewGroup parent){
	    if (convertView == null) {
	        LayoutInflater inflater = LayoutInflater.from(getContext());
	        convertView = inflater.inflate(R.layout.dropdown_confirm_item, parent, false);
	    }
	    
	    // Reference the Textview
	    TextView txtViewTitle = convertView.findViewById(R.id.txt_display_name);
	    TextView txtViewText = convertView.findViewById(R.id.tx_value);

	    ConfirmList confirmList = getItem(position); //Get the raw item
		if (confirmList != null) {
			// Set the text for spinner list
			txtViewTitle.setText(confirmList.getTitle());
			txtViewText.setText(confirmList.getText());
		}

	    return convertView;
	}

}
