/*
 * Main screen for the user's accounts. A spinner and a ViewPager of per-account pages share one
 * account order and keep each other in step: paging moves the spinner, and spinner selection sets
 * currentAccount and moves the pager. Account data comes from the host activity. GetAccountInfo
 * pulls the host's list on start and after each load callback, picks the default account when none
 * is chosen, and refills the spinner. DisplayAccountInfo writes the currency and balance and
 * reports the account back to the host. A loading panel shows until data arrives, then the pager
 * or a no-account message replaces it.
 */
package com.garnelin.kwikpay.fragments.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.adapters.AccountSpinnerAdapter;
import com.garnelin.kwikpay.adapters.MainAccountFragmentAdapter;
import com.garnelin.kwikpay.fragments.BaseFragment;
import com.garnelin.kwikpay.fragments.subviews.QRCodeFragment;
import com.garnelin.kwikpay.fragments.subviews.TransactionsListFragment;
import com.garnelin.kwikpay.interfaces.API;
import com.garnelin.kwikpay.models.Account;
import com.garnelin.kwikpay.models.Currency;

import java.util.ArrayList;

public class HomeFragment extends BaseFragment implements View.OnClickListener, API.OnAccountLoadListener
{
    @SuppressWarnings("unused")
    public final static String TAG = "HomeFragment";

    private Account currentAccount;
    /**
     * Starts empty so DisplayAccountInfo's default-currency branch applies before any data;
     * GetAccountInfo later points it at the host's list object rather than copying it.
     */
    private ArrayList<Account> mAccountList;
    private AccountSpinnerAdapter spinAdapter;
    private Spinner mAccountSpin;
    private ViewPager mafPager;
    private MainAccountFragmentAdapter mafAdapter;

    private TextView tvCurrencySymbol, tvAccountBalance, tvCurrencyISO, noaccount;
    private LinearLayout loading;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAccountList = new ArrayList<>();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        View view = inflater.inflate(R.layout.main_home, container, false);

        mAccountSpin = view.findViewById(R.id.spinner1);
        spinAdapter = new AccountSpinnerAdapter(mContext, mAccountList);
        mAccountSpin.setAdapter(spinAdapter);
        mAccountSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                // The spinner index is passed straight to the pager, so both must list accounts in
                // the same order.
                currentAccount = (Account) parent.getItemAtPosition(position);
                DisplayAccountInfo();
                // The pager is assigned only in onViewCreated, so the check covers selections that
                // arrive before it.
                if (mafPager != null) {
                    mafPager.setCurrentItem(position);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        tvAccountBalance = view.findViewById(R.id.txt_balance);
        tvCurrencySymbol = view.findViewById(R.id.txt_symbol);
        tvCurrencyISO = view.findViewById(R.id.txt_iso);

        noaccount = view.findViewById(R.id.no_account);
        loading = view.findViewById(R.id.loading_holder);

        LinearLayout butt_transactions = view.findViewById(R.id.but_transactions);
        butt_transactions.setOnClickListener(this);
        LinearLayout butt_qr = view.findViewById(R.id.but_qr);
        butt_qr.setOnClickListener(this);

        // The child fragment manager is used because the pager's pages are nested inside this
        // fragment.
        mafAdapter = new MainAccountFragmentAdapter(getChildFragmentManager(), mAccountList);
        // Loading state: the no-account message stays hidden until account data decides between it
        // and the pager.
        noaccount.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        return view;
    }

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
            mafPager = view.findViewById(R.id.accounts_pager);
            mafPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrollStateChanged(int state) {

                        }

                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        }

                        @Override
                        public void onPageSelected(int position) {
                            // Paging moves the spinner, and the spinner's listener then updates
                            // currentAccount and the balance display.
                            mAccountSpin.setSelection(position);
							mafAdapter.refreshVisibleFragment(position);
                        }
                    }
            );
            mafPager.setAdapter(mafAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fills the screen from what the host already holds; later OnAccountsLoad callbacks update
        // it.
        GetAccountInfo();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Calls the host's RefreshAccounts, then redraws at once from the account already
        // selected, without waiting for a result.
        mFragmentActivityListener.RefreshAccounts(false);
        DisplayAccountInfo();
    }

    @Override
    public void onClick(View v)
	{
        // The bundle is attached only when currentAccount is non-null, so the pushed screen gets
        // no arguments when nothing is selected.
        Bundle bundle = new Bundle();
        bundle.putParcelable("account_result", currentAccount);

        int id = v.getId();
        if (id == R.id.but_transactions) {
            TransactionsListFragment listFragment = new TransactionsListFragment();
            if (currentAccount != null) {
                listFragment.setArguments(bundle);
            }
            mFragmentActivityListener.pushFragment(listFragment);
        } else if (id == R.id.but_qr) {
            QRCodeFragment qrFragment = new QRCodeFragment();
            if (currentAccount != null) {
                qrFragment.setArguments(bundle);
            }
            mFragmentActivityListener.pushFragment(qrFragment);
        } else {
            // Any other view ID is forwarded to the host's onButton.
            mFragmentActivityListener.onButton(v.getId());
        }
    }

    @Override
    public void OnAccountsLoad(long rowCount, ArrayList<Account> aList) {
        // Reloads from the host's list rather than aList; aList only decides which panel is
        // visible.
        GetAccountInfo();
        DisplayAccountInfo();

        int size = aList.size();
        // Example: size 0 shows the no-account message and hides the pager; size 3 shows the pager
        // and refreshes its visible page.
        if(size==0) {
            noaccount.setVisibility(View.VISIBLE);
            loading.setVisibility(View.GONE);
            mafPager.setVisibility(View.GONE);
        } else {
            noaccount.setVisibility(View.GONE);
            loading.setVisibility(View.GONE);
            mafPager.setVisibility(View.VISIBLE);
            RefreshFragments();
        }
    }

    private void GetAccountInfo(){
        ArrayList<Account> act = mFragmentActivityListener.getAccountList();

        // The spinner is rebuilt only when the host list is non-empty and not equal to the current
        // one. Otherwise the spinner's selected item becomes currentAccount, which is null when
        // the spinner has no selection.
        if (act.size() != 0 && !mAccountList.equals(act)) {
            mAccountList = act;
            // An existing selection survives a reload; otherwise the first account marked
            // IsDefault is chosen, and if none is marked, currentAccount stays null here.
            if (currentAccount == null) {
                for (Account a :
                        act) {
                    if (a.IsDefault) {
                        currentAccount = a;
                        break;
                    }
                }
            }

            spinAdapter.clear();
            spinAdapter.addAll(mAccountList);
            spinAdapter.notifyDataSetChanged();

            mafAdapter.notifyDataSetChanged();

        }else {
            currentAccount = (Account) mAccountSpin.getSelectedItem();
        }

        // A non-empty host list ends the loading state even when the adapters were not rebuilt.
        if (act.size() != 0) {
            noaccount.setVisibility(View.GONE);
            loading.setVisibility(View.GONE);
            mafPager.setVisibility(View.VISIBLE);
        }
    }

    private void DisplayAccountInfo() {
        if (currentAccount != null) {
            // An empty list means there is no account data yet, so the default currency and a zero
            // balance are shown instead.
            if(!mAccountList.isEmpty()) {
                Currency vCurrency = mFragmentActivityListener.getCurrency(currentAccount.Currency);
                tvCurrencySymbol.setText(vCurrency.Symbol);
                tvCurrencyISO.setText(vCurrency.IsoCode);
                tvAccountBalance.setText(getResources().getString(R.string.output_balance, vCurrency.FormatCurrency(currentAccount.Balance, true)));
                // Uses the main-screen colours; zero still counts as credit.
                if (currentAccount.Balance < 0)
                    tvAccountBalance.setTextColor(getResources().getColor(R.color.debit_balance_main));
                else
                    tvAccountBalance.setTextColor(getResources().getColor(R.color.credit_balance_main));
            }else{
                Currency vCurrency = mFragmentActivityListener.getDefaultCurrency();
                tvCurrencySymbol.setText(vCurrency.Symbol);
                tvCurrencyISO.setText(vCurrency.IsoCode);
                tvAccountBalance.setText(getResources().getString(R.string.output_balance, vCurrency.FormatCurrency(0L, true)));
            }
            // Runs in both branches, so the host hears of the account even while the list is
            // empty.
            mFragmentActivityListener.setAccount(currentAccount);
        }
    }

    private void RefreshFragments()
    {
        // Re-checks the host's own list, since OnAccountsLoad decided on aList, which can differ
        // from it.
        if(mafAdapter!=null && mafPager!=null && mFragmentActivityListener.getAccountList().size() != 0) {
            mafAdapter.refreshVisibleFragment(mafPager.getCurrentItem());
        }
    }
}
