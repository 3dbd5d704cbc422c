/*
 * Binds Account items to a spinner or list, showing each account's reference and its type
 * translated into the app's display language. The closed view and the drop-down rows are built the
 * same way, by initView from one row layout.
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

public class AccountAdapter extends ArrayAdapter<Account>
{
	/**
	 * Translation lookup created once per adapter and queried for every bound row.
	 */
	private final TranslationsDB _transDB;

	public AccountAdapter(Context context, ArrayList<Account> baseData)
	{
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
	 * Reuses a recycled row when one is given and inflates one only otherwise. The type is looked
	 * up under "Type.Account" using the account's Type value; a null item leaves the row's texts
	 * as they were.
	 */
	@SuppressWarnings("ConstantConditions")

	private View initView(int position, View convertView, ViewGroup parent){
		// reuse the view if it already exists
		if (convertView == null) {
			// Inflate the custom view
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.dropdown_account_item, parent, false);
		}

		// Reference the Textview
		TextView txtRef = convertView.findViewById(R.id.account_ref);
		TextView txtType = convertView.findViewById(R.id.account_type);

		Account account = getItem(position);

		// Check Account
		if (account != null) {
			// Set the text for spinner list
			txtRef.setText(account.AccountReference);
			// The language is read from the AppManager singleton at bind time, so rows bound after
			// a language change use the new language.
			txtType.setText(_transDB.getKeyedTranslation("Type.Account", account.Type, AppManager.getInstance().DisplayLanguage));
		}

		return convertView;
	}
}
