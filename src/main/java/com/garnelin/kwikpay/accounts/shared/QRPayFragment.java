/*
 * Lets the user enter an amount and turns it into a QR code that encodes a payment request for the
 * current account. The command, title and icon are read from the fragment arguments in onCreate,
 * so they must be in the arguments before the fragment is created. onCreateView then shows them
 * along with the account reference and builds the amount field. The generate button validates the
 * amount, builds the payload with QRFormatter and draws it into the image view; every other button
 * is handed to the activity listener.
 */
package com.garnelin.kwikpay.accounts.shared;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.fragments.BaseAccountFragment;
import com.garnelin.kwikpay.helpers.QRFormatter;
import com.garnelin.kwikpay.inputs.EditMoneyInput;
import com.github.sumimakito.awesomeqr.AwesomeQrRenderer;
import com.github.sumimakito.awesomeqr.RenderResult;
import com.github.sumimakito.awesomeqr.option.RenderOption;
import com.github.sumimakito.awesomeqr.option.color.Color;
import com.github.sumimakito.awesomeqr.option.logo.Logo;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

public class QRPayFragment extends BaseAccountFragment implements View.OnClickListener {
    public static final String TAG = "QRPayFragment";
    /**
     * Argument keys read in onCreate; a caller fills the fragment's arguments bundle under these
     * keys.
     */
    public static final String QR_COMMAND_SET = "qa_command_set";
    public static final String QR_PAY_TITLE = "qa_pay_title";
    public static final String QR_PAY_ICON = "qa_pay_icon";
    private EditMoneyInput txAmount;
    private ImageView qrCode;

    /**
     * Stay null (and iconRes stays 0) when no arguments bundle was supplied.
     */
    private String command, payTitle;
    private int iconRes;

    public QRPayFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The command is passed unchanged to QRFormatter, so it decides the kind of payment
            // the QR code requests.
            command = bundle.getString(QR_COMMAND_SET);
            payTitle = bundle.getString(QR_PAY_TITLE);
            iconRes = bundle.getInt(QR_PAY_ICON);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tx_fragment_pay_by_qr, container, false);
        tvAccountBalance = rootView.findViewById(R.id.txt_amount_balance);
        tvCurrencySymbol = rootView.findViewById(R.id.txt_amount_symbol);
        Button btnBack = rootView.findViewById(R.id.btn_back);
        Button btnGenerate = rootView.findViewById(R.id.tx_generate);
        btnBack.setOnClickListener(this);
        btnGenerate.setOnClickListener(this);

        TextView title = rootView.findViewById(R.id.title);
        title.setText(payTitle);
        ImageView icon = rootView.findViewById(R.id.icon);
        icon.setImageResource(iconRes);
        TextView ref = rootView.findViewById(R.id.account_ref);
        ref.setText(currentAccount.AccountReference);

        qrCode = rootView.findViewById(R.id.qrcode);

        TextView tvSymbol = rootView.findViewById(R.id.tx_symbol);
        tvSymbol.setText(vCurrency.Symbol);
        // Amount field in the view currency; its parameter value becomes part of the QR payload.
        txAmount = new EditMoneyInput(mContext, rootView.findViewById(R.id.tx_amount), vCurrency);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Only the generate button is handled here; back and any other button go to the activity
        // by view ID.
        if (v.getId() == R.id.tx_generate)
            GenerateQRCode();
        else
            mFragmentActivityListener.onButton(v.getId());
    }

    /**
     * Hides the keyboard first so the code is not covered, then checks the amount before building
     * and drawing the QR content.
     */
    public void GenerateQRCode() {
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow((requireActivity().getCurrentFocus() == null ? null : requireActivity().getCurrentFocus().getWindowToken()), InputMethodManager.HIDE_NOT_ALWAYS);
        // An invalid amount shows a toast and focuses the field, and no new code is drawn, so any
        // earlier QR image stays on screen.
        if (!txAmount.IsValid()) {
            Toast.makeText(mContext, R.string.error_invalid_amount, Toast.LENGTH_LONG).show();
            txAmount.requestFocus();
            return;
        }
        // The payload combines the command, the current account and the amount in parameter form.
        String qrData = QRFormatter.GetTransactionQR(command, currentAccount, txAmount.GetParameterVersion());
        DrawQRCode(qrData);
    }

    /**
     * Renders the payload as an 800-pixel square with a 20-pixel border, medium error correction,
     * square modules, black on white and the brand icon in the middle.
     */
    private void DrawQRCode(String qrData) {
        RenderOption renderOption = new RenderOption();     // create instance
        renderOption.setContent(qrData);    // text content
        renderOption.setSize(800);         // size in pixel
        renderOption.setBorderWidth(20);   // border width in pixel
        // Medium correction leaves spare capacity so the code can still be read with the centre
        // logo covering part of it.
        renderOption.setEcl(ErrorCorrectionLevel.M); // error correction level
        renderOption.setPatternScale(1.0f);
        renderOption.setRoundedPatterns(false);

        Color color = new Color();          // create instance
        color.setLight(0xFFFFFFFF);         // light color (ARGB) - white
        color.setDark(0xFF000000);          // foreground color (ARGB) - black
        color.setBackground(0xFFFFFFFF);    // background color (ARGB) - white
        color.setAuto(false);               // do not pick automatically
        renderOption.setColor(color);

        Logo logo = new Logo();
        Bitmap logoBit = BitmapFactory.decodeResource(getResources(), R.drawable.qr_brand_icon);
        logo.setBitmap(logoBit);
        logo.setBorderRadius(10);
        logo.setBorderWidth(10);
        // The logo covers a fifth of the code's width, within what medium error correction can
        // tolerate.
        logo.setScale(0.2f);
        renderOption.setLogo(logo);

        try {
            // Rendering runs on the calling thread, which for a click is the UI thread.
            RenderResult render = AwesomeQrRenderer.render(renderOption);
            qrCode.setImageBitmap(render.getBitmap());
        } catch (Exception e) {
            // A render failure is only printed; the image view keeps whatever it showed before.
            e.printStackTrace();
        }
    }

}
