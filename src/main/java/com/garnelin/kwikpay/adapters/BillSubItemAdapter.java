/*
 * Lists the menu items of a product input, showing each item's text and, for fixed-price items,
 * its amount with the symbol of the item's currency. Currencies are read from CurrenciesDB by the
 * item's currency code during binding. The closed spinner view and the drop-down rows use the same
 * layout and binding.
 */
package com.garnelin.kwikpay.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.data.configuration.CurrenciesDB;
import com.garnelin.kwikpay.models.Currency;
import com.garnelin.kwikpay.models.ProductInputMenuItem;

import java.util.ArrayList;

public class BillSubItemAdapter extends ArrayAdapter<ProductInputMenuItem>
{
	/**
	 * Currency lookup opened once per adapter and queried on every bind.
	 */
	private final CurrenciesDB _currDB;

	public BillSubItemAdapter(Context context, ArrayList<ProductInputMenuItem> baseData) {
		super(context, 0, baseData);
		_currDB = new CurrenciesDB(context, null);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		return initView(position, convertView, parent);
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent){
		return initView(position, convertView, parent);
	}
	
	private View initView(int position, View convertView, ViewGroup parent) {
		// reuse views
		if (convertView == null) {
			// inflate the layout
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.dropdown_bill_listing, parent, false);
		}

		// Get the menu item
		ProductInputMenuItem pim = getItem(position);

		// Check item
		if (pim != null) {

			// The holder is filled fresh on each bind and is not kept on the view, so every bind
			// repeats the id lookups. Each field is null-checked, so a layout that lacks one of
			// the views still binds.
			ViewHolder holder = new ViewHolder();
			holder.txtMain = convertView.findViewById(R.id.sub_item_text);
			holder.txtAmount = convertView.findViewById(R.id.tx_amount);
			holder.txtSymbol = convertView.findViewById(R.id.tx_symbol);
			holder.segmentMoney = convertView.findViewById(R.id.segment_bill_amount);

			// Set the text for spinner list
			if (holder.txtMain != null)
				holder.txtMain.setText(pim.Text);

			//Get the currency
			Currency currency = _currDB.get(pim.Currency);

			// The symbol and amount text are set even for items that are not fixed. The amount
			// segment is then hidden for those items, so only fixed items show them.
			if (holder.txtSymbol != null)
				holder.txtSymbol.setText(currency.Symbol);
			if (holder.txtAmount != null)
				holder.txtAmount.setText(pim.getAmountTxt(currency));
			if (holder.segmentMoney != null)
				holder.segmentMoney.setVisibility(pim.Fixed?View.VISIBLE:View.GONE);
		}

		return convertView;
	}

	/**
	 * Groups the row's views for one bind; any field may be null when the layout lacks that id.
	 */
	private static class ViewHolder
	{
		TextView txtMain;
		TextView txtSymbol;
		TextView txtAmount;
		LinearLayout segmentMoney;
	}
}
