/*
 * Shared base for screens that show a single account. onCreate takes the account from the fragment
 * arguments and resolves its currency through the host activity. DisplayAccountInfo later writes
 * the symbol, the formatted balance and the reference into text views that subclasses assign.
 * RefreshAccountObject swaps in the host's copy by ID, and the empty Refresh satisfies Updatable
 * for subclasses that need nothing more.
 */
package com.garnelin.kwikpay.fragments;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.interfaces.Updatable;
import com.garnelin.kwikpay.models.Account;
import com.garnelin.kwikpay.models.Currency;

public abstract class BaseAccountFragment extends BaseFragment implements Updatable {
    @SuppressWarnings("unused")
    public final static String TAG = "BaseAccountFragment";

    /**
     * Left unassigned here; subclasses must set tvCurrencySymbol and tvAccountBalance before
     * DisplayAccountInfo runs, while tvAccountReference may stay null because it is checked.
     */
    protected TextView tvCurrencySymbol, tvAccountBalance, tvAccountReference;

    protected Account currentAccount;
    protected Currency vCurrency;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle passedVars = this.getArguments();
        if (passedVars != null) {
            // Read under the "account_result" key; a missing entry, or no arguments at all, becomes
            // an empty Account rather than null.
            currentAccount = passedVars.getParcelable("account_result");
        }
        if (currentAccount == null) currentAccount = new Account();
        // mFragmentActivityListener is already set because onAttach runs before onCreate in the
        // fragment lifecycle.
        vCurrency = mFragmentActivityListener.getCurrency(currentAccount.Currency);
    }

    protected void DisplayAccountInfo() {
        if (currentAccount != null) {
            // Looked up again because RefreshAccountObject may have replaced currentAccount since
            // onCreate.
            vCurrency = mFragmentActivityListener.getCurrency(currentAccount.Currency);
            tvCurrencySymbol.setText(getResources().getString(R.string.output_balance, vCurrency.Symbol));
            tvAccountBalance.setText(getResources().getString(R.string.output_balance, vCurrency.FormatCurrency(currentAccount.Balance, true)));
            // A zero balance counts as credit; only a negative balance gets the debit colour.
            if (currentAccount.Balance < 0)
                tvAccountBalance.setTextColor(getResources().getColor(R.color.debit_balance));
            else
                tvAccountBalance.setTextColor(getResources().getColor(R.color.credit_balance));

            // Tells the host which account is on screen.
            mFragmentActivityListener.setAccount(currentAccount);

            if(tvAccountReference!=null)
                tvAccountReference.setText(currentAccount.AccountReference);
        }
    }

    protected void RefreshAccountObject(long accountID) {
        // IDs of zero or below leave the account unchanged; otherwise the host's result is stored
        // as is, and if it is null DisplayAccountInfo does nothing.
        if (accountID > 0)
            currentAccount = mFragmentActivityListener.getAccountByID(accountID);
    }

    @Override
    public void Refresh() {
    }
}
