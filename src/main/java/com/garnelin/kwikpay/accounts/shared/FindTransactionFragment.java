/*
 * Collects a transaction reference for a lookup and hands it to the shared confirmation. onCreate
 * sets the command "XC" and the current account's currency, and onCreateView binds the header,
 * buttons and an alphanumeric reference input. Clicks go to the host activity listener. CheckReady
 * rebuilds the confirmation from the reference, and the QR callbacks do nothing here.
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
import com.garnelin.kwikpay.inputs.EditStandardInput;
import com.garnelin.kwikpay.interfaces.OnQRCodeListener;
import com.garnelin.kwikpay.models.ConfirmList;

public class FindTransactionFragment extends BaseTransactionalFragment implements View.OnClickListener, OnQRCodeListener {
    protected EditStandardInput txRef;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConfirmation.setCommand(currentAccount, "XC");
        mConfirmation.setCurrency(currentAccount.Currency);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tx_fragment_lookup_transaction, container,false);
        tvAccountBalance = view.findViewById(R.id.txt_amount_balance);
        tvCurrencySymbol = view.findViewById(R.id.txt_amount_symbol);
        tvAccountReference = view.findViewById(R.id.txt_account_reference);

        TextView title = view.findViewById(R.id.title);
        // The confirmation heading is copied from the layout's title text, so both screens show
        // the same wording.
        mConfirmation.setTitle(title.getText().toString());
        mConfirmation.setIcon(R.drawable.ac_find_transaction);
        Button btnBack = view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);
        Button btnTxNext = view.findViewById(R.id.tx_next);
        btnTxNext.setOnClickListener(this);
        LinearLayout btnQRCode = view.findViewById(R.id.btn_qr_code);
        btnQRCode.setOnClickListener(this);
        // The pattern matches one or more ASCII letters or digits: "AB12" matches, while "AB-12"
        // and an empty string do not.
        txRef = new EditStandardInput(mContext, view.findViewById(R.id.tx_reference), "^[A-Za-z0-9]+$" );
        return view;
    }

    @Override
    public void onClick(View v) {
        // Clicks are forwarded only by view id; this class decides nothing about back, next or QR.
        mFragmentActivityListener.onButton(v.getId());
    }


    @Override
    public void ReceiveQRData(String qrData) { }

    @Override
    public void CancelQRData() { }

    @Override
    public boolean CheckReady() {
        // Clearing first means each call rebuilds the confirmation list from the current field
        // instead of adding to an earlier result.
        mConfirmation.clearInputs();
        if (!txRef.IsValid()) {
            Toast.makeText(mContext, R.string.error_required_field, Toast.LENGTH_LONG).show();
            txRef.requestFocus();
            return false;
        }
        mConfirmation.addConfirmListItem("TxTransactionReference", new ConfirmList(
                getString(R.string.label_tx_reference),
                txRef.getText(),
                txRef.GetParameterVersion()));
        return true;
    }


}
