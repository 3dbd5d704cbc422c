/*
 * Shows the messages of one chosen account in a list, with a spinner for picking the account and a
 * swipe gesture for reloading. Accounts and messages come from mFragmentActivityListener. InitList
 * refills the account list and moves the spinner to currentAccount, and Refresh reloads that
 * account's messages into the adapter. Lifecycle, spinner, account-load and push callbacks all end
 * in one of these two, so currentAccount is the state they share. A tap toggles a message's read
 * flag, and a long press asks before deleting it.
 */
package com.garnelin.kwikpay.fragments.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.adapters.AccountAdapter;
import com.garnelin.kwikpay.adapters.MessagesListAdapter;
import com.garnelin.kwikpay.fragments.BaseFragment;
import com.garnelin.kwikpay.interfaces.API;
import com.garnelin.kwikpay.interfaces.OnPushReceivedListener;
import com.garnelin.kwikpay.models.Account;
import com.garnelin.kwikpay.models.Message;

import java.util.ArrayList;

public class MessagesFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener, API.OnAccountLoadListener, AdapterView.OnItemLongClickListener, OnPushReceivedListener {

    public static final String TAG = "MessagesFragment";

    private ListView myList;
    private Spinner mAccountSelect;
    private SwipeRefreshLayout mSwipeRefresh;

    /**
     * Static, so every instance of the fragment shares it, and whichever instance last built its
     * view replaces it.
     */
    private static MessagesListAdapter mAdapter;
    private AccountAdapter mAAdapter;

    private ArrayList<Message> messageList;
    private ArrayList<Account> mAccountList;
    /**
     * Stays null until InitList picks the first account or the spinner reports a choice; Refresh
     * does nothing while it is null.
     */
    private Account currentAccount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageList = new ArrayList<>();
        // This list object is handed to the spinner adapter, and InitList clears and refills it in
        // place, so notifyDataSetChanged is enough to update the spinner.
        mAccountList = mFragmentActivityListener.getAccountList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.main_messages, container, false);
        // Starts empty; messages only arrive through Refresh.
        mAdapter = new MessagesListAdapter(mContext, messageList);
        myList = view.findViewById(R.id.list);
        myList.setAdapter(mAdapter);
        myList.setOnItemClickListener(this);
        myList.setOnItemLongClickListener(this);
        mSwipeRefresh = view.findViewById(R.id.swipe_refresh);

        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A pull reloads and then scrolls to the last message.
                Refresh(true);
            }
        });

        mAccountSelect = view.findViewById(R.id.spinner1);
        mAAdapter = new AccountAdapter(mContext, mAccountList);
        mAccountSelect.setAdapter(mAAdapter);
        mAccountSelect.setOnItemSelectedListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so accounts added while the fragment was hidden show up; InitList
        // loads no messages itself.
        InitList();
    }

    @Override
    public void onClick(View v) {
        mFragmentActivityListener.onButton(v.getId());
    }


    /**
     * Reloads messages for currentAccount; with none chosen (no accounts) there is nothing to load.
     * It also always ends the swipe spinner, even when the caller started it.
     */
    private void Refresh(boolean scroll) {
        if (currentAccount == null) {
            mSwipeRefresh.setRefreshing(false);
            return;
        }

        // The field is replaced by the listener's list, and the adapter is cleared and refilled
        // from it rather than rebuilt.
        messageList = mFragmentActivityListener.getMessageList(currentAccount.AccountID);
        mAdapter.clear();
        mAdapter.addAll(messageList);
        mAdapter.notifyDataSetChanged();
        mSwipeRefresh.setRefreshing(false);

        // Fires on every reload of an empty account, including pulls and pushes, not only the
        // first load.
        if (messageList.size() < 1) {
            AlertDialog myDialog = new AlertDialog.Builder(mContext).create();
            myDialog.setCancelable(true);
            myDialog.setTitle(R.string.dialog_no_message_title);
            myDialog.setMessage(getString(R.string.dialog_no_message_prompt));
            myDialog.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            if (!requireActivity().isFinishing())
                myDialog.show();
        }

        if (scroll) {
            // Posted so the selection runs after the list has taken the new items: with 5 messages
            // it selects index 4, the newest at the bottom.
            myList.post(new Runnable() {
                @Override
                public void run() {
                    myList.setSelection(mAdapter.getCount() - 1);
                }
            });
        }
    }

    private void InitList() {
        mAccountList.clear();
        mAccountList.addAll(mFragmentActivityListener.getAccountList());

        // An account that is already chosen is kept across calls; only the first call with
        // accounts present falls back to index 0.
        if (currentAccount == null && mAccountList.size() > 0)
            currentAccount = mAccountList.get(0);

        mAAdapter.notifyDataSetChanged();

        if (currentAccount != null) {
            int pos = 0;

            if (mAccountList.size() > 0) {
                // index ends as the position of the matching account. Example: 3 accounts with a
                // match at the second gives 1. With no match the loop runs out at size - 1, and
                // the first account is selected.
                int index = -1;
                for (Account a : mAccountList) {
                    index++;

                    if (a.AccountID == currentAccount.AccountID)
                        break;
                }
                // currentAccount itself is not changed here, even when it has no match and the
                // spinner is moved to position 0.
                pos = (index >= 0 && mAccountList.get(index).AccountID == currentAccount.AccountID) ? index : 0;
            }

            mAccountSelect.setSelection(pos);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Message msg = (Message) parent.getItemAtPosition(position);
        // Read messages become unread and unread ones read; Refresh(false) reloads without jumping
        // to the bottom.
        mFragmentActivityListener.setMessageRead(msg._recordID, !msg.GetRead());
        Refresh(false);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The chosen account is also passed to the activity before the spinner is re-synced and
        // the messages are reloaded.
        currentAccount = (Account) parent.getItemAtPosition(position);
        mFragmentActivityListener.setAccount(currentAccount);
        InitList();
        // Turned on only for the synchronous Refresh below, which turns it off again.
        mSwipeRefresh.setRefreshing(true);
        Refresh(true);
    }

    @Override
    public void OnAccountsLoad(long rowCount, ArrayList<Account> mAccounts) {
        // Loads can finish after the fragment has left its activity; they are ignored then.
        if (isRemoving() || isDetached() || mFragmentActivityListener == null)
            return;
        InitList();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final Message msg = (Message) parent.getItemAtPosition(position);

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        mBuilder.setTitle(R.string.dialog_delete_msg_title);
        mBuilder.setMessage(R.string.dialog_delete_msg_prompt);
        mBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Refresh below stops this indicator once the list has been reloaded after the
                // delete.
                mSwipeRefresh.setRefreshing(true);
                mFragmentActivityListener.deleteMessage(msg._recordID);
                Refresh(false);
            }
        });

        mBuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The dialog is skipped when there is no activity or it is finishing, but the press is
        // still consumed.
        if (getActivity() != null && !getActivity().isFinishing())
            mBuilder.show();

        // Consumed, so the release does not also deliver the item click (which would toggle read).
        return true;
    }

    @Override
    public void PushMessageReceived() {
        // Arrives only while the fragment is attached; it reloads and scrolls to the newest
        // message.
        if (isRemoving() || isDetached() || mFragmentActivityListener == null)
            return;
        Refresh(true);
    }
}
