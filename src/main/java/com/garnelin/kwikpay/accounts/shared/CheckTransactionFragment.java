/*
 * Takes a start and end date and, depending on the radio choice, prepares a fee check ("FC") or a
 * commission check ("CC") for the current account. onCreateView seeds the date pickers. CheckReady
 * validates the range, sets the command and confirmation title, and adds the account and both
 * dates to mConfirmation. Button presses are forwarded by id to the activity's listener.
 */
package com.garnelin.kwikpay.accounts.shared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.fragments.BaseTransactionalFragment;
import com.garnelin.kwikpay.inputs.EditDatePicker;
import com.garnelin.kwikpay.models.ConfirmList;

import java.util.Calendar;

public class CheckTransactionFragment extends BaseTransactionalFragment implements View.OnClickListener {

	private EditDatePicker txFromDate;
	private EditDatePicker txToDate;
	private RadioGroup radioGroup;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// No command is set here; CheckReady sets it each time the date checks pass.
		mConfirmation.setCurrency(currentAccount.Currency);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View vw = inflater.inflate(R.layout.tx_fragment_check_transaction, container, false);
		
		tvAccountBalance = vw.findViewById(R.id.txt_amount_balance);
		tvCurrencySymbol = vw.findViewById(R.id.txt_amount_symbol);
		tvAccountReference = vw.findViewById(R.id.txt_account_reference);
		
		TextView tvTitle = vw.findViewById(R.id.title);
		// CheckReady later replaces this title with the fee or commission text, and recreating the
		// view sets it back.
		mConfirmation.setTitle(tvTitle.getText().toString());
		mConfirmation.setIcon(R.drawable.ac_find_transaction);
		
		Button btnBack = vw.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		Button btnNext = vw.findViewById(R.id.tx_next);
		btnNext.setOnClickListener(this);
				
		// The start date defaults to one month before today, for example day 15 gives day 15 of
		// the previous month, and Calendar clamps day 31 to day 30 when the previous month is a
		// 30-day month.
		Calendar searchDate = Calendar.getInstance();
		searchDate.add(Calendar.MONTH, -1);
		txFromDate = new EditDatePicker(mContext, vw.findViewById(R.id.tx_start_date), searchDate);
		txFromDate.setDatePast(true);
		txFromDate.invokeText();
		txToDate = new EditDatePicker(mContext, vw.findViewById(R.id.tx_end_date));
		txToDate.setDatePast(true);
		txToDate.invokeText();
				
		// No listener is attached; the selection is read only when CheckReady runs.
		radioGroup = vw.findViewById(R.id.tx_type_select);
				
		return vw;
	}
		
	public void onClick(View view) {
		mFragmentActivityListener.onButton(view.getId());
	}

	@Override
	//	Validate all inputs when dialog is to be shown	
	public boolean CheckReady() {	
		 
		// Both dates are checked for presence first, then for validity, then for order; the first
		// failure shows its message and stops.
		if (!txFromDate.IsValid()) {
			Toast.makeText(mContext, R.string.error_required_field, Toast.LENGTH_LONG).show();
			txFromDate.requestFocus();
			return false;
		}
		
		if (!txToDate.IsValid()) {
			Toast.makeText(mContext, R.string.error_required_field, Toast.LENGTH_LONG).show();
			txToDate.requestFocus();
			return false;
		}
		
		if (txFromDate.IsDateInvalid()) {
			Toast.makeText(mContext, R.string.error_required_field, Toast.LENGTH_LONG).show();
			txFromDate.requestFocus();
			return false;
		}
		
		if (txToDate.IsDateInvalid()) {
			Toast.makeText(mContext, R.string.error_future_date_end, Toast.LENGTH_LONG).show();
			txToDate.requestFocus();
			return false;
		}
		
		// after is strict, so equal start and end dates are accepted; this failure moves focus
		// nowhere.
		if (txFromDate.GetCalendar().after(txToDate.GetCalendar())) {
			Toast.makeText(mContext, R.string.error_invalid_date_start_end, Toast.LENGTH_LONG).show();			
			return false;
		}
		
		String txDescription;
		
		// Clearing only after every check passes keeps the earlier item list intact on failure.
		mConfirmation.clearInputs();
		
		mConfirmation.addConfirmListItem("TxAccountFrom", 
				new ConfirmList(getResources().getString(R.string.label_acc_from), currentAccount.AccountReference, "", true));
		
		// Any selection other than the fees option, including none, gives a commission check.
		if (radioGroup.getCheckedRadioButtonId() == R.id.type_fees) {			
			txDescription = getString(R.string.txt_check_fee);
			mConfirmation.setCommand(currentAccount, "FC");
		} else {
			txDescription = getString(R.string.txt_check_commission);
			mConfirmation.setCommand(currentAccount, "CC");
		}
		
		mConfirmation.setTitle(txDescription);
		
		mConfirmation.addConfirmListItem("TxStartDate", 
				new ConfirmList(getString(R.string.label_date_start), txFromDate.getText(), txFromDate.GetParameterVersion()));

		mConfirmation.addConfirmListItem("TxEndDate", 
				new ConfirmList(getString(R.string.label_date_end), txToDate.getText(), txToDate.GetParameterVersion()));
											
		return true;
	}
	
}
