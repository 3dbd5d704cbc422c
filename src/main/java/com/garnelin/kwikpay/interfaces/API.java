package com.garnelin.kwikpay.interfaces;

import com.garnelin.kwikpay.api.models.RequestType;
import com.garnelin.kwikpay.models.Account;
import com.garnelin.kwikpay.models.Currency;
import com.garnelin.kwikpay.models.ExternalVoucher;
import com.garnelin.kwikpay.models.KYCType;
import com.garnelin.kwikpay.models.MapCounts;
import com.garnelin.kwikpay.models.MapPoint;
import com.garnelin.kwikpay.models.Person;
import com.garnelin.kwikpay.models.Product;
import com.garnelin.kwikpay.models.ProductInput;
import com.garnelin.kwikpay.models.TransactionHistory;
import com.garnelin.kwikpay.models.TxComplete;

import java.util.ArrayList;

/**
 * Callback contracts for asynchronous loads; most pass back a requestID so a result can be matched
 * to the request that started it.
 */
public interface API
{
      interface OnSettingsLoadListener
    {
        void OnSettingsLoad(long requestID);
        void OnCurrencyLoad(long requestID,ArrayList<Currency> currencyList);
    }

    interface OnProductLoadListener
    {
        void OnProductListLoad(long requestID, ArrayList<Product> productList);
    }

    interface OnTxTypeListener
    {
        void OnTxTypesLoad(long requestID);
    }

    interface OnKYCLoadListener
    {
        void OnKYCListLoad(long requestID,ArrayList<KYCType> KYCList);
    }

    interface OnProductInputLoadListener
    {
        void OnProductInputListLoad(long requestID, ArrayList<ProductInput> productInputList);
    }

    interface OnMapPointsLoadListener
    {
        void OnMapPointsLoad(long requestID, ArrayList<MapPoint> mapPointsList);
        /**
         * Unlike the list load, the count callback carries no requestID.
         */
        void OnMapPointsCount(MapCounts points);
    }

    interface OnAccountLoadListener
    {
        void OnAccountsLoad(long requestID, ArrayList<Account> accountList);
    }

    interface OnCustomerLoadListener
    {
        /**
         * No requestID here either; only the loaded Person is delivered.
         */
        void OnCustomerLoad(Person customer);
    }

    interface OnTransactionsLoadListener
    {
        void OnTransactionsLoad(long requestID, ArrayList<TransactionHistory> transactionList);
    }

    interface OnVouchersLoadListener
    {
        void OnVoucherLoad(long requestID, ArrayList<ExternalVoucher> voucherList);
    }

    interface OnRunTransactionListener
    {
        /**
         * Success and failure both deliver a TxComplete, so a listener handles the same result
         * type either way.
         */
        void OnTransactionSuccess(TxComplete txComplete);
        void OnTransactionFailure(TxComplete txComplete);
    }

    interface OnRequestFailedListener
    {
        /**
         * Failures are reported by request type and message, not by requestID.
         */
        void OnRequestFailed(RequestType requestType, String errorMessage);
    }

    interface OnTranslationsLoadListener
    {
        void OnTranslationsLoad(long requestID);
    }
}
