/*
 * Shows address type codes, held as raw strings, in a spinner, displaying each one's translation
 * under the "Type.Address" key in the app's display language. The closed view and the drop-down
 * rows share one layout and one binding method.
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

public class AddressTypeAdapter extends ArrayAdapter<String>
{
	private final TranslationsDB _transDB;

	public AddressTypeAdapter(Context context, ArrayList<String> baseData) {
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
	 * Reuses a recycled row or inflates a new one, then translates the raw code at this position.
	 * The raw string stays the adapter's item, so getItem on a selection returns the code, not the
	 * label.
	 */
	private View initView(int position, View convertView, ViewGroup parent){
	    if (convertView == null) {
	        LayoutInflater inflater = LayoutInflater.from(getContext());
	        convertView = inflater.inflate(R.layout.dropdown_address_type, parent, false);
	    }
	    
	    // Reference the Textview
	    TextView txtViewTitle = convertView.findViewById(R.id.textView);

		String sLabel = getItem(position); //Get the raw text

		//Check label
		if (sLabel != null) {
			// Set the text for spinner list
			txtViewTitle.setText(_transDB.getKeyedTranslation("Type.Address", sLabel, AppManager.getInstance().DisplayLanguage));
		}

	    return convertView;
	}

}
