/*
 * Shows the outcome of a successful transaction. onCreate reads a TxComplete from the arguments
 * under "tx_result", and onCreateView fills the reference, date, content and GUID fields from it.
 * Both buttons pass their view id to the activity listener. When the bundle lacks the result,
 * onCreate sends the btn_back id to the listener and the view stays unfilled.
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

public class CompleteTransactionFragment extends BaseAccountFragment implements View.OnClickListener {

	public static final String TAG = "CompleteTransactionFragment";
	/**
	 * Null when the arguments or their "tx_result" entry are absent; onCreateView checks it before
	 * reading any field.
	 */
	private TxComplete mTxComplete;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null) {
            mTxComplete = args.getParcelable("tx_result");
            // A bundle without "tx_result" triggers the same navigation as the btn_back button,
            // passed as an id rather than as a click.
            if(mTxComplete == null) {
                mFragmentActivityListener.onButton(R.id.btn_back);
            }
        }
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
							 @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {

		View mRootView = inflater.inflate(R.layout.transaction_complete, container, false);

		Button mBtnBackMain = mRootView.findViewById(R.id.btn_back_main);
		mBtnBackMain.setOnClickListener(this);

		Button mBtnRepeatTx = mRootView.findViewById(R.id.btn_repeat_tx);
		mBtnRepeatTx.setOnClickListener(this);
		// Without a result onCreate has already asked to go back.
		if (mTxComplete == null) return mRootView;

        TextView txtRef = mRootView.findViewById(R.id.txt_reference);
        txtRef.setText(mTxComplete.TransactionReference);

        TextView txtDate = mRootView.findViewById(R.id.txt_date);
        // Day, short month name, four-digit year and 24-hour time; month names follow the device
        // locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault());
        //get the server date.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // getTransactionDate formats the stored date with this formatter, so the shown time is in
        // UTC, not in the device's zone.
        txtDate.setText(mTxComplete.getTransactionDate(dateFormat));

        TextView txtInfo = mRootView.findViewById(R.id.txt_confirm_output);
        txtInfo.setText(mTxComplete.Content);
        TextView txtGuid = mRootView.findViewById(R.id.txt_guid);
        txtGuid.setText(mTxComplete.GUID);

		return mRootView;
	}


	@Override
	public void onClick(View view) {
        // Back-to-main and repeat are not handled here; the listener decides what each id does.
        mFragmentActivityListener.onButton(view.getId());
	}


}
