/*
 * Shows the outcome of a failed transaction, built the same way as the success screen but with no
 * reference field and a retry button in place of repeat. onCreate reads the TxComplete under
 * "tx_result"; when the bundle has none, it sends the btn_back id to the listener. onCreateView
 * fills the date, content and GUID only when a result exists. Clicks go to the activity listener
 * by view id.
 */
package com.garnelin.kwikpay.fragments.special;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.fragments.BaseAccountFragment;
import com.garnelin.kwikpay.models.TxComplete;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class FailedTransactionFragment extends BaseAccountFragment implements View.OnClickListener {

	/**
	 * Null when the arguments or their "tx_result" entry are missing.
	 */
	private TxComplete mTxComplete;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null) {
            mTxComplete = args.getParcelable("tx_result");
            if(mTxComplete == null) {
                mFragmentActivityListener.onButton(R.id.btn_back);
            }
        }
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
							 @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {

		View mRootView = inflater.inflate(R.layout.transaction_fail, container, false);

		Button mBtnBackMain = mRootView.findViewById(R.id.btn_back_main);
		mBtnBackMain.setOnClickListener(this);

		Button mBtnRetryTx = mRootView.findViewById(R.id.btn_retry_tx);
		mBtnRetryTx.setOnClickListener(this);
		// Without a result onCreate has already asked to go back.
		if (mTxComplete == null) return mRootView;

        TextView txtDate = mRootView.findViewById(R.id.txt_date);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault());
        //get the server date.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The formatter is pinned to UTC, so the date shows in UTC whatever the device zone.
        txtDate.setText(mTxComplete.getTransactionDate(dateFormat));

        TextView txtInfo = mRootView.findViewById(R.id.txt_confirm_output);
        txtInfo.setText(mTxComplete.Content);
        TextView txtGuid = mRootView.findViewById(R.id.txt_guid);
        txtGuid.setText(mTxComplete.GUID);

		return mRootView;
	}


	@Override
	public void onClick(View view) {
        // Retry and back-to-main are interpreted by the listener, not here.
        mFragmentActivityListener.onButton(view.getId());
	}


}
