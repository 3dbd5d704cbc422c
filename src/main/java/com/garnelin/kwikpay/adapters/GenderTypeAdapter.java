/*
 * Presents numeric gender codes in a spinner, showing for each the translation found under the
 * "Gender" key in the display language. The codes remain the adapter items, so a selection yields
 * the Long code.
 */
package com.garnelin.kwikpay.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.classes.AppManager;
import com.garnelin.kwikpay.data.configuration.TranslationsDB;

import java.util.ArrayList;

public class GenderTypeAdapter extends ArrayAdapter<Long>
{
	private final TranslationsDB _transDB;

	public GenderTypeAdapter(Context context, ArrayList<Long> baseData) {
		super(context, 0, baseData);
		_transDB = new TranslationsDB(context, null);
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
	 * The closed view and the drop-down rows both bind here with the same layout.
	 */
	private View initView(int position, View convertView, ViewGroup parent){
	    if (convertView == null) {
	        LayoutInflater inflater = LayoutInflater.from(getContext());
	        convertView = inflater.inflate(R.layout.dropdown_gender_type, parent, false);
	    }
	    
	    // Reference the Textview
	    TextView txtViewTitle = convertView.findViewById(R.id.textView);

		// The code is turned into a string for the lookup, so 2 becomes "2"; translation keys must
		// be the decimal form of the code.
		Long genderCode = getItem(position); //Get the raw value

		//Check value
		if (genderCode != null) {
			// Set the text for spinner list
			txtViewTitle.setText(_transDB.getKeyedTranslation("Gender", genderCode + "", AppManager.getInstance().DisplayLanguage));
		}

	    return convertView;
	}

}
