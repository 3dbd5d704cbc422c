/*
 * Builds a transfer from the current account to another account picked in a spinner, either for a
 * typed amount or, for any other radio choice, without an amount row. The radio group only toggles
 * the amount input's visibility; CheckReady reads the checked id again to decide which rows and
 * command to produce. The command is TA or TB followed by a letter derived from the destination
 * account's type in GetOutTypeText. The spinner list is refilled from the host activity on resume
 * and after accounts load, excluding the current account.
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
import com.garnelin.kwikpay.inputs.EditMoneyInput;
import com.garnelin.kwikpay.interfaces.API;
import com.garnelin.kwikpay.models.Account;
import com.garnelin.kwikpay.models.ConfirmList;

import java.util.ArrayList;

public class TransfersFragmentOriginal extends BaseTransactionalFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, API.OnAccountLoadListener, RadioGroup.OnCheckedChangeListener
{
	private EditMoneyInput txAmount;
	
	private RadioGroup radioGroup;
	private LinearLayout mAmountList;

	private ArrayList<Account> mAccountList;
	private AccountAdapter mAdapter;

	/**
	 * Null until the spinner reports a selection. CheckReady stops while it is null, and
	 * GetOutTypeText depends on that check having already passed.
	 */
	private Account transferAccount = null;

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
		View view = inflater.inflate(R.layout.tx_fragment_transfers, container, false);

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

        mAmountList = view.findViewById(R.id.transfer_amount);

        TextView txCurrency = view.findViewById(R.id.tx_symbol);
        txCurrency.setText(vCurrency.Symbol);

        txAmount = new EditMoneyInput(mContext, view.findViewById(R.id.tx_amount), vCurrency);

		radioGroup = view.findViewById(R.id.tx_type_select);
		radioGroup.setOnCheckedChangeListener(this);
		// Applied once with the initial checked id so the amount input's visibility matches the
		// default choice. It must follow the mAmountList lookup.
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
		InitList();
		super.onResume();
	}

	@Override
	public boolean CheckReady() {
		// Clearing happens before any check, so a failed call leaves no rows at all.
		mConfirmation.clearInputs();
		if(transferAccount==null)
		{
			Toast.makeText(mContext, R.string.error_required_account_to, Toast.LENGTH_LONG).show();
			return false;
		}
		// Only type_partial asks for an amount. Every other checked id, including none, goes to
		// the balance branch, which adds no amount row.
		if(radioGroup.getCheckedRadioButtonId()==R.id.type_partial)
		{
			if(!txAmount.IsValid())
			{
				Toast.makeText(mContext, R.string.error_invalid_amount, Toast.LENGTH_LONG).show();
				txAmount.requestFocus();
				return false;
			}
			mConfirmation.setTitle(getResources().getString(R.string.label_transfer_partial));
			mConfirmation.addConfirmListItem("TxAccountReferenceFrom", new ConfirmList(getResources().getString(R.string.label_acc_from), currentAccount.AccountReference, "", true));
			mConfirmation.addConfirmListItem("TxAccountReferenceTo", new ConfirmList(getResources().getString(R.string.label_acc_to), transferAccount.AccountReference, transferAccount.AccountReference));
			mConfirmation.addConfirmListItem("TxAmount", new ConfirmList(getResources().getString(R.string.label_amount_to), txAmount.GetFormattedAmount(), txAmount.GetParameterVersion()));
			// For a CUSTOMER destination this gives TAP. For any other type, the suffix is the
			// type's first letter; for example, a type "BUSINESS" would give TAB.
			mConfirmation.setCommand(currentAccount, "TA" + GetOutTypeText());	
		}
		else
		{
			mConfirmation.setTitle(getResources().getString(R.string.label_transfer_balance));
			mConfirmation.addConfirmListItem("TxAccountReferenceFrom", new ConfirmList(getResources().getString(R.string.label_acc_from), currentAccount.AccountReference, "", true));
			mConfirmation.addConfirmListItem("TxAccountReferenceTo", new ConfirmList(getResources().getString(R.string.label_acc_to), transferAccount.AccountReference, transferAccount.AccountReference));
			// Same suffix rule as the partial branch but prefixed TB, for example TBP for a
			// CUSTOMER destination.
			mConfirmation.setCommand(currentAccount, "TB" + GetOutTypeText());
		}
		return true;
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		HandleTypeSelect(checkedId);
	}
	
	private void HandleTypeSelect(int checkedId)
	{
		if(checkedId==R.id.type_partial)
		{
			mAmountList.setVisibility(View.VISIBLE);
		}
		else
		{
			mAmountList.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

		// Keeps the Account at the chosen position for CheckReady and GetOutTypeText.
		transferAccount = (Account) parent.getItemAtPosition(position);

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Do nothing
	}

	protected String GetOutTypeText()
	{
		// CUSTOMER maps to P; any other type uses its first character. An empty Type makes
		// charAt(0) throw StringIndexOutOfBoundsException, and a null Type passes the equals check
		// and then throws NullPointerException.
		if("CUSTOMER".equals(transferAccount.Type))
		{
			return "P";
		}
		return transferAccount.Type.charAt(0)+"";
	}

	private void InitList()
	{
		mAccountList.clear();

		// Refilled in place so the adapter created in onCreateView keeps pointing at this list;
		// notifyDataSetChanged below then updates the spinner.
		mAccountList.addAll(mFragmentActivityListener.getAccountListExcluding(currentAccount.AccountID));

		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void OnAccountsLoad(long rowCount, ArrayList<Account> list) {
		// Skips the refresh while the fragment is leaving. The list passed in is unused; InitList
		// reads from the host instead.
		if (!isRemoving() && !isDetached() && mFragmentActivityListener != null)
		{
			InitList();
		}
	}
}
