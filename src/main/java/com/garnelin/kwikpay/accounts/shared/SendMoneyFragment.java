/*
 * Collects a recipient mobile number and an amount for a send-money transaction with the command
 * CPC, and turns them into confirmation rows on the shared mConfirmation object. The number can be
 * typed, filled from a scanned QR payload, or picked from contacts. The QR and contact paths also
 * record the recipient's name together with the number they set, so CheckReady can later tell
 * whether the user has since edited the field. CheckReady must pass before the confirmation is
 * used. Back, next, QR and contact taps are all passed to the host activity by view id.
 */
package com.garnelin.kwikpay.accounts.shared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.fragments.BaseTransactionalFragment;
import com.garnelin.kwikpay.helpers.QRFormatter;
import com.garnelin.kwikpay.inputs.EditMobileInput;
import com.garnelin.kwikpay.inputs.EditMoneyInput;
import com.garnelin.kwikpay.interfaces.OnContactListener;
import com.garnelin.kwikpay.interfaces.OnQRCodeListener;
import com.garnelin.kwikpay.models.ConfirmList;
import com.garnelin.kwikpay.models.Contact;
import com.garnelin.kwikpay.models.QRtransaction;
import com.garnelin.kwikpay.models.ValidNumberSettings;
import com.garnelin.kwikpay.validators.MobileNumberValidator;

public class SendMoneyFragment extends BaseTransactionalFragment implements View.OnClickListener, OnQRCodeListener, OnContactListener {

	private EditMobileInput txNumber;
	private EditMoneyInput txAmount;
	/**
	 * customerName and customerNumber are set as a pair by ReceiveQRData and ReceiveContactData
	 * and stay null until one of them succeeds.
	 */
	private String customerName;
	private String customerNumber;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Command and currency are set before any view exists, so currentAccount must already be
		// set when super.onCreate returns, or this line throws.
		mConfirmation.setCommand("CPC");
		mConfirmation.setCurrency(currentAccount.Currency);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.tx_fragment_send_money,
                container, false);

        // Setup View
        tvAccountBalance = view.findViewById(R.id.txt_amount_balance);
        tvCurrencySymbol = view.findViewById(R.id.txt_amount_symbol);
        tvAccountReference = view.findViewById(R.id.txt_account_reference);

        Button mBack = view.findViewById(R.id.btn_back);
        mBack.setOnClickListener(this);

        Button mNext = view.findViewById(R.id.tx_next);
        mNext.setOnClickListener(this);

        TextView txtTitle = view.findViewById(R.id.title);
        // The confirmation heading is copied from the layout's title text, so editing that string
        // in the layout also changes the confirmation screen.
        mConfirmation.setTitle(txtTitle.getText().toString());
        mConfirmation.setIcon(R.drawable.ac_send_money);

        ValidNumberSettings vns = mFragmentActivityListener.getValidNumberSettings();

        // The same valid-number settings drive both this input and the country code prefix shown
        // beside it below.
        txNumber = new EditMobileInput(mContext, view.findViewById(R.id.tx_reference), vns);

        TextView txCurrency = view.findViewById(R.id.tx_symbol);
        txCurrency.setText(vCurrency.Symbol);

        txAmount = new EditMoneyInput(mContext, view.findViewById(R.id.tx_amount), vCurrency);

        TextView txtIdd = view.findViewById(R.id.tx_idd);
        txtIdd.setText(getString(R.string.output_phone_number, vns.CountryCode));

        LinearLayout mQRCode = view.findViewById(R.id.btn_qr_code);
        mQRCode.setOnClickListener(this);

        LinearLayout mContacts = view.findViewById(R.id.btn_contact_list);
        mContacts.setOnClickListener(this);

        return view;
    }

	@Override
	public boolean CheckReady() {
		// Checks run in a fixed order (number present, number local, amount) and stop at the first
		// failure with a toast and focus on the offending field; the confirmation rows are not
		// touched until all three pass.
		if(!txNumber.IsValid())
		{
			Toast.makeText(mContext, R.string.error_required_msidsn, Toast.LENGTH_LONG).show();
			txNumber.requestFocus();
			return false;
		}
		// The local check uses the parameter form of the number, which is the same form later
		// compared against customerNumber.
		if(!MobileNumberValidator.IsLocalMobile(txNumber.GetParameterVersion(), mFragmentActivityListener.getValidNumberSettings()))
		{
			Toast.makeText(mContext, R.string.error_mobile_local_only, Toast.LENGTH_LONG).show();
			txNumber.requestFocus();
			return false;
		}


		if(!txAmount.IsValid())
		{
			Toast.makeText(mContext, R.string.error_invalid_amount, Toast.LENGTH_LONG).show();
			txAmount.requestFocus();
			return false;
		}

		// Clearing first means that a repeat call after an edit rebuilds the rows instead of
		// appending to the earlier set.
		mConfirmation.clearInputs();
		mConfirmation.addConfirmListItem("TxAccountFrom", new ConfirmList(getResources().getString(R.string.label_acc_from), currentAccount.AccountReference, "", true));
		// The name row appears only after a QR scan or contact pick supplied a name, and only while
		// the number is still the one that came with it.
		if(customerName!=null && txNumber.GetParameterVersion().equals(customerNumber)){
			mConfirmation.addConfirmListItem("CustomerName", new ConfirmList(getString(R.string.label_name_customer), customerName, "", true));
		}
		// The recipient row shows the field text as typed but carries its parameter form; the
		// amount row pairs the formatted amount with its parameter version in the same way.
		mConfirmation.addConfirmListItem("TxRecipient", new ConfirmList(getString(R.string.label_recipient), txNumber.getText(), txNumber.GetParameterVersion()));
		mConfirmation.addConfirmListItem("TxAmount", new ConfirmList(getString(R.string.label_amount_to), txAmount.GetFormattedAmount(), txAmount.GetParameterVersion()));

		return true;
	}

	@Override
	public void onClick(View v) {
		// Every button on this screen, including QR and contacts, is resolved by the host activity
		// from the view id; scan and pick results come back through ReceiveQRData and
		// ReceiveContactData.
		mFragmentActivityListener.onButton(v.getId());
	}

	@Override
	public void ReceiveQRData(String qrData) {
		// A null parse result is dropped without any message.
		QRtransaction qrTrans = QRFormatter.readQRData(qrData);
		if (qrTrans != null)
		{
			// QR payloads that describe a transaction are refused. Only those carrying a non-empty
			// PrimaryCLI fill the recipient.
			if(qrTrans.isTransaction())
			{
				Toast.makeText(mContext, R.string.error_qr_type_not_allowed, Toast.LENGTH_SHORT).show();
			}
			else if (qrTrans.PrimaryCLI.length() > 0)
			{
				txNumber.setNumber(qrTrans.PrimaryCLI);
				customerName = qrTrans.GetFullName();
				// The number is read back from the field after setNumber, so customerNumber is in
				// the same parameter form that CheckReady compares, not the raw QR value.
				customerNumber = txNumber.GetParameterVersion();
				txAmount.requestFocus();
			}
			else
			{
				Toast.makeText(mContext, R.string.error_qr_msisdn_missing, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void CancelQRData() {
		// Do nothing
	}

	@Override
	public void ReceiveContactData(Contact contact) {
		if(contact != null){
			String phone = contact.getPhone();
			// Unlike the QR path, a contact's number is checked for being local before it is
			// placed. A non-local contact leaves the field and the saved name unchanged.
			if(!MobileNumberValidator.IsLocalMobile(phone, mFragmentActivityListener.getValidNumberSettings()))
			{
				Toast.makeText(mContext, R.string.error_mobile_local_only, Toast.LENGTH_LONG).show();
				txNumber.requestFocus();
				return;
			}
			txNumber.setNumber(phone);
			txAmount.requestFocus();
			// Name and number are stored only after setNumber, for the same reason as in
			// ReceiveQRData.
			customerName = contact.getName();
			customerNumber = txNumber.GetParameterVersion();
		}
	}

	@Override
	public void CancelContactData() {
		// Do nothing
	}
}
