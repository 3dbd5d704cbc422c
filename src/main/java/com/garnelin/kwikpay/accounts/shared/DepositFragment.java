/*
 * Deposits from the current account to a recipient given either as a mobile number (command "PC")
 * or as an IWAN reference (command "DP"), chosen by the radio group. The number can be typed,
 * taken from a QR code's PrimaryCLI, or chosen from contacts, which also records customerName for
 * the confirmation list. The reference can be typed or taken from a QR code's IWAN. CheckReady
 * validates the active mode, sets the command and fills mConfirmation, and button presses are
 * forwarded by id to the activity's listener.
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
import com.garnelin.kwikpay.inputs.EditMobileInput;
import com.garnelin.kwikpay.inputs.EditMoneyInput;
import com.garnelin.kwikpay.inputs.EditReferenceInput;
import com.garnelin.kwikpay.interfaces.OnContactListener;
import com.garnelin.kwikpay.interfaces.OnQRCodeListener;
import com.garnelin.kwikpay.models.ConfirmList;
import com.garnelin.kwikpay.models.Contact;
import com.garnelin.kwikpay.models.QRtransaction;
import com.garnelin.kwikpay.models.ValidNumberSettings;
import com.garnelin.kwikpay.validators.MobileNumberValidator;

public class DepositFragment extends BaseTransactionalFragment implements View.OnClickListener, OnQRCodeListener, OnContactListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * Set only by a successful contact pick, and listed in the number path's confirmation whenever
	 * it is not null.
	 */
	private String customerName;
	private EditMobileInput txNumber;	
	private EditReferenceInput txReference;
	private EditMoneyInput txAmount;
	private RadioGroup radioGroup;
	private LinearLayout segmentPhoneLayout;
	private LinearLayout segmentIwanLayout;
	private LinearLayout btnContactCode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The command stays unset until CheckReady picks "DP" or "PC".
		mConfirmation.setCurrency(currentAccount.Currency);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View vw = inflater.inflate(R.layout.tx_fragment_deposit, container, false);
		
		tvAccountBalance = vw.findViewById(R.id.txt_amount_balance);
		tvCurrencySymbol = vw.findViewById(R.id.txt_amount_symbol);
		tvAccountReference = vw.findViewById(R.id.txt_account_reference);
		
		TextView tvTitle = vw.findViewById(R.id.title);
		mConfirmation.setTitle(tvTitle.getText().toString());
		mConfirmation.setIcon(R.drawable.ac_deposit);
		
		Button btnBack = vw.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		Button btnNext = vw.findViewById(R.id.tx_next);
		btnNext.setOnClickListener(this);
				
		LinearLayout btnQRCode = vw.findViewById(R.id.btn_qr_code);
		btnQRCode.setOnClickListener(this);
		
		btnContactCode = vw.findViewById(R.id.btn_contact_list);
		btnContactCode.setOnClickListener(this);
		
		// The same settings drive the number input here and the local-only checks in CheckReady
		// and ReceiveContactData.
		ValidNumberSettings vns = mFragmentActivityListener.getValidNumberSettings();
				
		txNumber = new EditMobileInput(mContext, vw.findViewById(R.id.tx_mobile), vns);
		txReference = new EditReferenceInput(mContext, vw.findViewById(R.id.tx_account_reference));
		
		TextView tvSymbol = vw.findViewById(R.id.tx_symbol);
		tvSymbol.setText(vCurrency.Symbol);
		
		txAmount = new EditMoneyInput(mContext, vw.findViewById(R.id.tx_amount), vCurrency);
		
		segmentPhoneLayout = vw.findViewById(R.id.segment_msisdn);
		segmentIwanLayout = vw.findViewById(R.id.segment_iwan);
		
		radioGroup = vw.findViewById(R.id.tx_type_select);
		radioGroup.setOnCheckedChangeListener(this);
		
		int id = radioGroup.getCheckedRadioButtonId();
		// Applies the initial selection, because the change listener only fires on later changes.
		HandleTypeSelect(id);
		
		return vw;
	}
		
	public void onClick(View view) {
		mFragmentActivityListener.onButton(view.getId());
	}
	
	@Override
	// This method receives the QRcode parameters and populates 
	// the respective fields with the necessary code.
	public void ReceiveQRData(String qrData) {
		QRtransaction qrTx = QRFormatter.readQRData(qrData);
		
		// One code can fill both fields whatever mode is selected, and the radio selection is not
		// changed; a missing PrimaryCLI only warns, and the IWAN is still applied.
		if(qrTx !=  null) {
			if (qrTx.PrimaryCLI.length() > 0)
				txNumber.setNumber(qrTx.PrimaryCLI);
			else 
				// Show Message
				Toast.makeText(mContext, R.string.error_qr_msisdn_missing, Toast.LENGTH_SHORT).show();
				
			if(qrTx.IWAN.length() > 0)
				txReference.setText(qrTx.IWAN);	
		}
	}
	
	@Override
	public void CancelQRData() {	
	}

	@Override
	//	Validate all inputs when dialog is to be shown	
	public boolean CheckReady() {
		
		// Cleared first, so even a failed check leaves only the items added during this call.
		mConfirmation.clearInputs();
		
		mConfirmation.addConfirmListItem("TxAccountFrom", 
				new ConfirmList(getResources().getString(R.string.label_acc_from), currentAccount.AccountReference, "", true));
		
		int id = radioGroup.getCheckedRadioButtonId();
		// Only the type_iwan option takes this path; every other id, including no selection,
		// validates the mobile number instead.
		if (id == R.id.type_iwan) {
			if (!txReference.IsValid()) {
				Toast.makeText(mContext, R.string.error_invalid_iwan, Toast.LENGTH_LONG).show();
				txReference.requestFocus();
				return false;
			}
			
			String iwan = txReference.GetParameterVersion();
			
			// A reference matching either the current account's AccountReference or its IWAN is
			// rejected as a transfer to the same account.
			if (iwan.equals(currentAccount.AccountReference) || iwan.equals(currentAccount.IWAN)) {
				Toast.makeText(mContext, R.string.error_same_account, Toast.LENGTH_LONG).show();
				return false;
			}
			
			// A reference the listener recognises as an existing account is rejected with the
			// external-transfer error.
			if (mFragmentActivityListener.existsAccountByReference(iwan)) {
				Toast.makeText(mContext, R.string.error_transfer_external_bad, Toast.LENGTH_LONG).show();
				return false;
			}
									
			mConfirmation.addConfirmListItem("TxAccountReference", 
					new ConfirmList(getString(R.string.label_recipient), txReference.getText(), txReference.GetParameterVersion()));
			
			mConfirmation.setCommand(currentAccount, "DP");
			
		} else {		
			if (!txNumber.IsValid()) {
				Toast.makeText(mContext, R.string.error_required_msidsn, Toast.LENGTH_LONG).show();
				txNumber.requestFocus();
				return false;
			}
			
			// When present, the customer name line comes before the recipient line in the
			// confirmation.
			if(customerName != null)
				mConfirmation.addConfirmListItem("CustomerName", 
						new ConfirmList(getString(R.string.label_name_customer), customerName, "", true));
			
			// Numbers outside the local range defined by ValidNumberSettings are refused even when
			// the input itself is valid.
			if (!MobileNumberValidator.IsLocalMobile(txNumber.GetParameterVersion(), mFragmentActivityListener.getValidNumberSettings())) {
				Toast.makeText(mContext, R.string.error_mobile_local_only, Toast.LENGTH_LONG).show();
				txNumber.requestFocus();
				return false;
			}
			
			mConfirmation.addConfirmListItem("TxRecipient", 
					new ConfirmList(getString(R.string.label_recipient), txNumber.getText(), txNumber.GetParameterVersion()));
			
			mConfirmation.setCommand(currentAccount, "PC");			
		}
			
		// Checked after the recipient, so a bad recipient is reported first.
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
		// type_cli shows the phone segment and the contact button; any other id shows the
		// reference segment and hides both.
		if (checkedId == R.id.type_cli) {
			segmentPhoneLayout.setVisibility(View.VISIBLE);
			segmentIwanLayout.setVisibility(View.GONE);
			btnContactCode.setVisibility(View.VISIBLE);
		} else {
			segmentIwanLayout.setVisibility(View.VISIBLE);
			segmentPhoneLayout.setVisibility(View.GONE);
			btnContactCode.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void ReceiveContactData(Contact contact) {
		// A null contact is ignored. A non-local number is refused before anything changes,
		// leaving the number and customerName as they were; otherwise the number is filled, focus
		// moves to the amount and the contact's name is kept for the confirmation.
		if(contact !=  null) {
			
			String msisdn = contact.getPhone();
			
			if(!MobileNumberValidator.IsLocalMobile(msisdn, mFragmentActivityListener.getValidNumberSettings())) {
				Toast.makeText(mContext, R.string.error_mobile_local_only, Toast.LENGTH_LONG).show();
				txNumber.requestFocus();
				return;
			}
			
			txNumber.setNumber(msisdn);
			txAmount.requestFocus();
			customerName = contact.getName();
		}
	}

	@Override
	public void CancelContactData() {
	}
}
