/*
 * Bill-payment screen limited to ATM products. It keeps all of PayBillFragment's behaviour, swaps
 * in its own heading and icon, and supplies the product list for the "ATM" category.
 */
package com.garnelin.kwikpay.accounts.shared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.models.Product;
import com.garnelin.kwikpay.models.ProductFilter;

import java.util.ArrayList;

public class ATMFragment extends PayBillFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View vw = super.onCreateView(inflater,container, savedInstanceState);
		
		TextView tvTitle = vw.findViewById(R.id.title);
		tvTitle.setText(R.string.heading_atm);
		
		ImageView imageView = vw.findViewById(R.id.icon);
		imageView.setImageResource(R.drawable.ac_atm);
		
		// Read back after setText so the confirmation shows the ATM heading rather than the
		// layout's default text.
		mConfirmation.setTitle(tvTitle.getText().toString());
		mConfirmation.setIcon(R.drawable.ac_atm);
		return vw;
	}

	@Override
	protected ArrayList<Product> getProductsList() {		
		// Filters by the current account's Type with an empty ProductFilter.
		return mFragmentActivityListener.getBillProductList("ATM", currentAccount.Type, new ProductFilter());
	}
	
}
