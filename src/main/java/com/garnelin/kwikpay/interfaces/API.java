/*
 * Declares one nested listener interface per kind of asynchronous load, plus one for transaction
 * results and one for failures; the outer interface has no methods of its own and only groups
 * them. Nested interfaces are implicitly public and static, so each is implemented on its own, for
 * example as API.OnAccountLoadListener.
 */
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
 * Callback contracts for asynchronous loads; most pass the stored row count along with the loaded
 * rows.
 */
public interface API
{
      /**
       * Implementers must supply both callbacks: settings report only a count, while currencies
       * also deliver the loaded list.
       */
      interface OnSettingsLoadListener
    {
        void OnSettingsLoad(long rowCount);
        void OnCurrencyLoad(long rowCount,ArrayList<Currency> currencyList);
    }

    interface OnProductLoadListener
    {
        void OnProductListLoad(long rowCount, ArrayList<Product> productList);
    }

    /**
     * Only the count is reported; the loaded transaction types themselves are not passed.
     */
    interface OnTxTypeListener
    {
        void OnTxTypesLoad(long rowCount);
    }

    interface OnKYCLoadListener
    {
        void OnKYCListLoad(long rowCount,ArrayList<KYCType> KYCList);
    }

    interface OnProductInputLoadListener
    {
        void OnProductInputListLoad(long rowCount, ArrayList<ProductInput> productInputList);
    }

    interface OnMapPointsLoadListener
    {
        void OnMapPointsLoad(long rowCount, ArrayList<MapPoint> mapPointsList);
        /**
         * Unlike the list load, the count callback passes only the MapCounts.
         */
        void OnMapPointsCount(MapCounts points);
    }

    interface OnAccountLoadListener
    {
        void OnAccountsLoad(long rowCount, ArrayList<Account> accountList);
    }

    interface OnCustomerLoadListener
    {
        /**
         * No row count here either; only the loaded Person is delivered.
         */
        void OnCustomerLoad(Person customer);
    }

    interface OnTransactionsLoadListener
    {
        void OnTransactionsLoad(long rowCount, ArrayList<TransactionHistory> transactionList);
    }

    interface OnVouchersLoadListener
    {
        void OnVoucherLoad(long rowCount, ArrayList<ExternalVoucher> voucherList);
    }

    /**
     * Success and failure both receive a TxComplete, so a failure handler gets the same result
     * object rather than a bare message.
     */
    interface OnRunTransactionListener
    {
        void OnTransactionSuccess(TxComplete txComplete);
        void OnTransactionFailure(TxComplete txComplete);
    }

    /**
     * Kept apart from the load listeners, so a failed request of any kind reports through this one
     * callback, told apart by its RequestType.
     */
    interface OnRequestFailedListener
    {
        /**
         * Failures are reported by request type and message.
         */
        void OnRequestFailed(RequestType requestType, String errorMessage);
    }

    /**
     * Only a count arrives; no translation rows are passed to the callback.
     */
    interface OnTranslationsLoadListener
    {
        void OnTranslationsLoad(long rowCount);
    }
}
