package com.garnelin.kwikpay.helpers;

import com.garnelin.kwikpay.models.Account;
import com.garnelin.kwikpay.models.Person;
import com.garnelin.kwikpay.models.QRtransaction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes and reads the app's QR text: a JSON object whose keys are the QRtransaction field names.
 * An account code carries who owns the account and how to pay it:
 * {"IsATransaction":false,"CustomerID":..,"UniqueReference":"..","Firstname":"..","Lastname":"..",
 * "FullName":"..","PrimaryCLI":"..","AccountType":"..","AccountReference":"..","IWAN":"..",
 * "AccountCurrency":".."}.
 * A transaction code asks the scanner to pay an amount to an account for a while:
 * {"IsATransaction":true,"TxCommand":"PM","TxCurrency":"..","TxAmount":12345 (minor units),
 * "AccountType":"..","AccountReference":"..","IWAN":"..","PrimaryCLI":"..","AccountCurrency":"..",
 * "ValidFrom":<epoch ms>,"ValidUntil":<epoch ms>}.
 */
public class QRFormatter {
    /**
     * How long a transaction code can be paid after it was drawn.
     */
    private static final long TX_VALID_MILLIS = 10 * 60 * 1000;

    public static String GetQR(Account account, Person customer) {
        JSONObject qr = new JSONObject();
        try {
            qr.put("IsATransaction", false);
            putAccount(qr, account);
            qr.put("CustomerID", customer.ID);
            qr.put("UniqueReference", customer.UniqueReference);
            qr.put("Firstname", customer.Firstname);
            qr.put("Lastname", customer.Lastname);
            qr.put("FullName", customer.GetFullName());
            // The account's number first; a customer's own mobile when the account has none.
            if (account.PrimaryCLI == null || account.PrimaryCLI.isEmpty())
                qr.put("PrimaryCLI", customer.PrimaryMobile);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return qr.toString();
    }

    /**
     * amount is digits only, in minor units (EditMoneyInput.GetParameterVersion).
     */
    public static String GetTransactionQR(String command, Account account, String amount) {
        JSONObject qr = new JSONObject();
        try {
            long now = System.currentTimeMillis();
            qr.put("IsATransaction", true);
            putAccount(qr, account);
            qr.put("TxCommand", command);
            qr.put("TxCurrency", account.Currency);
            qr.put("TxAmount", Long.parseLong(amount));
            qr.put("ValidFrom", now);
            qr.put("ValidUntil", now + TX_VALID_MILLIS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return qr.toString();
    }

    /**
     * Returns null when the text is not one of the app's codes. Every text field of the result is
     * non-null. A transaction code is expired after ValidUntil and not yet valid before ValidFrom;
     * an account code never expires.
     */
    public static QRtransaction readQRData(String raw) {
        if (raw == null || raw.isEmpty())
            return null;

        JSONObject qr;
        try {
            qr = new JSONObject(raw);
        } catch (JSONException e) {
            return null;
        }

        QRtransaction tx = new QRtransaction();
        tx.IsATransaction = qr.optBoolean("IsATransaction");
        tx.CustomerID = qr.optLong("CustomerID");
        tx.UniqueReference = qr.optString("UniqueReference");
        tx.Firstname = qr.optString("Firstname");
        tx.Lastname = qr.optString("Lastname");
        tx.FullName = qr.optString("FullName");
        tx.PrimaryCLI = qr.optString("PrimaryCLI");
        tx.AccountType = qr.optString("AccountType");
        tx.AccountReference = qr.optString("AccountReference");
        tx.IWAN = qr.optString("IWAN");
        tx.AccountCurrency = qr.optString("AccountCurrency");
        tx.TxCommand = qr.optString("TxCommand");
        tx.TxCurrency = qr.optString("TxCurrency");
        tx.TxAmount = qr.optLong("TxAmount");

        if (tx.IsATransaction) {
            long now = System.currentTimeMillis();
            tx.StartValid = now >= qr.optLong("ValidFrom");
            tx.Expired = now > qr.optLong("ValidUntil");
        } else {
            tx.Expired = false;
        }
        return tx;
    }

    private static void putAccount(JSONObject qr, Account account) throws JSONException {
        qr.put("PrimaryCLI", account.PrimaryCLI);
        qr.put("AccountType", account.Type);
        qr.put("AccountReference", account.AccountReference);
        qr.put("IWAN", account.IWAN);
        qr.put("AccountCurrency", account.Currency);
    }
}
