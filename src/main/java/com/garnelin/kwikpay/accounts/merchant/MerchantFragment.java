/*
 * Builds the merchant account's action menu from the account_merchant layout and routes each
 * tile's click to a screen pushed through the activity listener with the current account attached.
 * Sell goods and cash out both open QRPayFragment and differ only in the command set, title and
 * icon placed in its arguments. Refresh decides which optional tiles are visible and clickable. It
 * uses the remittance setting, the account count, bill-product counts for the account type and
 * permission strings on the current account. onCreateView must assign every field before calling
 * Refresh, which dereferences all of them.
 */
package com.garnelin.kwikpay.accounts.merchant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.accounts.custom.AirtimeFragment;
import com.garnelin.kwikpay.accounts.custom.PrePaidElectricityFragment;
import com.garnelin.kwikpay.accounts.merchant.transactions.RefundFragment;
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

public class MerchantFragment extends BaseAccountFragment implements View.OnClickListener {
	public static final String TAG = "MerchantFragment";

	/**
	 * These tiles are stored as fields because Refresh sets their visibility and adds or removes
	 * their click listener on every call.
	 */
	private ConstraintLayout internationalView;
	private ConstraintLayout transfersView;
  /**
   * These three tiles are gated in Refresh by the permissions Customer.Create, Manage.KYC and
   * Manage.Addresses on the current account.
   */
  private ConstraintLayout RegisterView;
  private ConstraintLayout KYCView;
	private ConstraintLayout AddressView;
	private ConstraintLayout payBillView;
  private ProductFilter billPayFilter;
  private ConstraintLayout prePaidView;
  private ProductFilter prePaidFilter;
  private ConstraintLayout airtimeView;
  private ProductFilter airtimeFilter;
  private ConstraintLayout bankMoneyView;
  private ConstraintLayout ATMView;
	/**
	 * Cash out and deposit share one permission check in Refresh, so they always appear and
	 * disappear together.
	 */
	private ConstraintLayout CashOutView;
	private ConstraintLayout DepositView;

	public MerchantFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.account_merchant, parent, false);
		
		// Sell goods, refund, withdraw, check fee and buy goods get their listener here and are
		// never hidden by Refresh.
		ConstraintLayout anyView = view.findViewById(R.id.sellgoods);
		anyView.setOnClickListener(this);
		anyView = view.findViewById(R.id.refund);
		anyView.setOnClickListener(this);
		anyView = view.findViewById(R.id.withdraw);
		anyView.setOnClickListener(this);
		internationalView = view.findViewById(R.id.international);
		anyView = view.findViewById(R.id.checkfeecomm);
		anyView.setOnClickListener(this);
		transfersView = view.findViewById(R.id.transfers);

		RegisterView = view.findViewById(R.id.modify_customer);
		KYCView = view.findViewById(R.id.update_kyc);
		AddressView = view.findViewById(R.id.update_address);
    payBillView = view.findViewById(R.id.paybill);
    // The bill-pay filter excludes the same two category strings that the prepaid and airtime
    // filters include, so the three lists must change together.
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
		anyView = view.findViewById(R.id.buygoods);
		anyView.setOnClickListener(this);
		ATMView = view.findViewById(R.id.atm);
    // The listener set here is set again or cleared by the permission check in Refresh below, so
    // that check decides the final state.
    CashOutView = view.findViewById(R.id.cashout);
    CashOutView.setOnClickListener(this);
    DepositView = view.findViewById(R.id.deposit);
    DepositView.setOnClickListener(this);
		// This runs last because Refresh reads every field assigned above.
		Refresh();
		return view;
	}

	@Override
	public void onClick(View view) {
		Fragment newFragment = null;
		Bundle args = new Bundle();
		// The account goes into args first, and some branches add more entries to the same bundle
		// before it is attached.
		args.putParcelable("account_result", mFragmentActivityListener.getCurrentAccount());
		int id = view.getId();
		if (id == R.id.sellgoods) {
			// Sell goods and cash out both push QRPayFragment, and these three qa_ entries are
			// their only difference; here the command set is "PM" with the sell-goods title and
			// icon.
			args.putString("qa_command_set", "PM");
			args.putString("qa_pay_title", getString(R.string.heading_sell_goods));
			args.putInt("qa_pay_icon", R.drawable.ac_sell_goods);
			newFragment = new QRPayFragment();
		} else if (id == R.id.refund) {
			newFragment = new RefundFragment();
		} else if (id == R.id.withdraw) {
			newFragment = new WithdrawFragment();
		} else if (id == R.id.international) {
			newFragment = new InternationalFragment();
		} else if (id == R.id.checkfeecomm) {
			newFragment = new CheckTransactionFragment();
		} else if (id == R.id.transfers) {
			newFragment = new TransfersFragment();
		} else if (id == R.id.modify_customer) {
			newFragment = new RegisterUpdateFragment();
		} else if (id == R.id.update_kyc) {
			newFragment = new UpdateKYCFragment();
		} else if (id == R.id.update_address) {
			newFragment = new UpdateAddressFragment();
		} else if (id == R.id.paybill) {
			newFragment = new PayBillFragment();
		} else if (id == R.id.prepaid) {
			newFragment = new PrePaidElectricityFragment();
		} else if (id == R.id.airtime) {
			newFragment = new AirtimeFragment();
		} else if (id == R.id.bankmoney) {
			newFragment = new BankMoneyFragment();
		} else if (id == R.id.buygoods) {
			newFragment = new BuyGoodsFragment();
		} else if (id == R.id.atm) {
			newFragment = new ATMFragment();
		} else if (id == R.id.cashout) {
			// These are the same three keys as sell goods, with command set "PA" and the cash-out
			// title and icon.
			args.putString("qa_command_set", "PA");
			args.putString("qa_pay_title", getString(R.string.heading_cash_out));
			args.putInt("qa_pay_icon", R.drawable.ac_cash_out);
			newFragment = new QRPayFragment();
		} else if (id == R.id.deposit) {
			newFragment = new DepositFragment();
		} else {
			// Ids with no screen in this chain go to the listener's onButton, and nothing is
			// pushed.
			mFragmentActivityListener.onButton(view.getId());
		}
		
		if(newFragment != null) {
			// When there is no current account the whole bundle is left off, including the qa_
			// entries added for sell goods and cash out.
			if(mFragmentActivityListener.getCurrentAccount() != null) {
				newFragment.setArguments(args);
			}
			
			mFragmentActivityListener.pushFragment(newFragment);
		}
	}

	@Override
	public void Refresh() {
		// This is called before any check below reads currentAccount.Type or its permissions.
		RefreshAccountObject(currentAccount.AccountID);
		
		// Only the exact string "1" shows the remittance tile; any other value hides it and
		// removes its listener, so a hidden tile cannot reach onClick.
		if(mFragmentActivityListener.getSystemSetting(SettingsDB.SettingName.RemittanceAllowed.toString()).contentEquals("1")) {
			internationalView.setVisibility(View.VISIBLE);
			internationalView.setOnClickListener(this);
		} else {
			internationalView.setVisibility(View.GONE);
			internationalView.setOnClickListener(null);
		}
		
		// Transfers need a second account: with 2 accounts the tile shows, and with 1 it is
		// hidden.
		if(mFragmentActivityListener.getAccountList().size() > 1) {
			transfersView.setVisibility(View.VISIBLE);
			transfersView.setOnClickListener(this);
		} else {
			transfersView.setVisibility(View.GONE);
			transfersView.setOnClickListener(null);
		}

    // Each bill-pay tile shows only when the filtered count for its category and the account type
    // is at least 1.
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

		// The banking and ATM tiles use the plain product count with no filter.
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

    // The permission checks read currentAccount directly instead of going through the listener; a
    // missing permission hides the tile and removes its listener.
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

    // One permission controls both tiles, so without it neither cash out nor deposit is clickable,
    // even though onCreateView gave them listeners.
    if (currentAccount.HasPermission("Allow.Deposits")) {
      CashOutView.setVisibility(View.VISIBLE);
      CashOutView.setOnClickListener(this);
      DepositView.setVisibility(View.VISIBLE);
      DepositView.setOnClickListener(this);
    } else {
      CashOutView.setVisibility(View.GONE);
      CashOutView.setOnClickListener(null);
      DepositView.setVisibility(View.GONE);
      DepositView.setOnClickListener(null);
    }
	}
}
