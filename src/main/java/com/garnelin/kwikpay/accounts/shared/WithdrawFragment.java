/*
 * Drives the withdrawal screen: it collects an agent or merchant reference and an amount, either
 * typed or read from a scanned QR code, and loads them into the shared confirmation object
 * inherited from BaseTransactionalFragment. Setup runs in onCreate, which sets the command to "PA"
 * in the account's currency, then in onCreateView, which binds views and wraps the reference and
 * amount fields in input helpers. Every button press is passed up to the activity listener by its
 * view id. CheckReady fills the confirmation from typed input, while a valid transaction QR code
 * fills it directly and starts confirmation without CheckReady.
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
import com.garnelin.kwikpay.inputs.EditMoneyInput;
import com.garnelin.kwikpay.inputs.EditReferenceInput;
import com.garnelin.kwikpay.interfaces.OnQRCodeListener;
import com.garnelin.kwikpay.models.ConfirmList;
import com.garnelin.kwikpay.models.Currency;
import com.garnelin.kwikpay.models.QRtransaction;

public class WithdrawFragment extends BaseTransactionalFragment implements View.OnClickListener, OnQRCodeListener
{
	/**
	 * Wraps the reference text field; it is set in onCreateView and is also filled from an account
	 * QR code in ReceiveQRData, so it must exist before a scan result arrives.
	 */
	private EditReferenceInput txReference;
	/**
	 * Wraps the amount field with the fragment currency vCurrency, which governs its formatting
	 * and the value CheckReady passes on.
	 */
	private EditMoneyInput txAmount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The "PA" command set here is the one a transaction QR code must carry; ReceiveQRData
		// rejects any other command.
		mConfirmation.setCommand(currentAccount, "PA");
		mConfirmation.setCurrency(currentAccount.Currency);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View rootView = inflater.inflate(R.layout.tx_fragment_withdraw, container, false);
		tvAccountBalance = rootView.findViewById(R.id.txt_amount_balance);
		tvCurrencySymbol = rootView.findViewById(R.id.txt_amount_symbol);
		tvAccountReference = rootView.findViewById(R.id.txt_account_reference);
		TextView txTitle = rootView.findViewById(R.id.title);
		// The confirmation page title is copied from the layout's title text, so it follows that
		// layout string.
		mConfirmation.setTitle(txTitle.getText().toString());
		mConfirmation.setIcon(R.drawable.ac_withdrawals);

		//Back
		Button confBack = rootView.findViewById(R.id.btn_back);
		confBack.setOnClickListener(this);
		//Next
		Button confButton = rootView.findViewById(R.id.tx_next);
		confButton.setOnClickListener(this);
		//QR Code
		LinearLayout btnQRCode = rootView.findViewById(R.id.btn_qr_code);
		btnQRCode.setOnClickListener(this);

		txReference = new EditReferenceInput(mContext, rootView.findViewById(R.id.tx_reference));

		TextView textView = rootView.findViewById(R.id.tx_symbol);
		// The symbol label and the money input both use vCurrency, so the shown symbol and the
		// amount's formatting are in the same currency.
		textView.setText(vCurrency.Symbol);
		txAmount = new EditMoneyInput(mContext,rootView.findViewById(R.id.tx_amount), vCurrency);
		return rootView;
	}

	/**
	 * Back, Next and the QR button all land here; the fragment does not act on them itself but
	 * hands the view id to the hosting activity, which decides what each one does.
	 */
	@Override
	public void onClick(View v)
	{
		//Click event on the calling page
		mFragmentActivityListener.onButton(v.getId());
	}

	@Override
	public void ReceiveQRData(String jsonData) {
		// A null result from the parser means the data could not be read, and the scan is dropped
		// without a message.
		QRtransaction qrTransaction = QRFormatter.readQRData(jsonData);
		if (qrTransaction != null)
		{
			// A code that is not a transaction only carries an account; it fills the reference
			// field for AGENT or MERCHANT types and never starts a confirmation.
			if (!qrTransaction.isTransaction())
			{
				if (!qrTransaction.AccountReference.isEmpty())
				{
					//Only work for AGENT or MERCHANT
					if (qrTransaction.AccountType.contentEquals("AGENT") || qrTransaction.AccountType.contentEquals("MERCHANT"))
						txReference.setText(qrTransaction.AccountReference);
					else
						Toast.makeText(mContext, R.string.error_invalid_iwan, Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(mContext, R.string.error_qr_invalid, Toast.LENGTH_SHORT).show();
				}
				// Returning here keeps an account code from reaching the transaction checks below.
				return;
			}

			//Is a transaction
			if (qrTransaction.hasExpired())
			{
				Toast.makeText(mContext, R.string.error_qr_expired, Toast.LENGTH_SHORT).show();
			}
			else if (!qrTransaction.isStartDateValid())
			{
				Toast.makeText(mContext, R.string.error_qr_not_yet_valid, Toast.LENGTH_SHORT).show();
			}
			else if (!qrTransaction.TxCommand.contentEquals("PA"))
			{
				Toast.makeText(mContext, R.string.error_qr_mismatch, Toast.LENGTH_SHORT).show();
			}
			else
			{
				// The command is already known to be "PA"; the currency, though, comes from the QR
				// code and replaces the account currency set in onCreate.
				mConfirmation.setCommand(currentAccount, qrTransaction.TxCommand);
				mConfirmation.setCurrency(qrTransaction.TxCurrency);
				// Clearing first drops any items left by an earlier CheckReady or scan, so the
				// confirmation holds only the two QR items.
				mConfirmation.clearInputs();
				mConfirmation.addConfirmListItem("TxAccountReference", new ConfirmList(getString(R.string.label_acc_number),
						qrTransaction.AccountReference, qrTransaction.AccountReference));

				//Get FRAGMENT Currency to format the string
				Currency currency = mFragmentActivityListener.getCurrency(qrTransaction.TxCurrency);
				// The shown text is the amount formatted in the QR currency with its symbol, while
				// the value passed on is the raw amount as a string.
				mConfirmation.addConfirmListItem("TxAmount", new ConfirmList(
						getString(R.string.label_amount_to), getString(R.string.output_balance_symbol, currency.Symbol,currency.FormatCurrency(qrTransaction.TxAmount, true)), "" + qrTransaction.TxAmount
				));

				// Confirmation starts at once, skipping CheckReady, since the QR code supplies
				// both the reference and the amount.
				ProcessConfirmation(true);
			}
		}
	}

	@Override
	public void CancelQRData() {
	}

	/**
	 * Validates the reference first and the amount only if the reference passed, so at most one
	 * error toast shows and focus moves to the first bad field. Returns true only when both are
	 * valid.
	 */
	@Override
	public boolean CheckReady() { // Check Content
		boolean IsValid = true;
		if (!txReference.IsValid()) {
			Toast.makeText(mContext, R.string.error_invalid_iwan, Toast.LENGTH_LONG).show();
			txReference.requestFocus();
			IsValid = false;
		}
		else
		{
			// Add to Confirmation Page
			mConfirmation.clearInputs();
			// Inputs were cleared just before, so items from a previous attempt or a QR scan do
			// not linger; the source account goes first, then the typed reference.
			mConfirmation.addConfirmListItem("TxAccountFrom", new ConfirmList(
					getResources().getString(R.string.label_acc_from),
					currentAccount.AccountReference, "", true));
			mConfirmation.addConfirmListItem("TxAccountReference", new ConfirmList(
					getString(R.string.label_agent_number), txReference.getText(),txReference.GetParameterVersion()));


			// Check Amount format
			if (!txAmount.IsValid()) {
				Toast.makeText(mContext, R.string.error_invalid_amount, Toast.LENGTH_LONG).show();
				txAmount.requestFocus();
				IsValid = false;
			}
			else
			{
				// Add to Confirmation Page
				mConfirmation.addConfirmListItem("TxAmount", new ConfirmList(
						getString(R.string.label_amount_to), txAmount.GetFormattedAmount(), txAmount.GetParameterVersion()
				));
			}
		}

		// When the amount is invalid the result is false, even though the account and reference
		// items were already added to the confirmation.
		return IsValid;
	}
}
