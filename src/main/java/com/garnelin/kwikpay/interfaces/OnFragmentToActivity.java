/*
 * Lets a fragment use state owned by its host through one contract. Getters read cached accounts,
 * products, currencies, transactions, vouchers, messages, settings and translations. The Refresh
 * methods reload those sets. pushFragment, onButton and TriggerCropper hand work back to the host.
 * UploadDataToServer and RunTransaction are declared to throw Exception, so every caller must
 * handle failure.
 */
package com.garnelin.kwikpay.interfaces;

import androidx.fragment.app.Fragment;

import com.garnelin.kwikpay.models.Account;
import com.garnelin.kwikpay.models.CoreTransaction;
import com.garnelin.kwikpay.models.CropperOptions;
import com.garnelin.kwikpay.models.Currency;
import com.garnelin.kwikpay.models.ExternalVoucher;
import com.garnelin.kwikpay.models.FileData;
import com.garnelin.kwikpay.models.FileUpload;
import com.garnelin.kwikpay.models.KYCType;
import com.garnelin.kwikpay.models.MapPoint;
import com.garnelin.kwikpay.models.Message;
import com.garnelin.kwikpay.models.Person;
import com.garnelin.kwikpay.models.Product;
import com.garnelin.kwikpay.models.ProductFilter;
import com.garnelin.kwikpay.models.ProductInput;
import com.garnelin.kwikpay.models.TransactionHistory;
import com.garnelin.kwikpay.models.ValidNumberSettings;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

public interface OnFragmentToActivity
{
    //Access Caches
    boolean existsAccountByReference(String AccountReference);
    ArrayList<Account> getAccountList();
    ArrayList<Account> getAccountListExcluding(long AccountID);
    Account getCurrentAccount();
    Account getAccountByID(long AccountID);
    void setAccount(Account account);
    ArrayList<KYCType> getKYCTypeList();
    Person getCurrentCustomer();
    /**
     * The ProductType and TargetType pair is shared with the two count methods below;
     * getBillProductCount takes no filter, while this list and the category count also take a
     * ProductFilter.
     */
    ArrayList<Product> getBillProductList(String ProductType,String TargetType, ProductFilter filter);
    long getBillProductCount(String ProductType,String TargetType);
    long getBillProductCategoryCount(String ProductType,String TargetType,ProductFilter filter);
    Product getProductByName(String ProductName);
    ProductInput getProductInputByName(String InputName);
    /**
     * dayCount is a day range: only the account's records of the last dayCount days come back.
     */
    ArrayList<TransactionHistory> getTransactions(long AccountID, int dayCount);
    ArrayList<TransactionHistory> searchTransactions(long AccountID,String searchText);
    ArrayList<ExternalVoucher> searchVoucher(String searchText);
    TransactionHistory getTransaction(long TransactionID);
    boolean getProductExists(String productName);
    ArrayList<MapPoint> getMapPoints();
    ArrayList<ExternalVoucher> getVoucherList();
    /**
     * Genders come back as numeric ids, not display names.
     */
    ArrayList<Long> getGenderList();
    ArrayList<String> getAddressTypes();
    Currency getCurrency(String CurrencyName);
    Currency getDefaultCurrency();
    ArrayList<Currency> getCurrencyHolding();
    ArrayList<Currency> getCurrencyTransactional();
    ArrayList<Currency> getCurrencyList();
    /**
     * Settings are looked up by string key and always returned as String, so callers parse other
     * types themselves.
     */
    String getSystemSetting(String key);
    ArrayList<Message> getMessageList(long AccountID);
    /**
     * Messages are addressed by id; passing false to setMessageRead marks one unread.
     */
    void deleteMessage(long messageID);
    void setMessageRead(long messageID, boolean isRead);
    ValidNumberSettings getValidNumberSettings();
    /**
     * The translation of key within group; the text group.key when there is none.
     */
    String getTranslation(String group, String key);

    //RUN ACTIONS
    void RefreshCustomer(boolean withForce);
    /**
     * withForce asks the server (when online) even if the cached rows are fresh; this one also
     * takes the account and the number of days back to load.
     */
    void RefreshTransactionsList(boolean withForce,long AccountID, int DayCount);
    void RefreshAccounts(boolean withForce);
    void RefreshProductInputDefinitionsList(boolean withForce);
    void RefreshMapPoints(boolean withForce);
    /**
     * This overload takes the visible map bounds instead of the withForce flag.
     */
    void RefreshMapPoints(LatLngBounds bounds);
    void RefreshProductList(boolean withForce);
    void RefreshVoucherList(boolean withForce);
    void RefreshKYCList(boolean withForce);
    /**
     * One call for all cached sets, taking the same withForce flag as the single-list refreshes.
     */
    void RefreshAllData(boolean withForce);
    void onButton(int ButtonID);
    /**
     * Takes the crop options and the image to crop together in one call.
     */
    void TriggerCropper(CropperOptions options, FileData imageFile);
    void pushFragment(Fragment fragment);

    //Commands
    void UploadDataToServer(FileUpload file) throws Exception;
    /**
     * Callers must handle a checked Exception; CoreTransaction also has its own Validate, which
     * throws with a short message when the account, customer, pin or parameters are missing.
     */
    void RunTransaction(CoreTransaction transaction)throws Exception;
}
