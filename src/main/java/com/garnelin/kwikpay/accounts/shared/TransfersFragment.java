/*
 * Builds an account-to-account transfer in one of two modes chosen by a radio group. In local mode
 * the destination is picked from a spinner of other accounts. In external mode an account
 * reference is typed or read from a QR code. HandleTypeSelect swaps the visible input segment and
 * attaches or detaches the QR button's click listener to match the mode. The spinner's backing
 * list is refilled from the host activity on every resume and whenever accounts finish loading,
 * excluding the current account. CheckReady validates the amount, then the destination for the
 * chosen mode, then an optional reference, and sets the command to TAL or TAE.
 */
package com.garnelin.kwikpay.accounts.shared;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.adapters.AccountAdapter;
import com.garnelin.kwikpay.fragments.BaseTransactionalFragment;
import com.garnelin.kwikpay.helpers.QRFormatter;
import com.garnelin.kwikpay.inputs.EditMoneyInput;
import com.garnelin.kwikpay.inputs.EditReferenceInput;
import com.garnelin.kwikpay.inputs.EditStandardInput;
import com.garnelin.kwikpay.interfaces.API;
import com.garnelin.kwikpay.interfaces.OnQRCodeListener;
import com.garnelin.kwikpay.models.Account;
import com.garnelin.kwikpay.models.ConfirmList;
import com.garnelin.kwikpay.models.QRtransaction;

import java.util.ArrayList;

public class TransfersFragment extends BaseTransactionalFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, API.OnAccountLoadListener, RadioGroup.OnCheckedChangeListener, OnQRCodeListener
{
	private EditMoneyInput txAmount;
	
	private EditReferenceInput txReference;
	private EditStandardInput txOptionalReference;

    private LinearLayout segmentChooser;
	private LinearLayout segmentReference;
	private RadioGroup radioGroup;
	private LinearLayout btnQRCode;

    /**
     * Backing list for the spinner adapter. It is created once in onCreate and only changed in
     * place, so the adapter keeps referring to the same object.
     */
    private ArrayList<Account> mAccountList;
	private AccountAdapter mAdapter;
	/**
	 * Tracks the spinner selection and stays null until onItemSelected first runs.
	 */
	private Account transferAccount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mConfirmation.setCurrency(currentAccount.Currency);
		mAccountList = new ArrayList<>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.tx_fragment_transfers_new, container, false);

        TextView txtTitle = view.findViewById(R.id.title);
        mConfirmation.setTitle(txtTitle.getText().toString());
        mConfirmation.setIcon(R.drawable.ac_transfers);

        // Setup View
        tvAccountBalance = view.findViewById(R.id.txt_amount_balance);
        tvCurrencySymbol = view.findViewById(R.id.txt_amount_symbol);
        tvAccountReference = view.findViewById(R.id.txt_account_reference);

        Button mBack = view.findViewById(R.id.btn_back);
        mBack.setOnClickListener(this);

        Button mNext = view.findViewById(R.id.tx_next);
        mNext.setOnClickListener(this);

		btnQRCode = view.findViewById(R.id.btn_qr_code);

        TextView txCurrency = view.findViewById(R.id.tx_symbol);
        txCurrency.setText(vCurrency.Symbol);

        txAmount = new EditMoneyInput(mContext, view.findViewById(R.id.tx_amount), vCurrency);

		txReference = new EditReferenceInput(mContext, view.findViewById(R.id.tx_account_reference));

		// The optional reference allows only letters, digits and spaces: "Rent May" passes,
		// "Rent-May" fails. The same regex string is shown in the hint and in the format error
		// toast.
		txOptionalReference = new EditStandardInput(mContext, view.findViewById(R.id.tx_optional_reference), "^[A-Za-z0-9 ]+$");

		txOptionalReference.setHint(getString(R.string.hint_regex, txOptionalReference.getRegEx()));
		txOptionalReference.setOptional(true);

		segmentChooser = view.findViewById(R.id.segment_spinner);
		segmentReference = view.findViewById(R.id.segment_reference);

		radioGroup = view.findViewById(R.id.tx_type_select);
		radioGroup.setOnCheckedChangeListener(this);
		// Run once with the group's initial checked id so the segments and QR button match the
		// default mode before any change event. It must come after btnQRCode, segmentChooser and
		// segmentReference are looked up above.
		HandleTypeSelect(radioGroup.getCheckedRadioButtonId());

        Spinner spinner = view.findViewById(R.id.spinner_account);
        mAdapter = new AccountAdapter(mContext, mAccountList);
        spinner.setAdapter(mAdapter);
		spinner.setOnItemSelectedListener(this);

        return view;
    }

	@Override
	public void onClick(View v) {
        mFragmentActivityListener.onButton(v.getId());
	}

	@Override
	public void onResume() {
		// InitList runs before super.onResume on every resume, so the spinner reflects the host's
		// current account list each time the screen returns.
		InitList();
		super.onResume();
	}

	@Override
	public boolean CheckReady() {

		// The amount is checked first and applies to both modes.
		if(!txAmount.IsValid())
		{
			Toast.makeText(mContext, R.string.error_invalid_amount, Toast.LENGTH_LONG).show();
			txAmount.requestFocus();
			return false;
		}

		// The rows are cleared and the source row is added before the destination checks. On a
		// false return, the rows hold only what was added up to that point.
		mConfirmation.clearInputs();
		mConfirmation.addConfirmListItem("TxAccountFrom", new ConfirmList(getResources().getString(R.string.label_acc_from), currentAccount.AccountReference, "", true));

		// Any checked id other than type_local, including no selection, takes the external branch.
		if(radioGroup.getCheckedRadioButtonId()==R.id.type_local)
		{
			if(transferAccount==null)
			{
				Toast.makeText(mContext, R.string.error_required_account_to, Toast.LENGTH_LONG).show();
				return false;
			}
			// Refuses the source account as destination, even though InitList already leaves it
			// out of the spinner list.
			if(transferAccount.AccountID == currentAccount.AccountID){
				Toast.makeText(mContext, R.string.error_same_account, Toast.LENGTH_LONG).show();
				return false;
			}
			mConfirmation.setTitle(getResources().getString(R.string.label_transfer_local));
			// In local mode the destination account reference is used both as the displayed value
			// and as the parameter.
			mConfirmation.addConfirmListItem("TxAccountReferenceTo", new ConfirmList(getResources().getString(R.string.label_acc_to), transferAccount.AccountReference, transferAccount.AccountReference));
			mConfirmation.setCommand(currentAccount, "TAL");
		}
		else
		{
			if(!txReference.IsValid())
			{
				Toast.makeText(mContext, R.string.error_invalid_iwan, Toast.LENGTH_LONG).show();
				txReference.requestFocus();
				return false;
			}
			String reference = txReference.GetParameterVersion();
			// An external reference equal to either the current account's reference or its IWAN
			// counts as the same account.
			if(reference.equals(currentAccount.AccountReference) || reference.equals(currentAccount.IWAN)){
				Toast.makeText(mContext, R.string.error_same_account, Toast.LENGTH_LONG).show();
				return false;
			}
			// External mode refuses any reference for which the host activity reports an existing
			// account.
			if(mFragmentActivityListener.existsAccountByReference(reference) ){
				Toast.makeText(mContext, R.string.error_transfer_external_bad, Toast.LENGTH_LONG).show();
				return false;
			}
			mConfirmation.setTitle(getResources().getString(R.string.label_transfer_external));
			mConfirmation.addConfirmListItem("TxAccountReferenceTo", new ConfirmList(getString(R.string.label_acc_to), txReference.getText(), txReference.GetParameterVersion()));
			mConfirmation.setCommand(currentAccount, "TAE");
		}

		// IsValid fails on a pattern mismatch, or on empty text when the field is not optional.
		// The toast reflects which case applies. If neither flag explains the failure, focus still
		// moves to the field and the method returns false without a message.
		if(!txOptionalReference.IsValid())
		{
			if(txOptionalReference.hasPatternFailed())
			{
				Toast.makeText(mContext, getString(R.string.error_invalid_format, txOptionalReference.getRegEx()), Toast.LENGTH_LONG).show();
			}
			else if(!txOptionalReference.isOptional())
			{
				Toast.makeText(mContext, R.string.error_required_field, Toast.LENGTH_LONG).show();
			}
			txOptionalReference.requestFocus();
			return false;
		}

		// A TxReference row is always added. When no reference was entered, it is a ConfirmList
		// built from an empty string, so the key is present in both cases.
		if(!txOptionalReference.getText().isEmpty())
		{
			mConfirmation.addConfirmListItem("TxReference", new ConfirmList(getString(R.string.label_optional_reference), txOptionalReference.getText(), txOptionalReference.GetParameterVersion()));
		}
		else
		{
			mConfirmation.addConfirmListItem("TxReference", new ConfirmList(""));
		}
		mConfirmation.addConfirmListItem("TxAmount", new ConfirmList(getResources().getString(R.string.label_amount_to), txAmount.GetFormattedAmount(), txAmount.GetParameterVersion()));

		return true;
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		HandleTypeSelect(checkedId);
	}
	
	private void HandleTypeSelect(int checkedId)
	{
		// Local mode shows the spinner segment and hides the reference segment and QR button. The
		// QR click listener is detached here and reattached only in external mode.
		if(checkedId==R.id.type_local)
		{
			segmentChooser.setVisibility(View.VISIBLE);
			segmentReference.setVisibility(View.GONE);

			btnQRCode.setVisibility(View.GONE);
			btnQRCode.setOnClickListener(null);
		}
		else
		{
			segmentChooser.setVisibility(View.GONE);
			segmentReference.setVisibility(View.VISIBLE);

			btnQRCode.setVisibility(View.VISIBLE);
			btnQRCode.setOnClickListener(this);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

		// Stores the Account object at the chosen position. CheckReady uses it directly for the
		// local destination.
		transferAccount = (Account) parent.getItemAtPosition(position);

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Do nothing
	}

	private void InitList() {
		// clear followed by addAll keeps the list instance the adapter was built with;
		// notifyDataSetChanged then redraws the spinner from it.
		mAccountList.clear();
		mAccountList.addAll(mFragmentActivityListener.getAccountListExcluding(currentAccount.AccountID));
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void OnAccountsLoad(long rowCount, ArrayList<Account> arrayList) {
		// The load callback can arrive while the fragment is being removed or detached; the guard
		// skips the refresh then. The list passed in is ignored, and InitList pulls fresh data
		// from the host instead.
		if (!isRemoving() && !isDetached() && mFragmentActivityListener != null) {
			InitList();
		}
	}

	@Override
	public void ReceiveQRData(String qrData) {
		QRtransaction qrTrans = QRFormatter.readQRData(qrData);
		// Unreadable payloads and transaction QR codes are dropped silently here, unlike the
		// send-money screen. Only a non-empty AccountReference fills the reference field.
		if (qrTrans != null && !qrTrans.isTransaction()) {
			if (!qrTrans.AccountReference.isEmpty())
			{
				txReference.setText(qrTrans.AccountReference);
			}
			else
			{
				Toast.makeText(mContext, R.string.error_qr_invalid, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void CancelQRData () {
		// Do nothing
	}

}
