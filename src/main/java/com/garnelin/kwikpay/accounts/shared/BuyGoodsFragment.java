/*
 * Pays a merchant from the current account by merchant reference alone (command "PM") or with an
 * added till reference (command "PMT"), chosen by the radio group. CheckReady validates the form
 * and fills mConfirmation's item list. ReceiveQRData either fills the merchant reference from an
 * account QR code, or builds the confirmation straight from a transaction QR code and calls
 * ProcessConfirmation. Button presses are forwarded by id to the hosting activity's listener.
 */
package com.garnelin.kwikpay.accounts.shared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.fragments.BaseTransactionalFragment;
import com.garnelin.kwikpay.helpers.QRFormatter;
import com.garnelin.kwikpay.inputs.EditMoneyInput;
import com.garnelin.kwikpay.inputs.EditReferenceInput;
import com.garnelin.kwikpay.inputs.EditStandardInput;
import com.garnelin.kwikpay.interfaces.OnQRCodeListener;
import com.garnelin.kwikpay.models.ConfirmList;
import com.garnelin.kwikpay.models.Currency;
import com.garnelin.kwikpay.models.QRtransaction;

public class BuyGoodsFragment extends BaseTransactionalFragment implements View.OnClickListener, OnQRCodeListener, RadioGroup.OnCheckedChangeListener {

	private EditReferenceInput txReference;
	private EditStandardInput txTillReference;
	private EditMoneyInput txAmount;
	private RadioGroup radioGroup;
	private LinearLayout segmentTillLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Default command; CheckReady replaces it on every run according to the radio selection.
		mConfirmation.setCommand(currentAccount, "PM");
		mConfirmation.setCurrency(currentAccount.Currency);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View vw = inflater.inflate(R.layout.tx_fragment_buy_goods, container, false);
		
		tvAccountBalance = vw.findViewById(R.id.txt_amount_balance);
		tvCurrencySymbol = vw.findViewById(R.id.txt_amount_symbol);
		tvAccountReference = vw.findViewById(R.id.txt_account_reference);
		
		TextView tvTitle = vw.findViewById(R.id.title);
		mConfirmation.setTitle(tvTitle.getText().toString());
		mConfirmation.setIcon(R.drawable.ac_buy_goods);
		
		Button btnBack = vw.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		Button btnNext = vw.findViewById(R.id.tx_next);
		btnNext.setOnClickListener(this);
				
		LinearLayout btnQRCode = vw.findViewById(R.id.btn_qr_code);
		btnQRCode.setOnClickListener(this);

		txReference = new EditReferenceInput(mContext, vw.findViewById(R.id.tx_reference));
		
		// The till reference must be one or more ASCII letters, digits or spaces, and the hint
		// shows the user this same pattern.
		txTillReference = new EditStandardInput(mContext, vw.findViewById(R.id.tx_till_ref), "^[A-Za-z0-9 ]+$");		
		txTillReference.setHint(getString(R.string.hint_regex, txTillReference.getRegEx()));
		
		TextView tvSymbol = vw.findViewById(R.id.tx_symbol);
		tvSymbol.setText(vCurrency.Symbol);
		
		txAmount = new EditMoneyInput(mContext, vw.findViewById(R.id.tx_amount), vCurrency);
		
		segmentTillLayout = vw.findViewById(R.id.segment_till_reference);
		
		radioGroup = vw.findViewById(R.id.tx_type_select);
		radioGroup.setOnCheckedChangeListener(this);
		
		// Applies the initial selection once, because the listener only fires on later changes, so
		// the till segment's visibility matches the checked button from the start.
		int id = radioGroup.getCheckedRadioButtonId();
		HandleTypeSelect(id);
		
		return vw;
	}
	
	/**
	 * The back, next and QR buttons all land here, and the listener decides what each id does.
	 */
	public void onClick(View view) {
		mFragmentActivityListener.onButton(view.getId());
	}
	
	@Override
	// This method receives the QRcode parameters and populates 
	// the respective fields with the necessary code.
	public void ReceiveQRData(String qrData) {
		QRtransaction qrTx = QRFormatter.readQRData(qrData);
		
		// A null parse result is ignored without any message.
		if(qrTx !=  null) {
			// An account-only code just fills the merchant reference, and only when its
			// AccountType is exactly "MERCHANT"; an empty reference shows the invalid-QR message.
			if(!qrTx.isTransaction()) {
				
				if(!qrTx.AccountReference.isEmpty()) {
					if(qrTx.AccountType.contentEquals("MERCHANT"))
						txReference.setText(qrTx.AccountReference);
					else
						// Show message
						Toast.makeText(mContext, R.string.error_invalid_iwan, Toast.LENGTH_SHORT).show();
					
				} else 
					// Show message
					Toast.makeText(mContext, R.string.error_qr_invalid, Toast.LENGTH_SHORT).show();
				
			} else {
				
				// A transaction code must be unexpired, already started and carry the "PM"
				// command; the first failing check shows its message and returns before anything
				// changes.
				if (qrTx.hasExpired()) {
					Toast.makeText(mContext, R.string.error_qr_expired, Toast.LENGTH_SHORT).show();
					return;
				}
				
				if (!qrTx.isStartDateValid()) {
					Toast.makeText(mContext, R.string.error_qr_not_yet_valid, Toast.LENGTH_SHORT).show();
					return;	
				}
				
				if(!qrTx.TxCommand.contentEquals("PM")) {
					Toast.makeText(mContext, R.string.error_qr_mismatch, Toast.LENGTH_SHORT).show();
					return;
				}
					
				// Command and currency come from the code, overriding the account currency set in
				// onCreate, and the typed inputs are bypassed: no account-from or till item is
				// added.
				mConfirmation.setCommand(currentAccount, qrTx.TxCommand);
				mConfirmation.setCurrency(qrTx.TxCurrency);
				mConfirmation.clearInputs();
				
				mConfirmation.addConfirmListItem("TxAccountReference", 
						new ConfirmList(getString(R.string.label_acc_number), qrTx.AccountReference, qrTx.AccountReference));
				
				Currency cur = mFragmentActivityListener.getCurrency(qrTx.TxCurrency);								
				// The displayed value is the currency symbol plus the formatted amount, while the
				// parameter value is the raw amount turned into a string.
				mConfirmation.addConfirmListItem("TxAmount", 
						new ConfirmList(getString(R.string.label_amount_to),
								getString(R.string.output_balance_symbol, 
										cur.Symbol,
										cur.FormatCurrency(qrTx.TxAmount, true)), "" + qrTx.TxAmount));
				
				ProcessConfirmation(true);
			}
		}
	}
	
	@Override
	public void CancelQRData() {	
	}
	
	@Override
	//	Validate all inputs when dialog is to be shown	
	public boolean CheckReady() {		
		
		// The merchant reference is checked before clearInputs, so a failure here leaves the
		// previous item list untouched.
		if (!txReference.IsValid()) {
			Toast.makeText(mContext, R.string.error_invalid_iwan, Toast.LENGTH_LONG).show();
			txReference.requestFocus();
			return false;
		}
		
		mConfirmation.clearInputs();
		
		mConfirmation.addConfirmListItem("TxAccountFrom", 
				new ConfirmList(getResources().getString(R.string.label_acc_from), currentAccount.AccountReference, "", true));

		mConfirmation.addConfirmListItem("TxAccountReference", 
				new ConfirmList(getString(R.string.label_merchant_number), txReference.getText(), txReference.GetParameterVersion()));
			
		int id = radioGroup.getCheckedRadioButtonId();
		
		if (id == R.id.type_till) {
		
			if (!txTillReference.IsValid()) {
				// A pattern mismatch shows the expected regex; if the pattern did not fail and the
				// field is optional, validation still fails but with no message; either way focus
				// moves to the field.
				if(txTillReference.hasPatternFailed())
					Toast.makeText(mContext, getString(R.string.error_invalid_format, txTillReference.getRegEx()), Toast.LENGTH_LONG).show();
				else
					if(!txTillReference.isOptional())
						Toast.makeText(mContext, R.string.error_required_field, Toast.LENGTH_LONG).show();
				
				txTillReference.requestFocus();
				return false;
			}
			
			mConfirmation.addConfirmListItem("TxTillReference", 
					new ConfirmList(getString(R.string.label_till_reference), txTillReference.getText(), txTillReference.GetParameterVersion()));
			
			// "PMT" is set only together with the till item; any other selection falls back to
			// "PM".
			mConfirmation.setCommand(currentAccount, "PMT");
			
		} else {
			mConfirmation.setCommand(currentAccount, "PM");
		}
			
		// The amount is checked last, so on failure the list already holds the earlier items until
		// the next call clears them.
		if (!txAmount.IsValid()) {
			Toast.makeText(mContext, R.string.error_invalid_amount, Toast.LENGTH_LONG).show();
			txAmount.requestFocus();
			return false;
		}
		
		mConfirmation.addConfirmListItem("TxAmount", 
				new ConfirmList(getString(R.string.label_amount_to), txAmount.GetFormattedAmount(), txAmount.GetParameterVersion()));
		
		return true;
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		HandleTypeSelect(checkedId);
	}
	
	private void HandleTypeSelect(int checkedId) {
		// Only the till option shows the till segment; any other id, including no selection, hides
		// it.
		if (checkedId == R.id.type_till)
			segmentTillLayout.setVisibility(View.VISIBLE);
		else 
			segmentTillLayout.setVisibility(View.GONE);
	}
}
