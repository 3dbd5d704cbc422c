/*
 * Pager adapter that builds one page fragment per Account, picking the fragment class from the
 * account's Type and passing the account in the fragment's arguments. refreshVisibleFragment finds
 * an already built page in the fragment manager by the tag the pager gave it and asks it to
 * Refresh.
 */
package com.garnelin.kwikpay.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.accounts.agent.AgentFragment;
import com.garnelin.kwikpay.accounts.customer.CustomerFragment;
import com.garnelin.kwikpay.accounts.merchant.MerchantFragment;
import com.garnelin.kwikpay.fragments.BaseAccountFragment;
import com.garnelin.kwikpay.models.Account;

import java.util.ArrayList;

public class MainAccountFragmentAdapter extends FragmentPagerAdapter {

    public static final String TAG = "MainAccountFragmentAdapter";
    private final ArrayList<Account> list;
    private final FragmentManager fm;

    public MainAccountFragmentAdapter(FragmentManager fm, ArrayList<Account> pages) {
        super(fm);
        this.fm = fm;
        this.list = pages;
    }
    public void refreshVisibleFragment(int position)
    {
        // FragmentPagerAdapter tags its fragments as "android:switcher:<pager id>:<position>"
        BaseAccountFragment f = (BaseAccountFragment) fm.findFragmentByTag("android:switcher:" + R.id.accounts_pager + ":" + position);

        // Nothing happens if the page at that position has not been created yet or is no longer
        // held by the manager.
        if (f != null) f.Refresh();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Fragment getItem(int position) {
        if (list.isEmpty() || position > list.size() || position < 0) return null;
        Account account = list.get(position);
        // Customer is the default: any Type other than "AGENT" or "MERCHANT", for example
        // "CUSTOMER" or an unknown value, yields a CustomerFragment.
        Fragment fragment = new CustomerFragment();
        switch (account.Type) {
            case "AGENT":
                fragment = new AgentFragment();
                break;
            case "MERCHANT":
                fragment = new MerchantFragment();
                break;
        }
        Bundle args = new Bundle();
        // The account travels as a Parcelable under "account_result", which is where the fragment
        // reads it back from its arguments.
        args.putParcelable("account_result", account);
        fragment.setArguments(args);
        return fragment;
    }
}
