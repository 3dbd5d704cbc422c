/*
 * Shows the full detail of one stored transaction, chosen by the record ID passed in the
 * "transaction_result" argument. onCreate reads that ID. onCreateView binds every view and fetches
 * the TransactionHistory from the activity listener, and DisplayTransactionInfo then fills the
 * fields and shows or hides each optional section according to what the record holds. The
 * inherited account header views are bound here so that DisplayAccountInfo, called in onResume,
 * can fill them. Clicks are forwarded to the activity listener by view ID.
 */
package com.garnelin.kwikpay.fragments.subviews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.fragments.BaseAccountFragment;
import com.garnelin.kwikpay.models.Currency;
import com.garnelin.kwikpay.models.TransactionHistory;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TransactionInfoFragment extends BaseAccountFragment implements View.OnClickListener {

    /**
     * Record ID of the transaction to show; it stays 0 when the fragment has no arguments, as
     * happens when the list opens it without a current account.
     */
    private long Record;

    /**
     * Fetched once per view creation and read only by DisplayTransactionInfo.
     */
    private TransactionHistory tranHist;

    /**
     * Optional sections: each is set to VISIBLE or GONE on every display, so the layout's default
     * visibility never decides what is shown.
     */
    private LinearLayout segmentExchangeRate;
    private LinearLayout segmentParentReference;
    private LinearLayout segmentExtReference;
    private LinearLayout segmentPayWAN;
    private LinearLayout segmentPayMobile;
    private LinearLayout segmentNotes;

    private TextView transDate;
    private TextView transChannel;
    private TextView transProductCode;
    private TextView transReference;
    private TextView transParentReference;
    private TextView transExtReference;
    private TextView transStatus;
    private TextView transType;
    private TextView transID;
    private TextView transExchangeRate;
    private TextView transToAmount;
    private TextView transToAmountSymbol;
    private TextView transFromAmount;
    private TextView transFromAmountSymbol;
    private TextView transNotes;
    private TextView transBalanceAmount;
    private TextView transBalanceSymbol;

    private TextView payTxHeading;
    private TextView payTxWAN;
    private TextView payTxMobile;
    private TextView payTxIWAN;

    private ImageView icon;
    private ImageView txDirIcon;
    private ImageView txStatusIcon;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle NavData = getArguments();
        if(NavData!=null){
            Record = NavData.getLong("transaction_result");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.sub_transaction_info, container, false);

        Button btnBack = view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        icon = view.findViewById(R.id.tx_image);
        txDirIcon = view.findViewById(R.id.tx_dir_icon);
        txStatusIcon = view.findViewById(R.id.tx_status_icon);

        // These inherited header fields must be assigned before onResume calls DisplayAccountInfo.
        tvAccountBalance = view.findViewById(R.id.txt_amount_balance);
        tvCurrencySymbol = view.findViewById(R.id.txt_amount_symbol);
        tvAccountReference = view.findViewById(R.id.txt_account_reference);

        segmentParentReference = view.findViewById(R.id.segment_parent_ref);
        segmentExtReference = view.findViewById(R.id.segment_external_reference);
        segmentExchangeRate = view.findViewById(R.id.segment_exchange_rate);
        segmentPayWAN = view.findViewById(R.id.segment_pay_ref);
        segmentPayMobile = view.findViewById(R.id.segment_pay_cli);
        segmentNotes = view.findViewById(R.id.segment_notes);

        transDate = view.findViewById(R.id.tx_date);
        transChannel = view.findViewById(R.id.tx_channel);
        transProductCode = view.findViewById(R.id.tx_product_code);
        transReference = view.findViewById(R.id.tx_reference);
        transParentReference = view.findViewById(R.id.tx_parent_reference);
        transExtReference = view.findViewById(R.id.tx_external_reference);
        transStatus = view.findViewById(R.id.tx_status);
        transType = view.findViewById(R.id.tx_type);
        transID = view.findViewById(R.id.tx_identifier);
        transToAmount = view.findViewById(R.id.tx_to_amount);
        transToAmountSymbol = view.findViewById(R.id.tx_to_symbol);
        transBalanceAmount = view.findViewById(R.id.tx_balance_amount);
        transBalanceSymbol = view.findViewById(R.id.tx_balance_symbol);
        transNotes = view.findViewById(R.id.tx_notes);
        transExchangeRate = view.findViewById(R.id.tx_exchange_rate);
        transFromAmountSymbol = view.findViewById(R.id.tx_from_symbol);
        transFromAmount = view.findViewById(R.id.tx_from_amount);

        payTxHeading = view.findViewById(R.id.tx_pay_text);
        payTxWAN = view.findViewById(R.id.tx_pay_reference);
        payTxIWAN = view.findViewById(R.id.tx_pay_iwan);
        payTxMobile = view.findViewById(R.id.tx_pay_cli);

        // Fetched only after every view is bound, because DisplayTransactionInfo writes into them
        // straight away.
        tranHist = mFragmentActivityListener.getTransaction(Record);
        DisplayTransactionInfo();

        return view;
    }

    /**
     * Fills the detail view from tranHist. Status, direction, type, product and channel go through
     * the listener's translation lookup, keyed by a category name plus the record's own value.
     */
    private void DisplayTransactionInfo(){

        icon.setImageResource(tranHist.getMainIcon());
        transReference.setText(tranHist.getTxReference());

        transStatus.setText(mFragmentActivityListener.getTranslation("Status.Tx", tranHist.getStatus()));
        txStatusIcon.setImageResource(tranHist.getStatusIcon());

        transType.setText(mFragmentActivityListener.getTranslation("Direction.Tx", tranHist.getDirection()));
        // A credit gets the up arrow; every other direction gets the down arrow.
        txDirIcon.setImageResource(tranHist.isCredit()? R.drawable.ic_arrow_up_font_awesome : R.drawable.ic_arrow_down_font_awesome);

        transID.setText(mFragmentActivityListener.getTranslation("Type.Tx", tranHist.getType()));
        transProductCode.setText(mFragmentActivityListener.getTranslation("Product", tranHist.getName()));
        transChannel.setText(mFragmentActivityListener.getTranslation("Channel", tranHist.getChannel()));

        // Day-month-year with 24-hour time down to milliseconds, formatted in the device's default
        // locale.
        SimpleDateFormat mDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.getDefault());

        transDate.setText(tranHist.getTransactionDate(mDateFormat));

        // Both currency lookups must return a currency, because their Symbol is read directly; the
        // source currency is used again for the balance below.
        Currency sender = mFragmentActivityListener.getCurrency(tranHist.getFromCurrency());

        transFromAmountSymbol.setText(sender.Symbol);
        transFromAmount.setText(tranHist.getFromAmountTxt(sender));

        // Both amounts take the credit colour for credits and the debit colour otherwise, whatever
        // the sign of the amount.
        if (tranHist.isCredit()) {
            transFromAmount.setTextColor(mContext.getResources().getColor(R.color.credit_balance_tx));
        } else {
            transFromAmount.setTextColor(mContext.getResources().getColor(R.color.debit_balance_tx));
        }

        Currency receiver = mFragmentActivityListener.getCurrency(tranHist.getToCurrency());

        transToAmountSymbol.setText(receiver.Symbol);
        transToAmount.setText(tranHist.getToAmountTxt(receiver));

        if (tranHist.isCredit()) {
            transToAmount.setTextColor(mContext.getResources().getColor(R.color.credit_balance_tx));
        } else {
            transToAmount.setTextColor(mContext.getResources().getColor(R.color.debit_balance_tx));
        }

        // The balance is shown in the source currency
        transBalanceSymbol.setText(sender.Symbol);
        transBalanceAmount.setText(tranHist.getBalanceTxt(sender));

        // Colour follows the sign of the balance: below zero uses debit_balance, zero or above
        // uses credit_balance.
        if (tranHist.getBalance() < 0){
            transBalanceAmount.setTextColor(mContext.getResources().getColor(R.color.debit_balance));
        }else {
            transBalanceAmount.setTextColor(mContext.getResources().getColor(R.color.credit_balance));
        }

        // The rate line formats the source currency code, the target currency code and the rate
        // into R.string.output_exchange_rate.
        if (tranHist.hasExchangeRate()){
            transExchangeRate.setText(getString(R.string.output_exchange_rate, tranHist.getFromCurrency(),
                    tranHist.getToCurrency(), tranHist.getExchangeRate()));
            segmentExchangeRate.setVisibility(View.VISIBLE);
        }else{
            segmentExchangeRate.setVisibility(View.GONE);
        }

        if(tranHist.hasParentTxReference()){
            transParentReference.setText(tranHist.getParentTxReference());
            segmentParentReference.setVisibility(View.VISIBLE);
        }else {
            segmentParentReference.setVisibility(View.GONE);
        }


        if (tranHist.hasExternalTxReference()){
            transExtReference.setText(tranHist.getExternalTxReference());
            segmentExtReference.setVisibility(View.VISIBLE);
        }else {
            segmentExtReference.setVisibility(View.GONE);
        }

        // Payment counterparty details appear only for the primary transaction; for any other
        // record both pay sections are hidden, whatever the record holds.
        if (tranHist.isPrimaryTx()){
            if (tranHist.hasPayWAN()){
                // A credit uses the "from" label; any other direction uses the "to" label.
                payTxHeading.setText((tranHist.isCredit() ? R.string.label_pay_ref_from : R.string.label_pay_ref_to));
                payTxWAN.setText(tranHist.getPayWAN());
                payTxIWAN.setText(tranHist.getPayIWAN());
                segmentPayWAN.setVisibility(View.VISIBLE);
            }else {
                segmentPayWAN.setVisibility(View.GONE);
            }

            if (tranHist.hasPayMobile()){
                // The stored number is passed through R.string.output_phone_number for display.
                payTxMobile.setText(getString(R.string.output_phone_number, tranHist.getPayMobile()));
                segmentPayMobile.setVisibility(View.VISIBLE);
            }else {
                segmentPayMobile.setVisibility(View.GONE);
            }

        }else {
            segmentPayWAN.setVisibility(View.GONE);
            segmentPayMobile.setVisibility(View.GONE);
        }

        if (tranHist.hasNotes()){
            transNotes.setText(tranHist.getNotes());
            segmentNotes.setVisibility(View.VISIBLE);
        }else {
            segmentNotes.setVisibility(View.GONE);
        }

    }
    /**
     * Refreshes the inherited account header each time the fragment returns to the foreground,
     * using the views bound in onCreateView.
     */
    @Override
    public void onResume(){
        super.onResume();
        DisplayAccountInfo();
    }

    /**
     * Forwards by view ID, so the activity listener decides what the back button does.
     */
    @Override
    public void onClick(View v) {
        mFragmentActivityListener.onButton(v.getId());
    }

}
