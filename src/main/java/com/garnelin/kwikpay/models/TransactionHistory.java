/*
 * Holds one row of a customer's transaction history and turns its raw fields into display values.
 * Amounts and balance are stored as long values and only become text through a supplied Currency,
 * with DEBIT rows negated. The flow code in Identifier picks the main icon and Status picks the
 * status icon. Setting the exchange rate also sets the HasExchange flag, so hasExchangeRate
 * depends on setExchangeRate having been called with a rate other than 1. Every has* check treats
 * null and empty strings alike.
 */
package com.garnelin.kwikpay.models;

import com.garnelin.kwikpay.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TransactionHistory {
    private long ID; //ID of the item
    private long AccountID;

    private long HeaderID;
    private long CustomerID;

    /**
     * Exposed through getName and setName; it stays null until set, and getMainIcon throws on a
     * null value.
     */
    private String Identifier; // Flow code, decides the main icon
    //Fees and Commissions
    private String Type;

    private String Status; //Status of each line
    private String HeaderStatus; //Status of each header

    //Direction (CREDIT / DEBIT)
    private String Direction = "CREDIT";
    /**
     * Defaults to SMS until setChannel is called; no method here reads it.
     */
    private String Channel = "SMS";

    private String TransactionRef; //Transaction ID

    private String ParentRef; //Transaction That Caused the current
    private String ExternalRef; //External transaction reference


    private String OutsideRef = ""; //An Outside Reference (Meant to link to outside sources)
    private String Notes;

    //Currencies
    private String ToCurrency = "";
    private String FromCurrency = "";

    /**
     * These empty-string defaults make the matching has* checks return false until a value is set,
     * while Notes, ParentRef and ExternalRef start as null.
     */
    private String LocalIWAN = "";
    private String LocalShortRef = "";

    private String PayMobile = ""; //Whose Account We Paying
    private String PayType = "";
    private String PayIWAN = ""; //Bill Reference if Applicable
    private String PayShortRef = ""; //Bill Reference if Applicable


    //Money Information
    private Double ExchangeRate = 1d;
    private long Balance = 0l;

    private long FromAmount = 0l;
    private long ToAmount = 0l;


    //Dates
    private Date Created = Calendar.getInstance().getTime();
    /**
     * Starts as the very same Date object as Created, so both report the construction time until
     * either setter replaces one.
     */
    private Date TxTime = Created;


    //Like Fee
    private boolean IsFee;
    //Like Commission
    private boolean IsCommission;
    //Like an Exchange
    private boolean IsExchange;
    //This Transaction holds an exchange
    private boolean HasExchange;
    //Like a reversal
    private boolean IsReversal;
    //Like Interest
    private boolean IsInterest;
    //Like Tax
    private boolean IsTax;

    private long _recordID;


    public Long getRecordID() {
        return _recordID;
    }

    /**
     * Getters box the primitive fields into Long and setters unbox them, so passing null to any
     * Long setter throws a NullPointerException.
     */
    public void setRecordID(Long recordID) {
        _recordID = recordID;
    }

    public Long getID() {
        return ID;
    }

    public void setID(Long ID) {
        this.ID = ID;
    }

    public Long getAccountID() {
        return AccountID;
    }
    public void setAccountID(Long accountID) {
        this.AccountID = accountID;
    }

    public Long getHeaderID() {
        return HeaderID;
    }
    public void setHeaderID(Long headerID) {
        this.HeaderID = headerID;
    }

    public Long getCustomerID() {
        return CustomerID;
    }
    public void setCustomerID(Long customerID) {
        this.CustomerID = customerID;
    }

    /**
     * Reads Identifier, the flow code that getMainIcon switches on.
     */
    public String getName() {
        return Identifier;
    }
    public void setName(String name) {
        this.Identifier = name;
    }

    public String getType() {
        return Type;
    }
    public void setType(String type) {
        this.Type = type;
    }

    public String getChannel() {
        return Channel;
    }
    public void setChannel(String channel) {
        this.Channel = channel;
    }

    public String getDirection() {
        return Direction;
    }
    public void setDirection(String direction) {
        this.Direction = direction;
    }

    public String getTxReference() {
        return TransactionRef;
    }
    public void setTxReference(String txReference) {
        this.TransactionRef = txReference;
    }

    public String getParentTxReference() {
        return ParentRef;
    }
    public void setParentTxReference(String parentTxReference) {
        this.ParentRef = parentTxReference;
    }

    /**
     * True only for a non-null, non-empty string; every other has* check uses the same rule.
     */
    public boolean hasParentTxReference() {
        return ParentRef != null && !ParentRef.isEmpty();
    }

    public String getExternalTxReference() {
        return ExternalRef;
    }
    public void setExternalTxReference(String externalTxReference) {
        this.ExternalRef = externalTxReference;
    }
    public boolean hasExternalTxReference() {
        return ExternalRef != null && !ExternalRef.isEmpty();
    }

    public void setOutsideReference(String outsideRef) {
        OutsideRef = outsideRef;
    }
    public String getOutsideReference() {
        return OutsideRef;
    }
    public boolean hasOutsideReference() {
        return OutsideRef != null && !OutsideRef.isEmpty();
    }

    public String getStatus() {
        return Status;
    }
    public void setStatus(String status) {
        this.Status = status;
    }

    public String getHeaderStatus() {
        return HeaderStatus;
    }
    public void setHeaderStatus(String headerStatus) {
        this.HeaderStatus = headerStatus;
    }

    public String getNotes() {
        return Notes;
    }
    public void setNotes(String notes) {
        this.Notes = notes;
    }

    public boolean hasNotes() {
        return Notes != null && !Notes.isEmpty();
    }

    public String getToCurrency() {
        return ToCurrency;
    }
    public void setToCurrency(String toCurrency) {
        this.ToCurrency = toCurrency;
    }

    public String getFromCurrency() {
        return FromCurrency;
    }
    public void setFromCurrency(String fromCurrency) {
        this.FromCurrency = fromCurrency;
    }

    public String getLocalIWAN() {
        return LocalIWAN;
    }
    public void setLocalIWAN(String localIWAN) {
        LocalIWAN = localIWAN;
    }

    /**
     * Returns LocalShortRef; there is no separate WAN field.
     */
    public String getLocalWAN() {
        return LocalShortRef;
    }
    public void setLocalWAN(String localShortRef) {
        LocalShortRef = localShortRef;
    }

    public String getPayIWAN() {
        return PayIWAN;
    }
    public void setPayIWAN(String payIWAN) {
        this.PayIWAN = payIWAN;
    }

    public boolean hasPayIWAN() {
        return PayIWAN != null && !PayIWAN.isEmpty();
    }

    /**
     * Returns PayShortRef, checked by hasPayWAN.
     */
    public String getPayWAN() {
        return PayShortRef;
    }
    public void setPayWAN(String payWAN) {
        this.PayShortRef = payWAN;
    }

    public boolean hasPayWAN() {
        return PayShortRef != null && !PayShortRef.isEmpty();
    }

    public String getPayType() {
        return PayType;
    }
    public void setPayType(String payType) {
        this.PayType = payType;
    }

    public String getPayMobile() {
        return PayMobile;
    }
    public void setPayMobile(String payMobile) {
        this.PayMobile = payMobile;
    }

    public boolean hasPayMobile() {
        return PayMobile != null && !PayMobile.isEmpty();
    }

    public Long getBalance() {
        return Balance;
    }
    public void setBalance(Long balance) {this.Balance = balance;}


    public Long getToAmount() {
        return ToAmount;
    }
    public void setToAmount(Long toAmount){
        this.ToAmount = toAmount;
    }

    public Long getFromAmount() {
        return FromAmount;
    }
    public void setFromAmount(Long fromAmount) {
        this.FromAmount = fromAmount;
    }

    public Double getExchangeRate() {
        return ExchangeRate;
    }
    public void setExchangeRate(Double rate) {
        this.ExchangeRate = rate;
        // HasExchange is derived here: 1.0 gives false, 0.85 gives true. The Double is unboxed for
        // the comparison, so a null rate throws.
        this.HasExchange = rate != 1;
    }


    /**
     * Reflects only the last setExchangeRate call; the default rate of 1 leaves it false, and
     * setIsExchange does not change it.
     */
    public boolean hasExchangeRate() {
        return HasExchange;
    }

    public boolean getIsFee() {
        return IsFee;
    }
    public void setIsFee(boolean isFee) {
        this.IsFee = isFee;
    }

    public boolean getIsCommission() {
        return IsCommission;
    }
    public void setIsCommission(boolean isCommission) {
        this.IsCommission = isCommission;
    }

    public boolean getIsTax() {
        return IsTax;
    }
    public void setIsTax(boolean isTax) {
        this.IsTax = isTax;
    }

    public boolean getIsInterest() {
        return IsInterest;
    }
    public void setIsInterest(boolean isInterest) {
        this.IsInterest = isInterest;
    }



    public boolean getIsExchange() {
        return IsExchange;
    }
    public void setIsExchange(boolean isExchange) {
        this.IsExchange = isExchange;
    }

    /**
     * Anything other than exactly "DEBIT" counts as credit, so "debit" or "" return true; a null
     * Direction throws.
     */
    public boolean isCredit() {
        return !Direction.equals("DEBIT");
    }

    public boolean getIsReversal() {
        return IsReversal;
    }
    public void setIsReversal(boolean isReversal) {
        this.IsReversal = isReversal;
    }



    public Date getTransactionDate() {
        return TxTime;
    }
    public void setTransactionDate(Date txTime) {
        this.TxTime = txTime;
    }
    /**
     * A null TxTime is replaced with the current time and stored, so later calls return that same
     * moment. The caller's formatter has its time zone switched to the device default and keeps
     * that change; a null formatter falls back to Date.toString.
     */
    public String getTransactionDate(SimpleDateFormat dateFormat) {
        if(TxTime == null) {
            TxTime = new Date();
        }

        if(dateFormat == null) {
            return TxTime.toString();
        }
        else {
            dateFormat.setTimeZone(TimeZone.getDefault());
            return dateFormat.format(TxTime);
        }
    }


    public Date getCreatedDate() {
        return Created;
    }
    /**
     * Replaces only Created; TxTime keeps the Date it already points at.
     */
    public void setCreatedDate(Date createdTime) {
        this.Created = createdTime;
    }

    /**
     * Groups of flow codes share one icon, e.g. "CTAB" and "MTBB" both give the bank transfer
     * icon, and several groups map to the find-transaction icon. Any code not listed, including an
     * empty one, falls to the bill payment icon; a null Identifier throws in the string switch.
     */
    public int getMainIcon() {
        switch (Identifier){
            case "AITI":
            case "CITI":
            case "MITI":
            case "AITN":
            case "CITN":
            case "MITN":
                return R.drawable.ac_international_remit;
            case "ATAB":
            case "CTAB":
            case "MTAB":
            case "ATBB":
            case "CTBB":
            case "MTBB":
                return R.drawable.ac_bank_transfer;
            case "ATAP":
            case "CTAP":
            case "MTAP":
            case "ATAPA":
            case "CTAPA":
            case "MTAPA":
            case "ATAPM":
            case "CTAPM":
            case "MTAPM":
            case "ATBP":
            case "CTBP":
            case "MTBP":
            case "ATBPA":
            case "CTBPA":
            case "MTBPA":
            case "ATBPM":
            case "CTBPM":
            case "MTBPM":
                return R.drawable.ac_transfers;
            case "AUCA":
            case "MUCA":
                return R.drawable.ac_updateaddress;
            case "AUKC":
            case "MUKC":
                return R.drawable.ac_updatekyc;
            case "ATXR":
            case "MTXR":
                return R.drawable.ac_refunds;
            case "ATXC":
            case "CTXC":
            case "MTXC":
                return R.drawable.ac_find_transaction;
            case "A2MT":
            case "C2MT":
            case "M2MT":
            case "A2M":
            case "C2M":
            case "M2M":
                return R.drawable.ac_buy_goods;
            case "A2C":
            case "C2C":
            case "M2C":
                return R.drawable.ac_send_money;
            case "A2A":
            case "C2A":
            case "M2A":
                return R.drawable.ac_withdrawals;
            case "ABPP":
            case "CBPP":
            case "MBPP":
                return R.drawable.ac_airtime_topup;
            case "AATM":
            case "CATM":
            case "MATM":
                return R.drawable.ac_atm;
            case "AFC":
            case "CFC":
            case "MFC":
                return R.drawable.ac_find_transaction;
            case "ACC":
            case "CCC":
            case "MCC":
                return R.drawable.ac_find_transaction;
            case "ARC":
            case "MRC":
                return R.drawable.ac_registerupdate;
            default:
                return R.drawable.ac_bill_payment;

        }
    }

    /**
     * Status is lower-cased with Locale.ROOT, so "COMPLETED" and "Completed" both match. Every
     * other value, such as "failed" or "", gets the fail icon. Status must not be null.
     */
    public int getStatusIcon() {
        String itemStatus = getStatus().toLowerCase(Locale.ROOT);
        switch (itemStatus){
            case "completed":
                return R.drawable.ic_check_circle_success;
            case "pending":
                return R.drawable.ic_pending_clock;
            default:
                return R.drawable.ic_remove_sign_fail;

        }
    }

    /**
     * A row is primary when none of the fee, commission, tax, exchange or interest flags is set.
     * IsReversal and HasExchange are not consulted, so a reversal can still be primary.
     */
    public boolean isPrimaryTx() {
        return (!getIsFee() &&
                !getIsCommission() &&
                !getIsTax() &&
                !getIsExchange() &&
                !getIsInterest()
        );
    }

    /**
     * DEBIT rows are negated before formatting: ToAmount 2500 on a DEBIT row gives
     * FormatCurrency(-2500, true), and on any other direction gives 2500. The match is
     * case-sensitive, as in isCredit.
     */
    public String getToAmountTxt(Currency CurrencyItem) {
        int multiplier = (Direction.contentEquals("DEBIT")) ? -1 : 1;
        return CurrencyItem.FormatCurrency((getToAmount() * multiplier), true);
    }


    /**
     * Same sign rule as getToAmountTxt, applied to FromAmount.
     */
    public String getFromAmountTxt(Currency CurrencyItem) {
        int multiplier = (Direction.contentEquals("DEBIT")) ? -1 : 1;
        return CurrencyItem.FormatCurrency((getFromAmount() * multiplier), true);
    }

    /**
     * The balance is not signed by Direction; its stored sign passes through unchanged.
     */
    public String getBalanceTxt(Currency CurrencyItem) {
        return CurrencyItem.FormatCurrency(getBalance(), true);

    }
}
