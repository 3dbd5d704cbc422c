/*
 * Shows a QR code for the chosen account and lets the user switch accounts with a spinner.
 * onResume copies the listener's account list into the adapter's backing list and selects the
 * current account, with the first account as the default. Each selection updates currentAccount,
 * passes it to the listener and renders a new code from QRFormatter.GetQR for that account and the
 * current customer. OnAccountsLoad refreshes the list the same way when accounts arrive.
 */
package com.garnelin.kwikpay.fragments.subviews;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.adapters.AccountAdapter;
import com.garnelin.kwikpay.fragments.BaseAccountFragment;
import com.garnelin.kwikpay.helpers.QRFormatter;
import com.garnelin.kwikpay.interfaces.API;
import com.garnelin.kwikpay.models.Account;
import com.github.sumimakito.awesomeqr.AwesomeQrRenderer;
import com.github.sumimakito.awesomeqr.RenderResult;
import com.github.sumimakito.awesomeqr.option.RenderOption;
import com.github.sumimakito.awesomeqr.option.color.Color;
import com.github.sumimakito.awesomeqr.option.logo.Logo;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.ArrayList;

public class QRCodeFragment extends BaseAccountFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener, API.OnAccountLoadListener {

	private AccountAdapter mAdapter;
    private Spinner mAccountSelect;
    private ImageView qrCode;
    /**
     * Shared with mAdapter: InitList edits this list in place and then calls notifyDataSetChanged,
     * so the adapter must keep this same instance.
     */
    private ArrayList<Account> mAccountList;


	public QRCodeFragment() { }

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAccountList = new ArrayList<>();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
							 @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {

		View mRootView;
		mRootView = inflater.inflate(R.layout.sub_qr_code, container, false);
        qrCode = mRootView.findViewById(R.id.qrcode);

        Button button = mRootView.findViewById(R.id.btn_back);
        button.setOnClickListener(this);

        mAccountSelect = mRootView.findViewById(R.id.account_selector);
        mAdapter = new AccountAdapter(mContext, mAccountList);
        mAccountSelect.setAdapter(mAdapter);
        mAccountSelect.setOnItemSelectedListener(this);

		return mRootView;
	}

	@Override
	public void onResume() {
		InitList();

		if (currentAccount != null) {
			// The loop stops on the matching account or runs to the end. With 3 accounts, a match
			// on the second gives 1; no match ends on 2, which is not taken below.
			int iPos = -1;
			if(mAccountList.size() > 0) {
				for(Account acct : mAccountList) {
					iPos++;
					if(acct.AccountID == currentAccount.AccountID) break;
				}
			}
			// An empty list (-1) or no match falls back to 0.
			if(iPos < 0 || mAccountList.get(iPos).AccountID != currentAccount.AccountID) {
				iPos = 0;
			}
			// A change of position reaches onItemSelected, which redraws the code for the selected
			// account.
			mAccountSelect.setSelection(iPos);
		}

		super.onResume();
	}

	@Override
	public void onClick(View view) {
        mFragmentActivityListener.onButton(view.getId());
	}

	@Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
    	// The selection becomes this fragment's currentAccount and is passed to the listener
    	// before the code is drawn.
    	currentAccount = (Account)parent.getItemAtPosition(position);
		mFragmentActivityListener.setAccount(currentAccount);

		DrawQRCode (QRFormatter.GetQR(currentAccount, mFragmentActivityListener.getCurrentCustomer()) );
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0){

    }

    private void InitList() {
		mAccountList.clear();
		mAccountList.addAll(mFragmentActivityListener.getAccountList());
		// Fills currentAccount only when none is set; the listener's list must hold at least one
		// account, since get(0) reads the first entry.
		if(currentAccount == null) currentAccount = mAccountList.get(0);
		mAdapter.notifyDataSetChanged();
    }

    @Override
    public void OnAccountsLoad(long rowCount, ArrayList<Account> accountList) {
        // Re-reads the accounts from the listener, and does nothing when the fragment is being
        // removed or detached.
        if (!isRemoving() && !isDetached() && mFragmentActivityListener != null) {
			InitList();
		}
    }

    private void DrawQRCode(String qr_string) {
		// Builds a render with size 800, border 20, medium error correction and a centred logo
		// scaled to 0.2, then shows the resulting bitmap.
		RenderOption renderOption = new RenderOption();
		renderOption.setContent(qr_string);
		renderOption.setSize(800);
		renderOption.setBorderWidth(20);
		renderOption.setEcl(ErrorCorrectionLevel.M);
		renderOption.setPatternScale(1.0f); // ratio of the width of small pattern in pattern area to cell size
		renderOption.setRoundedPatterns(false); // set it to false if you do not set patterns to square shapes
		Color color = new Color();
		// Colours are ARGB ints: opaque white for light cells and the background, opaque black for
		// dark cells; setAuto(false) keeps these fixed.
		color.setLight(0xFFFFFFFF);
		color.setDark(0xFF000000);
		color.setBackground(0xFFFFFFFF);
		color.setAuto(false);
		renderOption.setColor(color);
		Logo logo = new Logo();
		logo.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.qr_brand_icon));
		logo.setBorderRadius(10);
		logo.setBorderWidth(10);
		logo.setScale(0.2f);

		renderOption.setLogo(logo);

		try {
			// Rendering runs on the calling thread, which is the UI thread when called from
			// onItemSelected; on failure the error is logged and the previous image stays in
			// place.
			RenderResult render = AwesomeQrRenderer.render(renderOption);
			qrCode.setImageBitmap(render.getBitmap());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
