/*
 * Builds the customer account's action menu from the account_customer layout. Each tile is a
 * ConstraintLayout whose clicks reach onClick, which creates the matching screen and pushes it
 * through the activity listener with the current account attached. The send money, buy goods,
 * withdraw and check-fee tiles always respond to clicks. Refresh shows or hides the rest using a
 * system setting, the number of accounts, bill-product counts for the account type and whether
 * post box products exist. onCreateView must assign every tile and filter field before it calls
 * Refresh, because Refresh dereferences all of them.
 */
package com.garnelin.kwikpay.accounts.customer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.accounts.custom.AirtimeFragment;
import com.garnelin.kwikpay.accounts.custom.PostBoxFragment;
import com.garnelin.kwikpay.accounts.custom.PrePaidElectricityFragment;
import com.garnelin.kwikpay.accounts.shared.ATMFragment;
import com.garnelin.kwikpay.accounts.shared.BankMoneyFragment;
import com.garnelin.kwikpay.accounts.shared.BuyGoodsFragment;
import com.garnelin.kwikpay.accounts.shared.CheckTransactionFragment;
import com.garnelin.kwikpay.accounts.shared.InternationalFragment;
import com.garnelin.kwikpay.accounts.shared.PayBillFragment;
import com.garnelin.kwikpay.accounts.shared.SendMoneyFragment;
import com.garnelin.kwikpay.accounts.shared.TransfersFragment;
import com.garnelin.kwikpay.accounts.shared.WithdrawFragment;
import com.garnelin.kwikpay.data.configuration.SettingsDB;
import com.garnelin.kwikpay.fragments.BaseAccountFragment;
import com.garnelin.kwikpay.models.ProductFilter;

public class CustomerFragment extends BaseAccountFragment implements View.OnClickListener {
	public static final String TAG = "CustomerFragment";
	
	/**
	 * Only tiles that Refresh toggles are kept as fields; the always-active tiles are looked up
	 * once in onCreateView and not stored.
	 */
	private ConstraintLayout internationalView;
	private ConstraintLayout transfersView;
  private ConstraintLayout payBillView;
  /**
   * Each filter is built once in onCreateView and passed to the category count in every Refresh.
   */
  private ProductFilter billPayFilter;
  private ConstraintLayout prePaidView;
  private ProductFilter prePaidFilter;
  private ConstraintLayout airtimeView;
  private ProductFilter airtimeFilter;
  private ConstraintLayout bankMoneyView;
  private ConstraintLayout ATMView;
  private ConstraintLayout PostBox;
	
	public CustomerFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.account_customer, parent, false);
		
		// anyView is reused for the always-active tiles, which get their listener here and are
		// never hidden by Refresh.
		ConstraintLayout anyView = view.findViewById(R.id.sendmoney);
		anyView.setOnClickListener(this);
		anyView = view.findViewById(R.id.buygoods);
		anyView.setOnClickListener(this);
		anyView = view.findViewById(R.id.withdraw);
		anyView.setOnClickListener(this);
		internationalView = view.findViewById(R.id.international);
		anyView = view.findViewById(R.id.checkfeecomm);
		anyView.setOnClickListener(this);
		transfersView = view.findViewById(R.id.transfers);
    payBillView = view.findViewById(R.id.paybill);
    // The bill-pay filter takes as excludes exactly the two category strings that the prepaid and
    // airtime filters take as includes, so keep the three lists in step when a category is added.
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
    ATMView = view.findViewById(R.id.atm);
    PostBox = view.findViewById(R.id.postbox);
		// This runs last because Refresh reads every field assigned above, and calling it earlier
		// would dereference a null tile.
		Refresh();
		return view;
	}

	@Override
	public void onClick(View view) {
		Fragment newFragment = null;
		// The account is stored in args before the id is checked, but args only reach the new
		// screen if the current account is non-null, as tested below.
		Bundle args = new Bundle();
		args.putParcelable("account_result", mFragmentActivityListener.getCurrentAccount());
		int id = view.getId();
		if (id == R.id.sendmoney) {
			newFragment = new SendMoneyFragment();
		} else if (id == R.id.buygoods) {
			newFragment = new BuyGoodsFragment();
		} else if (id == R.id.withdraw) {
			newFragment = new WithdrawFragment();
		} else if (id == R.id.international) {
			newFragment = new InternationalFragment();
		} else if (id == R.id.checkfeecomm) {
			newFragment = new CheckTransactionFragment();
		} else if (id == R.id.transfers) {
			newFragment = new TransfersFragment();
		} else if (id == R.id.paybill) {
			newFragment = new PayBillFragment();
		} else if (id == R.id.prepaid) {
			newFragment = new PrePaidElectricityFragment();
		} else if (id == R.id.airtime) {
			newFragment = new AirtimeFragment();
		} else if (id == R.id.bankmoney) {
			newFragment = new BankMoneyFragment();
		} else if (id == R.id.atm) {
			newFragment = new ATMFragment();
		} else if (id == R.id.postbox) {
			newFragment = new PostBoxFragment();
		} else {
			// Ids with no screen in this chain go to the listener's onButton, and nothing is
			// pushed.
			mFragmentActivityListener.onButton(view.getId());
		}
		
		if(newFragment != null) {
			// With no current account the screen is pushed without any arguments, so it gets no
			// account_result entry.
			if(mFragmentActivityListener.getCurrentAccount() != null) {
				newFragment.setArguments(args);
			}
			
			mFragmentActivityListener.pushFragment(newFragment);
		}
	}
	
	@Override
	public void Refresh() {
		// This is called before any check below reads currentAccount.Type.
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
    // is at least 1; a count of 0 hides it.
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

    // The post box tile appears if either of the two post box products exists.
    if (mFragmentActivityListener.getProductExists(PostBoxFragment.CustomProducts.POSTBOXBALANCE.toString()) ||
        mFragmentActivityListener.getProductExists(PostBoxFragment.CustomProducts.POSTPAY.toString())) {
      PostBox.setVisibility(View.VISIBLE);
      PostBox.setOnClickListener(this);
    } else {
      PostBox.setVisibility(View.GONE);
      PostBox.setOnClickListener(null);
    }
	}
}
