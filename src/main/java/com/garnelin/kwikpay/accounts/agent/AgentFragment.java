/*
 * Builds the agent account's home screen as a grid of tiles and turns a tap on a tile into a new
 * screen pushed through the hosting activity's listener. onCreateView inflates the layout, wires
 * the fixed tiles at once, keeps references to the optional tiles, then calls Refresh. Refresh
 * decides for each optional tile whether it is shown and clickable, using a system setting, the
 * account list, bill product counts and the account's permissions. onClick maps the tapped view's
 * id to a fragment, attaches the current account as an argument, and passes ids it does not know
 * to the listener's onButton.
 */
package com.garnelin.kwikpay.accounts.agent;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.accounts.custom.AirtimeFragment;
import com.garnelin.kwikpay.accounts.custom.PrePaidElectricityFragment;
import com.garnelin.kwikpay.accounts.shared.ATMFragment;
import com.garnelin.kwikpay.accounts.shared.BankMoneyFragment;
import com.garnelin.kwikpay.accounts.shared.BuyGoodsFragment;
import com.garnelin.kwikpay.accounts.shared.CheckTransactionFragment;
import com.garnelin.kwikpay.accounts.shared.DepositFragment;
import com.garnelin.kwikpay.accounts.shared.InternationalFragment;
import com.garnelin.kwikpay.accounts.shared.PayBillFragment;
import com.garnelin.kwikpay.accounts.shared.QRPayFragment;
import com.garnelin.kwikpay.accounts.shared.RegisterUpdateFragment;
import com.garnelin.kwikpay.accounts.shared.TransfersFragment;
import com.garnelin.kwikpay.accounts.shared.UpdateAddressFragment;
import com.garnelin.kwikpay.accounts.shared.UpdateKYCFragment;
import com.garnelin.kwikpay.accounts.shared.WithdrawFragment;
import com.garnelin.kwikpay.data.configuration.SettingsDB;
import com.garnelin.kwikpay.fragments.BaseAccountFragment;
import com.garnelin.kwikpay.models.ProductFilter;

/**
 * The tile fields are kept because Refresh toggles them after creation. The three ProductFilter
 * fields are built once in onCreateView and reused by every Refresh.
 */
public class AgentFragment extends BaseAccountFragment implements View.OnClickListener {
    public static final String TAG = "AgentFragment";

    private ConstraintLayout RegisterView;
    private ConstraintLayout KYCView;
    private ConstraintLayout AddressView;
    private ConstraintLayout internationalView;
    private ConstraintLayout transfersView;
    /**
     * Passes ELECTRICITY and AIRTIME to addExclude, the same two values prePaidFilter and
     * airtimeFilter pass to addInclude, so the pay-bill count is asked with those categories
     * marked as excluded.
     */
    private ProductFilter billPayFilter;
    private ConstraintLayout payBillView;
    private ProductFilter prePaidFilter;
    private ConstraintLayout prePaidView;
    private ProductFilter airtimeFilter;
    private ConstraintLayout airtimeView;
    private ConstraintLayout bankMoneyView;
    private ConstraintLayout ATMView;

    public AgentFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.account_agent, container, false);
        ConstraintLayout iconview;

        // The cash out, deposit, withdraw, fee check and buy goods tiles get their listeners here
        // once, and Refresh never changes them.
        iconview = view.findViewById(R.id.cashout);
        iconview.setOnClickListener(this);

        iconview = view.findViewById(R.id.deposit);
        iconview.setOnClickListener(this);

        iconview = view.findViewById(R.id.withdraw);
        iconview.setOnClickListener(this);

        // Listeners for the optional entries are set in Refresh()
        RegisterView = view.findViewById(R.id.modify_customer);

        KYCView = view.findViewById(R.id.update_kyc);

        AddressView = view.findViewById(R.id.update_address);

        internationalView = view.findViewById(R.id.international);

        iconview = view.findViewById(R.id.checkfeecomm);
        iconview.setOnClickListener(this);

        transfersView = view.findViewById(R.id.transfers);

        payBillView = view.findViewById(R.id.paybill);

        billPayFilter = new ProductFilter();
        billPayFilter.addExclude("ELECTRICITY");
        billPayFilter.addExclude("AIRTIME");

        prePaidView = view.findViewById(R.id.prepaid);

        prePaidFilter = new ProductFilter();
        prePaidFilter.addInclude("ELECTRICITY");

        airtimeView = view.findViewById(R.id.airtime);

        airtimeFilter = new ProductFilter();
        airtimeFilter.addInclude("AIRTIME");

        bankMoneyView = view.findViewById(R.id.bankmoney);

        iconview = view.findViewById(R.id.buygoods);
        iconview.setOnClickListener(this);

        ATMView = view.findViewById(R.id.atm);

        // Must stay after every findViewById and filter setup above, because Refresh dereferences
        // all the optional tile fields and the three filters.
        Refresh();

        return view;

    }

    @Override
    public void onClick(View view) {

        Bundle args;
        Fragment fragment = null;

        args = new Bundle();
        args.putParcelable("account_result", mFragmentActivityListener.getCurrentAccount());

        int id = view.getId();
        // Cash out reuses QRPayFragment with the PA command set and its own heading and icon,
        // while every other branch passes only the account. For example, a tap on deposit yields a
        // DepositFragment whose bundle holds just account_result.
        if (id == R.id.cashout) {
            args.putString("qa_command_set", "PA");
            args.putString("qa_pay_title", getString(R.string.heading_cash_out));
            args.putInt("qa_pay_icon", R.drawable.ac_cash_out);
            fragment = new QRPayFragment();
        } else if (id == R.id.deposit) {
            fragment = new DepositFragment();
        } else if (id == R.id.withdraw) {
            fragment = new WithdrawFragment();
        } else if (id == R.id.modify_customer) {
            fragment = new RegisterUpdateFragment();
        } else if (id == R.id.update_kyc) {
            fragment = new UpdateKYCFragment();
        } else if (id == R.id.update_address) {
            fragment = new UpdateAddressFragment();
        } else if (id == R.id.international) {
            fragment = new InternationalFragment();
        } else if (id == R.id.checkfeecomm) {
            fragment = new CheckTransactionFragment();
        } else if (id == R.id.transfers) {
            fragment = new TransfersFragment();
        } else if (id == R.id.paybill) {
            fragment = new PayBillFragment();
        } else if (id == R.id.prepaid) {
            fragment = new PrePaidElectricityFragment();
        } else if (id == R.id.airtime) {
            fragment = new AirtimeFragment();
        } else if (id == R.id.bankmoney) {
            fragment = new BankMoneyFragment();
        } else if (id == R.id.buygoods) {
            fragment = new BuyGoodsFragment();
        } else if (id == R.id.atm) {
            fragment = new ATMFragment();
        } else {
            // Any unmatched id leaves fragment null, so nothing is pushed and the bundle built
            // above goes unused.
            mFragmentActivityListener.onButton(view.getId());
        }

        if (fragment != null) {
            // Arguments are attached only when an account is current. With no account the fragment
            // is pushed with no arguments, not even the cash-out keys.
            if (mFragmentActivityListener.getCurrentAccount() != null)
                fragment.setArguments(args);

            mFragmentActivityListener.pushFragment(fragment);
        }

    }

    /**
     * Every branch below sets both visibility and listener together, so a tile set to GONE also
     * stops sending taps into onClick.
     */
    @Override
    public void Refresh() {
        // Runs first with the current AccountID, before the checks below read currentAccount's
        // Type and permissions.
        RefreshAccountObject(currentAccount.AccountID);

        String remEnabled = mFragmentActivityListener.getSystemSetting(SettingsDB.SettingName.RemittanceAllowed.toString());
        // contentEquals needs the setting to be exactly the string 1. Any other value, such as
        // true or 0, hides the remittance tile.
        if (remEnabled.contentEquals("1")) {
            internationalView.setVisibility(View.VISIBLE);
            internationalView.setOnClickListener(this);
        } else {
            internationalView.setVisibility(View.GONE);
            internationalView.setOnClickListener(null);
        }

        // The transfers tile appears only when the account list has two or more entries. With one
        // or zero entries it is hidden.
        if (mFragmentActivityListener.getAccountList().size() > 1) {
            transfersView.setVisibility(View.VISIBLE);
            transfersView.setOnClickListener(this);
        } else {
            transfersView.setVisibility(View.GONE);
            transfersView.setOnClickListener(null);
        }

        // The three BILLPAY counts share the category and account type and differ only in filter,
        // so the pay-bill, prepaid and airtime tiles each show or hide on their own count. A count
        // of zero hides the tile.
        if (mFragmentActivityListener.getBillProductCategoryCount("BILLPAY", currentAccount.Type, billPayFilter) > 0) {
            payBillView.setVisibility(View.VISIBLE);
            payBillView.setOnClickListener(this);
        } else {
            payBillView.setVisibility(View.GONE);
            payBillView.setOnClickListener(null);
        }

        if (mFragmentActivityListener.getBillProductCategoryCount("BILLPAY", currentAccount.Type, prePaidFilter) > 0) {
            prePaidView.setVisibility(View.VISIBLE);
            prePaidView.setOnClickListener(this);
        } else {
            prePaidView.setVisibility(View.GONE);
            prePaidView.setOnClickListener(null);
        }

        if (mFragmentActivityListener.getBillProductCategoryCount("BILLPAY", currentAccount.Type, airtimeFilter) > 0) {
            airtimeView.setVisibility(View.VISIBLE);
            airtimeView.setOnClickListener(this);
        } else {
            airtimeView.setVisibility(View.GONE);
            airtimeView.setOnClickListener(null);
        }

        // The BANKING and ATM counts are taken with no filter.
        if (mFragmentActivityListener.getBillProductCount("BANKING", currentAccount.Type) > 0) {
            bankMoneyView.setVisibility(View.VISIBLE);
            bankMoneyView.setOnClickListener(this);
        } else {
            bankMoneyView.setVisibility(View.GONE);
            bankMoneyView.setOnClickListener(null);
        }

        if (mFragmentActivityListener.getBillProductCount("ATM", currentAccount.Type) > 0) {
            ATMView.setVisibility(View.VISIBLE);
            ATMView.setOnClickListener(this);
        } else {
            ATMView.setVisibility(View.GONE);
            ATMView.setOnClickListener(null);
        }

        // Each permission string is checked on the current account. Without it, the matching
        // register, KYC or address tile stays hidden and cannot be tapped.
        if (currentAccount.HasPermission("Customer.Create")) {
            RegisterView.setVisibility(View.VISIBLE);
            RegisterView.setOnClickListener(this);
        } else {
            RegisterView.setVisibility(View.GONE);
            RegisterView.setOnClickListener(null);
        }

        if (currentAccount.HasPermission("Manage.KYC")) {
            KYCView.setVisibility(View.VISIBLE);
            KYCView.setOnClickListener(this);
        } else {
            KYCView.setVisibility(View.GONE);
            KYCView.setOnClickListener(null);
        }

        if (currentAccount.HasPermission("Manage.Addresses")) {
            AddressView.setVisibility(View.VISIBLE);
            AddressView.setOnClickListener(this);
        } else {
            AddressView.setVisibility(View.GONE);
            AddressView.setOnClickListener(null);
        }

    }

}
