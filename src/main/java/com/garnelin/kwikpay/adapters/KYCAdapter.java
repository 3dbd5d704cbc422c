/*
 * Lists KYC types in a spinner, labelling each with the translation of its RawName under the
 * "KYC.Definition" key in the app's display language. getView and getDropDownView share one
 * binding method and row layout, and the KYCType object remains the selected item.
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
import com.garnelin.kwikpay.models.KYCType;

import java.util.ArrayList;

public class KYCAdapter extends ArrayAdapter<KYCType> 
{
	/**
	 * Translation lookup opened once per adapter.
	 */
	private final TranslationsDB _transDB;

	public KYCAdapter(Context context, ArrayList<KYCType> baseData) {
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
	 * Reuses a recycled row or inflates a new one; a null item leaves the row text unchanged.
	 */
	private View initView(int position, View convertView, ViewGroup parent){
	    if (convertView == null) {
	        LayoutInflater inflater = LayoutInflater.from(getContext());
	        convertView = inflater.inflate(R.layout.dropdown_kyc_item, parent, false);
	    }
	    
	    // Reference the Textview
	    TextView txtViewTitle = convertView.findViewById(R.id.textView);

		KYCType kycType = getItem(position); //Get the KYC Type

		//Check kycType
		if (kycType != null) {
			// Set the text for spinner list
			txtViewTitle.setText(_transDB.getKeyedTranslation("KYC.Definition",kycType.RawName, AppManager.getInstance().DisplayLanguage));
		}

	    return convertView;
	}

}
