/*
 * Lists the customer's vouchers, filters them with a search box and copies a tapped voucher's code
 * to the clipboard. Refresh asks mFragmentActivityListener for data on every resume and on
 * pull-to-refresh, and the answer arrives in OnVoucherLoad. Typing in the search box asks the host
 * for either a filtered list or the full list. Every path refills the one mVoucherList instance
 * the adapter was built on, so that list is cleared and refilled in place and never reassigned.
 */
package com.garnelin.kwikpay.fragments.subviews;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.adapters.VoucherListAdapter;
import com.garnelin.kwikpay.dialogs.ViewDialogs;
import com.garnelin.kwikpay.fragments.BaseFragment;
import com.garnelin.kwikpay.interfaces.API;
import com.garnelin.kwikpay.models.ExternalVoucher;

import java.util.ArrayList;
import java.util.Locale;

public class VoucherListFragment extends BaseFragment implements
        View.OnClickListener,
        API.OnVouchersLoadListener,
        AdapterView.OnItemClickListener {

    /**
     * Shared with mAdapter from onCreateView onward; RefreshAdapter clears and refills it in
     * place.
     */
    private ArrayList<ExternalVoucher> mVoucherList;
    private SwipeRefreshLayout mSwipeRefresh;
    private VoucherListAdapter mAdapter;
    private EditText editsearch;


    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mVoucherList = new ArrayList<>();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.sub_vouchers_list, container, false);

        Button btnBack = v.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        final ListView mList = v.findViewById(R.id.list);

        mSwipeRefresh = v.findViewById(R.id.swipe_refresh);
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh () {
                Refresh(true);
            }
        });

        mAdapter = new VoucherListAdapter(mContext, mVoucherList);

        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(this);

        editsearch = v.findViewById(R.id.edit_search);
        editsearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged (Editable s) {
                // The query is lowercased in the default locale before every search, and an empty
                // box restores the full list.
                final String text = editsearch.getText().toString().toLowerCase(Locale.getDefault());
                SearchFor(text);
            }

            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count) {}

        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        Refresh(false);
    }

    @Override
    public void onClick (View v) {
        mFragmentActivityListener.onButton(v.getId());
    }

    //+ implements API.OnVouchersLoadListener
    //+ ////////////////////////////////////////////////
    private void Refresh(final boolean forceLoad) {
        // The spinner is shown only for a forced reload; onResume passes false, so a resume loads
        // quietly.
        mSwipeRefresh.setRefreshing(forceLoad);
        mFragmentActivityListener.RefreshVoucherList(forceLoad);
    }

    private void RefreshAdapter (ArrayList<ExternalVoucher> data) {

        mVoucherList.clear();
        mVoucherList.addAll(data);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void OnVoucherLoad (long totalElements, ArrayList<ExternalVoucher> list) {
        // The spinner is stopped before the lifecycle guard, so it stops even when the fragment is
        // leaving.
        mSwipeRefresh.setRefreshing(false);

        if (isRemoving() || isDetached()) return;

        RefreshAdapter(list);

        // An empty result raises the empty-content alert, unless the activity is already
        // finishing.
        if (mFragmentActivityListener != null && mVoucherList.size() < 1) {

            AlertDialog mAlert = ViewDialogs.getEmptyContentAlert(mContext);
            if(!requireActivity().isFinishing()) {
                mAlert.show();
            }
        }
    }
    //- ////////////////////////////////////////////////

    @Override
    public void onItemClick (AdapterView<?> parent, View view, int position, long id) {

        // The code is copied under the label_voucher clip label, and a toast confirms the copy.
        final ExternalVoucher item = (ExternalVoucher) parent.getItemAtPosition(position);
        setClipboard(mContext, item.getVoucherCode());
    }

    private void setClipboard (Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(getString(R.string.label_voucher), text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, getString(R.string.toast_voucher_copy_clipboard), Toast.LENGTH_SHORT).show();
    }

    /**
     * Any non-empty text goes to the host's searchVoucher; empty text reloads getVoucherList. Both
     * results refill the shared list.
     */
    private void SearchFor(final String text) {
        if (text.length() > 0) {
            RefreshAdapter(mFragmentActivityListener.searchVoucher(text));
        }
        else {
            RefreshAdapter(mFragmentActivityListener.getVoucherList());
        }
    }
}
