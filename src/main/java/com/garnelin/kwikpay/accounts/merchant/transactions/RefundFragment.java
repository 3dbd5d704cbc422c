/*
 * Reuses the transaction-lookup screen of FindTransactionFragment for refunds. onCreate sets the
 * confirmation command to "XR" in the current account's currency, and onCreateView relabels the
 * inherited layout and passes the same title and icon to the confirmation.
 */
package com.garnelin.kwikpay.accounts.merchant.transactions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.accounts.shared.FindTransactionFragment;

public class RefundFragment extends FindTransactionFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mConfirmation.setCommand(currentAccount, "XR");
		mConfirmation.setCurrency(currentAccount.Currency);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// The parent inflates the layout, so the title and icon views exist only after this call.
		View vw = super.onCreateView(inflater, container, savedInstanceState);
		
		TextView tvTitle = vw.findViewById(R.id.title);
		tvTitle.setText(R.string.heading_refund);
		
		ImageView imageView = vw.findViewById(R.id.icon);
		imageView.setImageResource(R.drawable.ac_refunds);
		
		mConfirmation.setTitle(tvTitle.getText().toString());
		mConfirmation.setIcon(R.drawable.ac_refunds);
			
		return vw;
	}

}
