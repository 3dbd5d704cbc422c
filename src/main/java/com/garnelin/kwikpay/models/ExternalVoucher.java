/*
 * Holds one voucher record as a plain data object with getters and setters: IDs, references,
 * codes, status, amount, currency and two timestamps. The ID and amount getters box primitive
 * longs into Long, and the matching setters unbox, so passing null to them throws
 * NullPointerException. The date overloads that take a SimpleDateFormat turn a timestamp into
 * text. getAmountTxt hands the amount to a Currency for display.
 */
package com.garnelin.kwikpay.models;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@SuppressWarnings("unused")
public class ExternalVoucher {
    public long AccountID;
    public long CustomerID;
    private long _recordID;
    private long HeaderID;
    private String Currency;
    private String ProductCode = "";
    private String LocalShortRef = "";
    private String LocalIWAN = "";
    private String VoucherCode = "";
    private String Status = "";
    private String ExternalRef = "";
    private String TransactionRef = "";
    /**
     * Both timestamps start as the same Date object, taken at construction. Until a setter
     * replaces one of them, a change made through setTime on either one shows in the other.
     */
    private Date LastStatusTime = Calendar.getInstance().getTime();
    private Date TxTime = LastStatusTime;
    private long Amount = 0L;

    //region Properties
    public Long getRecordID() {
        return _recordID;
    }

    public void setRecordID(Long ID) {
        this._recordID = ID;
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

    public String getTransactionReference() {
        return TransactionRef;
    }
    public void setTransactionReference(String txRef) {
        this.TransactionRef = txRef;
    }

    public String getExternalTransactionReference() {
        return ExternalRef;
    }
    public void setExternalTransactionReference(String externalRef) {
        this.ExternalRef = externalRef;
    }

    public String getVoucherCode() {
        return VoucherCode;
    }
    public void setVoucherCode(String voucherCode) {
        this.VoucherCode = voucherCode;
    }

    public String getProductCode() {
        return ProductCode;
    }
    public void setProductCode(String productCode) {
        this.ProductCode = productCode;
    }

    public String getCurrency() {
        return Currency;
    }
    public void setCurrency(String currency) {
        this.Currency = currency;
    }

    public Long getAmount() {
        return Amount;
    }
    public void setAmount(Long amount) {
        this.Amount = amount;
    }

    public String getStatus() {
        return Status;
    }
    public void setStatus(String status) {
        this.Status = status;
    }

    public String getLocalIWAN() {
        return LocalIWAN;
    }
    public void setLocalIWAN(String localIWAN) {
        this.LocalIWAN = localIWAN;
    }

    public String getLocalShortReference() {
        return LocalShortRef;
    }
    public void setLocalShortReference(String shortRef) {
        this.LocalShortRef = shortRef;
    }

    public Date getTransactionDate() {
        return TxTime;
    }
    public void setTransactionDate(Date txTime) {
        this.TxTime = txTime;
    }

    /**
     * A null TxTime is replaced by the current time, and that time is kept. A null format falls
     * back to Date.toString(). Otherwise the passed formatter's time zone is set to the device
     * default, which also changes that formatter for any later use.
     */
    public String getTransactionDate(SimpleDateFormat dateFormat) {
        if (TxTime == null) TxTime = new Date();
        if (dateFormat == null) return TxTime.toString();
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(TxTime);
    }

    public Date getLastStatusTime() {
        return LastStatusTime;
    }
    public void setLastStatusTime(Date lastStatusTime) {
        this.LastStatusTime = lastStatusTime;
    }

    /**
     * Follows the same steps as the transaction date overload, applied to LastStatusTime.
     */
    public String getLastStatusTime(SimpleDateFormat dateFormat) {
        if (LastStatusTime == null) LastStatusTime = new Date();
        if (dateFormat == null) return LastStatusTime.toString();
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(LastStatusTime);
    }

    /**
     * Formats with the given currency's minor units and separator, with grouping on. For example,
     * 123456 with two minor units and "." gives major "1234" and minor "56", grouped by the
     * default locale into e.g. "1,234.56". txCurrency must not be null.
     */
    public String getAmountTxt(Currency txCurrency) {
        return txCurrency.FormatCurrency(getAmount(), true);
    }
    //endregion
}
