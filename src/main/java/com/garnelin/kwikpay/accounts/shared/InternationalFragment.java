/*
 * Collects an international transfer to either a mobile number or an IWAN reference, chosen by a
 * radio group that swaps the visible input segment. QR data and picked contacts fill the fields,
 * and a picked contact also records its name and the number shown. CheckReady reads the views
 * built in onCreateView, so it needs them to exist. It rebuilds the confirmation as the source
 * account, then a destination item with command "PIR" or "PIM", then the amount. It stops with a
 * toast and focus on the first invalid field.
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
import com.garnelin.kwikpay.interfaces.OnContactListener;
import com.garnelin.kwikpay.interfaces.OnQRCodeListener;
import com.garnelin.kwikpay.models.ConfirmList;
import com.garnelin.kwikpay.models.Contact;
import com.garnelin.kwikpay.models.QRtransaction;
import com.garnelin.kwikpay.validators.MobileNumberValidator;

public class InternationalFragment extends BaseTransactionalFragment implements View.OnClickListener, OnQRCodeListener, OnContactListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Set only by ReceiveContactData, so it stays null until a contact is accepted.
     */
    private String customerName;
    /**
     * The field text right after a contact was inserted, later compared with the current text to
     * tell whether the user changed the number.
     */
    private String customerNumber;
    private EditStandardInput txNumber;
    private EditReferenceInput txReference;
    private EditMoneyInput txAmount;
    private LinearLayout segmentPhoneLayout;
    private LinearLayout segmentIwanLayout;
    private RadioGroup radioGroup;
    private LinearLayout btnContactCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConfirmation.setCurrency(currentAccount.Currency);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tx_fragment_international, container,false);
        tvAccountBalance = view.findViewById(R.id.txt_amount_balance);
        tvCurrencySymbol = view.findViewById(R.id.txt_amount_symbol);
        tvAccountReference = view.findViewById(R.id.txt_account_reference);
        // load the view
        TextView title = view.findViewById(R.id.title);
        mConfirmation.setTitle(title.getText().toString());
        mConfirmation.setIcon(R.drawable.ac_international_remit);
        Button btnBack = view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);
        Button btnTxNext = view.findViewById(R.id.tx_next);
        btnTxNext.setOnClickListener(this);
        LinearLayout btnQRCode = view.findViewById(R.id.btn_qr_code);
        btnQRCode.setOnClickListener(this);
        btnContactCode = view.findViewById(R.id.btn_contact_list_intl);
        btnContactCode.setOnClickListener(this);
        // Digits only, with no '+'; CheckReady adds the prefix, so typing "4412" yields "+4412".
        txNumber = new EditStandardInput(mContext, view.findViewById(R.id.cli_reference), "^[0-9]+$" );
        txReference = new EditReferenceInput(mContext, view.findViewById(R.id.tx_reference) );
        TextView tvCurrency = view.findViewById(R.id.tx_symbol);
        tvCurrency.setText(vCurrency.Symbol);
        txAmount =      new EditMoneyInput(mContext, view.findViewById(R.id.tx_amount), vCurrency);
        segmentPhoneLayout = view.findViewById(R.id.segment_msisdn);
        segmentIwanLayout = view.findViewById(R.id.segment_iwan);
        radioGroup = view.findViewById(R.id.tx_type_select);
        radioGroup.setOnCheckedChangeListener(this);
        // The listener fires only on later changes, so the initial checked state is applied by
        // hand. With nothing checked the id is -1 and the IWAN segment shows.
        HandleTypeSelect(radioGroup.getCheckedRadioButtonId());
        return view;
    }


    @Override
    public void onClick(View v) {
        mFragmentActivityListener.onButton(v.getId());
    }

    @Override
    public void ReceiveQRData(String qrData) {
        // A null result leaves every field untouched.
        QRtransaction qrtx = QRFormatter.readQRData(qrData);
        if (qrtx != null) {
            // Number and IWAN are filled independently of the selected type, and a missing number
            // only warns while the IWAN is still applied.
            if (qrtx.PrimaryCLI.length() > 0) {
                // Setting the number from a QR code leaves customerName as it is, so the stored
                // name appears only if this text equals customerNumber.
                txNumber.setText(qrtx.PrimaryCLI);
            } else {
                Toast.makeText(mContext,R.string.error_qr_msisdn_missing,Toast.LENGTH_SHORT).show();
            }
            if (qrtx.IWAN.length() > 0) {
                txReference.setText(qrtx.IWAN);
            }
        }
    }

    @Override
    public void CancelQRData() { }

    @Override
    public boolean CheckReady() {
        mConfirmation.clearInputs();
        // Source Account is always this one
        mConfirmation.addConfirmListItem("TxAccountFrom", new ConfirmList(
                getResources().getString(R.string.label_acc_from),
                currentAccount.AccountReference, "",true));

        // Only the type_iwan id takes this branch; any other checked id, including none, goes to
        // the mobile branch.
        if (radioGroup.getCheckedRadioButtonId()==R.id.type_iwan) {

            if(!txReference.IsValid()) {
                Toast.makeText(mContext, R.string.error_invalid_iwan, Toast.LENGTH_LONG).show();
                txReference.requestFocus();
                return false;
            }
            mConfirmation.addConfirmListItem("TxAccountReference", new ConfirmList(
                    getString(R.string.label_acc_to),
                    txReference.getText(),
                    txReference.GetParameterVersion()));
            // The command is chosen at check time, so it follows whichever destination type is
            // selected when the user proceeds.
            mConfirmation.setCommand(currentAccount,"PIR");

        } else {

            // Only the selected type's field is checked, so text left in the other segment is
            // ignored and never reaches the confirmation.
            if (!txNumber.IsValid()) {
                Toast.makeText(mContext, R.string.error_required_msidsn, Toast.LENGTH_LONG).show();
                txNumber.requestFocus();
                return false;
            }
            // customerName is set only when a contact is picked, and is shown only while the field
            // still holds that contact's number, so a typed number adds no name item.
            if (customerName != null && txNumber.getText().equals(customerNumber)) {
                mConfirmation.addConfirmListItem("CustomerName", new ConfirmList(
                        getString(R.string.label_name_customer),
                        customerName, "", true));
            }
            // international mobile numbers always start with '+'
            String num = "+" + txNumber.getText();
            // local numbers are not allowed for international sends
            if (MobileNumberValidator.IsLocalMobile(num,mFragmentActivityListener.getValidNumberSettings())) {
                Toast.makeText(mContext, R.string.error_mobile_local_not_allowed, Toast.LENGTH_LONG).show();
                txNumber.requestFocus();
                return false;
            }
            // The recipient item carries the '+'-prefixed number, not the raw field text.
            mConfirmation.addConfirmListItem("TxRecipient", new ConfirmList(
                    getString(R.string.label_recipient),
                    num,   txNumber.GetParameterVersion()));
            mConfirmation.setCommand(currentAccount, "PIM");
        }

        // The amount is checked after the destination in both branches, so a destination error is
        // reported first. Items added before a failure stay until the next clearInputs.
        if (!txAmount.IsValid()) {
            Toast.makeText(mContext, R.string.error_invalid_amount, Toast.LENGTH_LONG).show();
            txAmount.requestFocus();
            return false;
        }
        mConfirmation.addConfirmListItem("TxAmount", new ConfirmList(
                getString(R.string.label_amount_to),
                txAmount.GetFormattedAmount(), txAmount.GetParameterVersion()));
        return true;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        HandleTypeSelect(checkedId);
    }

    /**
     * Only type_cli shows the phone segment and contact button; every other id shows the IWAN
     * segment and hides the button.
     */
    private void HandleTypeSelect(int checkedId) {
        if(checkedId==R.id.type_cli) {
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
        // A null contact changes nothing.
        if(contact !=null){
            String phone=contact.getPhone();
            // local numbers are not allowed here
            if (MobileNumberValidator.IsLocalMobile(phone,mFragmentActivityListener.getValidNumberSettings())) {
                Toast.makeText(mContext, R.string.error_mobile_local_not_allowed, Toast.LENGTH_LONG).show();
                txNumber.requestFocus();
                return;
            }
            txNumber.setText(phone);
            // Focus moves on to the amount because the recipient is now filled.
            txAmount.requestFocus();
            customerName = contact.getName();
            // Read back from the field rather than copied from phone, so the equality test in
            // CheckReady compares the same text the field returns.
            customerNumber = txNumber.getText();
        }
    }

    /**
     * Cancelling a pick leaves the fields and the stored contact unchanged.
     */
    @Override
    public void CancelContactData() {   }
}
