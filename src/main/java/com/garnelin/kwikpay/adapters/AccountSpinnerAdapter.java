/*
 * Binds Account items to a spinner that has two looks. The selected item uses a fuller home layout
 * showing the reference, a formatted account type line and the primary CLI. The open drop-down
 * rows use the simpler item layout with only the reference and type. getView goes to initView and
 * getDropDownView goes to dropView; both translate the type under the "Type.Account" key in the
 * display language held by AppManager.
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
import com.garnelin.kwikpay.models.Account;

import java.util.ArrayList;

public class AccountSpinnerAdapter extends ArrayAdapter<Account>
{
	/**
	 * Created once per adapter and shared by both binding paths.
	 */
	private final TranslationsDB _transDB;

	public AccountSpinnerAdapter(Context context, ArrayList<Account> baseData) {
		super(context, 0, baseData);
		_transDB = new TranslationsDB(context, null);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		return initView(position, convertView, parent);
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent){
		return dropView(position, convertView, parent);
	}
	
	/**
	 * Binds the selected-item view. A convertView that is passed in is reused as is and must come
	 * from the home layout, since the three text views are looked up by id in it.
	 */
	private View initView(int position, View convertView, ViewGroup parent){
		// reuse views
	    if (convertView == null) {
	    	// inflate the layout
	        LayoutInflater inflater = LayoutInflater.from(getContext());
	        convertView = inflater.inflate(R.layout.dropdown_account_home, parent, false);
	    }
	    
	    // Reference the Textview
	    TextView txtRef = convertView.findViewById(R.id.account_ref);
        TextView txtType = convertView.findViewById(R.id.account_type);
        TextView txtCli = convertView.findViewById(R.id.account_cli);

        Account account = getItem(position);

        //Check Account
        if (account != null) {
		    // Set the text for spinner list
            txtRef.setText(account.AccountReference);
            String accountType = _transDB.getKeyedTranslation("Type.Account", account.Type, AppManager.getInstance().DisplayLanguage);
            // The translated type is placed into the output_account_type string resource, rather
            // than shown bare as in the drop-down rows.
            txtType.setText(getContext().getResources().getString(R.string.output_account_type, accountType));
            txtCli.setText(account.PrimaryCLI);
		}

	    return convertView;
	}
	
	/**
	 * Binds an open drop-down row with only the reference and the translated type; a null item
	 * leaves the row unchanged.
	 */
	private View dropView(int position, View convertView, ViewGroup parent){
		// reuse the view if it already exists
		if (convertView == null) {
			// Inflate the custom view
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.dropdown_account_item, parent, false);
		}

		// Reference the Textview
		TextView txtRef = convertView.findViewById(R.id.account_ref);
		TextView txtType = convertView.findViewById(R.id.account_type);

		Account account = getItem(position);

		//Check Account
		if (account != null) {
			// Set the text for spinner list
			txtRef.setText(account.AccountReference);
			txtType.setText(_transDB.getKeyedTranslation("Type.Account", account.Type, AppManager.getInstance().DisplayLanguage));
		}

		return convertView;
	}
}
