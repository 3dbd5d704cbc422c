/*
 * Lists one account's transactions with a day-range filter, a text search and pull-to-refresh.
 * Choosing a range in the spinner sets DayCount and refills the list from the activity's
 * getTransactions. Typed search text switches to searchTransactions, and clearing the text returns
 * to the day filter. onResume and a swipe ask the activity to RefreshTransactionsList, and
 * OnTransactionsLoad rereads the local list when that finishes. Tapping a row pushes
 * TransactionInfoFragment for that record. Every path ends in RefreshAdapter, which refills the
 * single list instance bound to the adapter.
 */
package com.garnelin.kwikpay.fragments.subviews;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.adapters.DaysAdapter;
import com.garnelin.kwikpay.adapters.TransactionListAdapter;
import com.garnelin.kwikpay.dialogs.ViewDialogs;
import com.garnelin.kwikpay.fragments.BaseAccountFragment;
import com.garnelin.kwikpay.interfaces.API;
import com.garnelin.kwikpay.models.Days;
import com.garnelin.kwikpay.models.TransactionHistory;

import java.util.ArrayList;
import java.util.Locale;

public class TransactionsListFragment extends BaseAccountFragment implements View.OnClickListener,
                                                         AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener,
                                                         API.OnTransactionsLoadListener
{

    /**
     * Day window passed to getTransactions; the starting value of 30 matches the spinner's initial
     * selection.
     */
    private int DayCount = 30;
    private TransactionListAdapter mAdapter;
    private ArrayList<Days> mDays;
    private ArrayList<TransactionHistory> mTransactionList;

    private SwipeRefreshLayout mSwipeRefresh;

    private EditText editsearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment, so they outlive view recreation; PopulateDays and
        // RefreshAdapter clear them before refilling.
        mDays = new ArrayList<>();
        mTransactionList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.sub_transactions, container, false);

        tvAccountBalance = view.findViewById(R.id.txt_amount_balance);
        tvCurrencySymbol = view.findViewById(R.id.txt_amount_symbol);
        tvAccountReference = view.findViewById(R.id.txt_account_reference);


        Button btnBack = view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        PopulateDays();

        Spinner spinner = view.findViewById(R.id.days_spinner);
        DaysAdapter spinnerAdapter = new DaysAdapter( mContext, mDays);
        spinner.setAdapter(spinnerAdapter);
        // Index 2 is the 30-day entry added by PopulateDays (7, 14, 30, ...), which matches the
        // starting value of DayCount.
        spinner.setSelection(2);
        spinner.setOnItemSelectedListener(this);

        ListView mListView = view.findViewById(R.id.list);

        mSwipeRefresh = view.findViewById(R.id.swipe_refresh);
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passing true keeps the swipe spinner showing until OnTransactionsLoad turns it
                // off.
                Refresh(true);
            }
        });

        mAdapter = new TransactionListAdapter(mContext, mTransactionList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        /* Search Text configuration goes here */
        editsearch = view.findViewById(R.id.edit_search);
        editsearch.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){

            }

            @Override
            public void afterTextChanged(Editable s){
                // Lowercased in the default locale before searching; the whole field is read, not
                // just the changed part.
                String text = editsearch.getText().toString().toLowerCase(Locale.getDefault());
                SearchFor(text);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        DisplayAccountInfo();
        Refresh(false);

    }

    @Override
    public void onClick(View v)
    {
        mFragmentActivityListener.onButton(v.getId());
    }

    /**
     * Shows or hides the swipe spinner, then asks the activity to reload this account's
     * transactions for the current window; onResume passes false, so no spinner appears on entry.
     */
    private void Refresh(boolean refreshing){
        mSwipeRefresh.setRefreshing(refreshing);
        mFragmentActivityListener.RefreshTransactionsList(refreshing, currentAccount.AccountID, DayCount);
    }

    /**
     * Refills the list instance that was given to the adapter instead of replacing it, then
     * notifies the adapter of the change.
     */
    private void RefreshAdapter(ArrayList<TransactionHistory> txlist){
        mTransactionList.clear();
        mTransactionList.addAll(txlist);
        mAdapter.notifyDataSetChanged();
    }

    private void PopulateDays(){

        // Clearing first stops the entries from doubling when onCreateView runs again on the same
        // instance.
        mDays.clear();

        mDays.add(new Days(7, getString(R.string.days_seven)));
        mDays.add(new Days(14, getString(R.string.days_fourteen)));
        mDays.add(new Days(30, getString(R.string.days_thirty)));
        mDays.add(new Days(60, getString(R.string.days_sixty)));
        mDays.add(new Days(90, getString(R.string.days_ninety)));
        // The last entry carries the days_all label but filters by 180 days.
        mDays.add(new Days(180, getString(R.string.days_all)));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        Days selected = (Days) parent.getItemAtPosition(position);

        if(selected != null){
            DayCount = selected.value;
        }

        // Changing the range only queries the activity's local data again; it does not request a
        // reload.
        ArrayList<TransactionHistory> txlist = mFragmentActivityListener.getTransactions(currentAccount.AccountID, DayCount);
        RefreshAdapter(txlist);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        TransactionHistory selected = (TransactionHistory) parent.getItemAtPosition(position);

        Bundle Args = new Bundle();
        Args.putParcelable("account_result", mFragmentActivityListener.getCurrentAccount());
        Args.putLong("transaction_result", selected.getRecordID());

        Fragment newFragment = new TransactionInfoFragment();
        // Arguments are attached only when there is a current account; without one,
        // TransactionInfoFragment receives none and its record ID stays 0.
        if(mFragmentActivityListener.getCurrentAccount() != null){
            newFragment.setArguments(Args);
        }

        mFragmentActivityListener.pushFragment(newFragment);

    }

    @Override
    public void OnTransactionsLoad(long rowCount, ArrayList<TransactionHistory> content) {

        // The spinner is stopped before the lifecycle check, so it is turned off even when the
        // fragment is leaving.
        mSwipeRefresh.setRefreshing(false);
        if(isRemoving() || isDetached()){
            return;
        }

        // The content parameter is not used. The list is read again from the activity for the
        // current account and DayCount, which replaces any search results on screen.
        ArrayList<TransactionHistory> txlist = mFragmentActivityListener.getTransactions(currentAccount.AccountID, DayCount);
        RefreshAdapter(txlist);

        // An empty list raises the empty-content alert, shown only while the activity is not
        // finishing.
        if (mFragmentActivityListener != null && mTransactionList.size() < 1) {

            AlertDialog dialog = ViewDialogs.getEmptyContentAlert(mContext);
            if (!(requireActivity().isFinishing())) {
                //show dialog
                dialog.show();
            }
        }
    }

    /**
     * Non-empty text searches the whole account without regard to DayCount; empty text returns to
     * the day-filtered list.
     */
    private void SearchFor(String text){

        if(text.length() > 0) {
            ArrayList<TransactionHistory> txlist = mFragmentActivityListener.searchTransactions(currentAccount.AccountID, text);
            RefreshAdapter(txlist);
        }else{
            ArrayList<TransactionHistory> txlist = mFragmentActivityListener.getTransactions(currentAccount.AccountID, DayCount);
            RefreshAdapter(txlist);
        }

    }

}
