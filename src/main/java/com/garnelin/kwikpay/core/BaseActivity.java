/*
 * Abstract activity base: onCreate opens a set of local stores and an APIManager, and the methods
 * below either sync those stores or read them. Most Refresh methods take one of two paths: when
 * online and the store reports NeedsResync, or the caller forces it, they start an APIManager
 * request and return; otherwise they hand cached rows to mCurrent through the matching listener
 * interface. mCurrent is read but not assigned here, so a subclass sets it; when it is null or
 * lacks the interface, local results are dropped.
 */
package com.garnelin.kwikpay.core;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.garnelin.kwikpay.api.APIManager;
import com.garnelin.kwikpay.classes.AppManager;
import com.garnelin.kwikpay.data.configuration.AddressTypesDB;
import com.garnelin.kwikpay.data.configuration.CurrenciesDB;
import com.garnelin.kwikpay.data.configuration.GenderDB;
import com.garnelin.kwikpay.data.configuration.InputDefinitionsDB;
import com.garnelin.kwikpay.data.configuration.KYCDefinitionsDB;
import com.garnelin.kwikpay.data.configuration.MapPointsDB;
import com.garnelin.kwikpay.data.configuration.ProductsDB;
import com.garnelin.kwikpay.data.configuration.SettingsDB;
import com.garnelin.kwikpay.data.configuration.SystemLanguageDB;
import com.garnelin.kwikpay.data.configuration.TranslationsDB;
import com.garnelin.kwikpay.data.configuration.TxTypesDB;
import com.garnelin.kwikpay.data.configuration.ValidNumberSettingsDB;
import com.garnelin.kwikpay.data.customer.PushMessageDB;
import com.garnelin.kwikpay.helpers.Utils;
import com.garnelin.kwikpay.interfaces.API;
import com.garnelin.kwikpay.models.Currency;
import com.garnelin.kwikpay.models.KYCType;
import com.garnelin.kwikpay.models.MapPoint;
import com.garnelin.kwikpay.models.Product;
import com.garnelin.kwikpay.models.ProductFilter;
import com.garnelin.kwikpay.models.ProductInput;
import com.garnelin.kwikpay.models.ValidNumberSettings;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

public abstract class BaseActivity extends AppCompatActivity {
    public static final String TAG = "BaseActivity";

    /**
     * Receives the local-path callbacks; each Refresh method tests it with instanceof against its
     * own listener, so one fragment can implement several interfaces.
     */
    protected Fragment mCurrent;

    /**
     * Created in onCreate with this activity; every network path in the Refresh methods goes
     * through it.
     */
    protected APIManager apiManager;

    /**
     * All stores below are created in onCreate and are null before it, so Refresh methods and
     * getters must not run earlier.
     */
    protected TranslationsDB _TranslationsDB;
    protected SystemLanguageDB _LangDB;

    protected SettingsDB _SettingsDB;
    protected CurrenciesDB _CurrenciesDB;
    protected TxTypesDB _TxTypeDB;
    protected AddressTypesDB _AddressTypesDB;

    protected GenderDB _GenderDB;
    protected KYCDefinitionsDB _KYCDB;
    protected ValidNumberSettingsDB _VNS_DB;

    protected ProductsDB _ProductDB;
    protected InputDefinitionsDB _ProductInputsDB;

    protected PushMessageDB _msgDB;

    //Map
    protected MapPointsDB _MapDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The stores and apiManager are made before super.onCreate, which brings back saved
        // fragments whose onCreate already reads them.
        //init db
        _msgDB = new PushMessageDB(BaseActivity.this, null);
        _SettingsDB = new SettingsDB(BaseActivity.this, null);
        _CurrenciesDB = new CurrenciesDB(BaseActivity.this, null);
        _LangDB = new SystemLanguageDB(BaseActivity.this, null);
        _GenderDB = new GenderDB(BaseActivity.this, null);
        _AddressTypesDB = new AddressTypesDB(BaseActivity.this, null);
        _VNS_DB = new ValidNumberSettingsDB(BaseActivity.this, null);
        _KYCDB = new KYCDefinitionsDB(BaseActivity.this, null);

        _ProductInputsDB = new InputDefinitionsDB(BaseActivity.this, null);
        _ProductDB = new ProductsDB(BaseActivity.this, null);

        _MapDB = new MapPointsDB(BaseActivity.this, null);

        _TranslationsDB = new TranslationsDB(BaseActivity.this, null);
        _TxTypeDB = new TxTypesDB(BaseActivity.this, null);

        //API Manager
        apiManager = new APIManager(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Settings and currencies share one request: if either store needs a resync, or withForce is
     * set, a single getSystemConfiguration call is made. Offline, withForce has no effect.
     * Example: online, settings fresh, currencies stale, withForce false gives the request and no
     * listener call.
     */
    public void RefreshSettings(boolean withForce) {
        //sync settings and currencies
        if (Utils.isNetworkOnline(this)) {
            if (_SettingsDB.NeedsResync() || _CurrenciesDB.NeedsResync() || withForce) {
                apiManager.getSystemConfiguration();
                return;
            }
        }

        // The local path reports settings first, then currencies with their full list, both to the
        // same listener.
        if (mCurrent != null)
            if (mCurrent instanceof API.OnSettingsLoadListener) {
                ((API.OnSettingsLoadListener) mCurrent).OnSettingsLoad(_SettingsDB.getRowCount());
                ((API.OnSettingsLoadListener) mCurrent).OnCurrencyLoad(_CurrenciesDB.getRowCount(), _CurrenciesDB.getAll());
            }
    }

    /**
     * The same decision as RefreshSettings, for the KYC store alone; locally the listener gets the
     * row count and all KYC items.
     */
    public void RefreshKYCList(boolean withForce) {
        //sync kyc
        if (Utils.isNetworkOnline(this)) {
            if (_KYCDB.NeedsResync() || withForce) {
                apiManager.getKYCList();
                return;
            }
        }

        if (mCurrent != null)
            if (mCurrent instanceof API.OnKYCLoadListener)
                ((API.OnKYCLoadListener) mCurrent).OnKYCListLoad(_KYCDB.getRowCount(), _KYCDB.getAllItems());
    }

    /**
     * Online and either stale or forced means getProductInputDefinitionsList and an early return,
     * so the listener below is skipped.
     */
    public void RefreshProductInputDefinitionsList(boolean withForce) {
        //sync product input definitions
        if (Utils.isNetworkOnline(this)) {
            if (_ProductInputsDB.NeedsResync() || withForce) {
                apiManager.getProductInputDefinitionsList();
                return;
            }
        }

        if (mCurrent != null)
            if (mCurrent instanceof API.OnProductInputLoadListener)
                ((API.OnProductInputLoadListener) mCurrent).OnProductInputListLoad(
                        _ProductInputsDB.getRowCount(), _ProductInputsDB.getAllItems());

    }

    public void RefreshProductList(boolean withForce) {
        //sync products
        if (Utils.isNetworkOnline(this)) {
            if (_ProductDB.NeedsResync() || withForce) {
                apiManager.getProductList();
                return;
            }
        }

        if (mCurrent != null)
            if (mCurrent instanceof API.OnProductLoadListener)
                ((API.OnProductLoadListener) mCurrent).OnProductListLoad(_ProductDB.getRowCount(), _ProductDB.getAllItems());
    }

    /**
     * Fetches all map points under the usual resync rule; offline, or when the store is fresh, it
     * delivers every cached point.
     */
    public void RefreshMapPoints(boolean withForce) {
        //sync map points
        if (Utils.isNetworkOnline(this)) {
            if (_MapDB.NeedsResync() || withForce) {
                apiManager.getMapPoints();
                return;
            }
        }

        if (mCurrent != null)
            if (mCurrent instanceof API.OnMapPointsLoadListener)
                ((API.OnMapPointsLoadListener) mCurrent).OnMapPointsLoad(_MapDB.getRowCount(), _MapDB.getAllItems());
    }

    /**
     * Ignores NeedsResync: whenever online it requests only the points in bounds. Offline, the
     * list holds only cached points inside bounds, while the count is the whole store's row count
     * (40 rows stored, 5 inside bounds gives 40 and a five-item list).
     */
    public void RefreshMapPoints(LatLngBounds bounds) {
        //sync map points within bounds
        if (Utils.isNetworkOnline(this)) {
            apiManager.getMapPointsBounded(bounds);
            return;
        }

        if (mCurrent != null)
            if (mCurrent instanceof API.OnMapPointsLoadListener)
                ((API.OnMapPointsLoadListener) mCurrent).OnMapPointsLoad(
                        _MapDB.getRowCount(), _MapDB.getBoundedItems(bounds));
    }

    /**
     * Only the row count reaches the listener; individual strings are read through getTranslation.
     */
    public void RefreshTranslationsList(boolean withForce) {
        //sync translations
        if (Utils.isNetworkOnline(this)) {
            if (_TranslationsDB.NeedsResync() || withForce) {
                apiManager.getTranslationList();
                return;
            }
        }

        if (mCurrent != null)
            if (mCurrent instanceof API.OnTranslationsLoadListener) {
                ((API.OnTranslationsLoadListener) mCurrent).OnTranslationsLoad(_TranslationsDB.getRowCount());
            }
    }

    /**
     * Staleness is checked before the network here, the reverse nesting of the other methods, but
     * the outcome matches: a request only when stale or forced and online, otherwise the cached
     * count.
     */
    public void RefreshTxTypesList(boolean withForce) {
        //sync txTypes
        if (_TxTypeDB.NeedsResync() || withForce) {
            if (Utils.isNetworkOnline(this)) {
                apiManager.getTxTypesList();
                return;
            }
        }

        if (mCurrent != null)
            if (mCurrent instanceof API.OnTxTypeListener)
                ((API.OnTxTypeListener) mCurrent).OnTxTypesLoad(_TxTypeDB.getRowCount());
    }


    //region GETTERS
    public String getSystemSetting(String key) {
        // Getters read the stores as they stand and none starts a sync, so results reflect the
        // last completed Refresh.
        return _SettingsDB.getSetting(key);
    }

    public ArrayList<String> getAddressTypes() {
        return _AddressTypesDB.getList();
    }

    public Currency getCurrency(String code) {
        return _CurrenciesDB.get(code);
    }

    public Currency getDefaultCurrency() {
        return _CurrenciesDB.getDefault();
    }

    public ArrayList<Currency> getCurrencyList() {
        // Returns only active currencies, through getAllActive.
        return _CurrenciesDB.getAllActive();
    }

    /**
     * Transactional and holding lists are separate filtered queries on the same currency store.
     */
    public ArrayList<Currency> getCurrencyTransactional() {
        return _CurrenciesDB.getTransactionalOnly();
    }

    public ArrayList<Currency> getCurrencyHolding() {
        return _CurrenciesDB.getHoldingOnly();
    }

    public ArrayList<Long> getGenderList() {
        return _GenderDB.getList();
    }

    public ValidNumberSettings getValidNumberSettings() {
        return _VNS_DB.getDefault();
    }

    public ArrayList<KYCType> getKYCTypeList() {
        return _KYCDB.getAllItems();
    }

    public ArrayList<MapPoint> getMapPoints() {
        return _MapDB.getAllItems();
    }

    public Product getProductByName(String name) {
        return _ProductDB.getProduct(name);
    }

    public boolean getProductExists(String name) {
        return _ProductDB.getProductExists(name);
    }

    public ProductInput getProductInputByName(String name) {
        return _ProductInputsDB.getItemByName(name);
    }

    /**
     * Products are selected by product type and target type, then narrowed by filter.
     */
    public ArrayList<Product> getBillProductList(String productType, String targetType, ProductFilter filter) {
        return _ProductDB.getAllItemsByType(productType, targetType, filter);
    }


    /**
     * Counts by the two types alone; getBillProductCategoryCount below also applies the filter.
     */
    public long getBillProductCount(String productType, String targetType) {
        return _ProductDB.getProductCountByType(productType, targetType);
    }

    public long getBillProductCategoryCount(String productType, String targetType, ProductFilter filter) {
        return _ProductDB.getProductCountByTypeAndCategory(productType, targetType, filter);
    }

    /**
     * Uses AppManager's DisplayLanguage, read on each call, so a language change applies to the
     * next lookup.
     */
    public String getTranslation(String group, String key) {
        return _TranslationsDB.getKeyedTranslation(group, key, AppManager.getInstance().DisplayLanguage);
    }
    //endregion
}
