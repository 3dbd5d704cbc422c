/*
 * Account screen that gathers a transaction and pushes a ConfirmationFragment carrying the account
 * and the Confirmation. The push happens once the subclass's CheckReady passes, or when the caller
 * forces it. Subclasses fill mConfirmation in place, and updateDisplay lets them skip the account
 * redraw that onResume otherwise does.
 */
package com.garnelin.kwikpay.fragments;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.garnelin.kwikpay.fragments.subviews.ConfirmationFragment;
import com.garnelin.kwikpay.models.Confirmation;

public abstract class BaseTransactionalFragment extends BaseAccountFragment {
    /**
     * True by default; when false, onResume does not call DisplayAccountInfo.
     */
    protected boolean updateDisplay = true;
    protected Confirmation mConfirmation;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConfirmation = new Confirmation();
    }

    public abstract boolean CheckReady();
    public void ProcessConfirmation(boolean forceOK){
        // forceOK short-circuits the check, so CheckReady is not called at all.
        if (forceOK || CheckReady()) {
            Bundle bundle = new Bundle();

            ConfirmationFragment confirmationFragment = new ConfirmationFragment();
            // Uses the same "account_result" key that BaseAccountFragment.onCreate reads; each
            // value is added only when non-null.
            if (currentAccount != null) {
                bundle.putParcelable("account_result", currentAccount);
            }
            if (mConfirmation != null) {
                bundle.putParcelable("confirm_result", mConfirmation);
            }
            confirmationFragment.setArguments(bundle);
            mFragmentActivityListener.pushFragment(confirmationFragment);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(updateDisplay) {
            DisplayAccountInfo();
        }
    }
}
