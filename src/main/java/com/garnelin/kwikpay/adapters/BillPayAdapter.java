/*
 * Lists Product items in a spinner, labelling each by the translation of its ProductIdentifier
 * under the "Product" key in the current display language. getView and getDropDownView both bind
 * through initView with the same row layout.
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
import com.garnelin.kwikpay.models.Product;

import java.util.ArrayList;

public class BillPayAdapter extends ArrayAdapter<Product> 
{
	/**
	 * Per-adapter translation lookup used on every bind.
	 */
	private final TranslationsDB _transDB;

	public BillPayAdapter(Context context, ArrayList<Product> baseData) {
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
	 * Only the row label is set; the Product itself remains the adapter item, so callers read its
	 * fields through getItem after a selection. A null item leaves a recycled row's text as it
	 * was.
	 */
	private View initView(int position, View convertView, ViewGroup parent){
	    if (convertView == null) {
	        LayoutInflater inflater = LayoutInflater.from(getContext());
	        convertView = inflater.inflate(R.layout.dropdown_product_type, parent, false);
	    }
	    
	    // Reference the Textview
	    TextView txtViewTitle = convertView.findViewById(R.id.textView);

		Product product = getItem(position); //Get the product

		//Check product
		if (product != null) {
			// Set the text for spinner list
			txtViewTitle.setText(_transDB.getKeyedTranslation("Product", product.ProductIdentifier, AppManager.getInstance().DisplayLanguage));
		}

	    return convertView;
	}

}
