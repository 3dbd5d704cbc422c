/*
 * Shows Days items in a spinner by their text field, using one row layout for both the closed view
 * and the drop-down rows. No translation is applied; the text is shown as the item holds it.
 */
package com.garnelin.kwikpay.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.models.Days;

import java.util.ArrayList;

public class DaysAdapter extends ArrayAdapter<Days> 
{

	public DaysAdapter(Context context, ArrayList<Days> baseData) {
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
	 * Reuses a recycled row or inflates a new one; a null item leaves the previous text in place.
	 */
	private View initView(int position, View convertView, ViewGroup parent){
	    if (convertView == null) {
	        LayoutInflater inflater = LayoutInflater.from(getContext());
	        convertView = inflater.inflate(R.layout.dropdown_days_item, parent, false);
	    }
	    
	    // Reference the Textview
	    TextView textViewDay = convertView.findViewById(R.id.textView);


		Days days = getItem(position); //Get the raw item

		//Check Days
		if (days != null) {
			// Set the text for spinner list
			textViewDay.setText(days.text);
		}

	    return convertView;
	}
}
