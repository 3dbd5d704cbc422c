package com.garnelin.kwikpay;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garnelin.kwikpay.classes.AppManager;
import com.garnelin.kwikpay.data.configuration.ValidNumberSettingsDB;
import com.garnelin.kwikpay.inputs.EditMobileInput;
import com.garnelin.kwikpay.models.ValidNumberSettings;

/**
 * Keeps this device's mobile number, read against the synced number settings like every mobile
 * entry. Started from the login screen, which it returns to.
 */
public class ActivationActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String TAG = "ActivationActivity";

    private ValidNumberSettings vns;
    private EditText mMobile;
    private EditMobileInput txNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);

        vns = new ValidNumberSettingsDB(this, null).getDefault();

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_activate).setOnClickListener(this);

        TextView txtIdd = findViewById(R.id.tx_idd);
        txtIdd.setText(getString(R.string.output_phone_number, vns.CountryCode));

        mMobile = findViewById(R.id.tx_mobile);
        txNumber = new EditMobileInput(this, mMobile, vns);

        String storedNumber = AppManager.getPhoneNumber("");
        if (!storedNumber.isEmpty()) {
            txNumber.setNumber(storedNumber);
        }
    }

    /**
     * The number is kept in its parameter form (country code and number, digits only) and marked
     * verified, then the login screen shows again.
     */
    private void activate() {
        if (!txNumber.IsValid()) {
            Toast.makeText(this, R.string.error_required_msidsn, Toast.LENGTH_LONG).show();
            txNumber.requestFocus();
            return;
        }

        AppManager.setPhoneNumber(txNumber.GetParameterVersion());
        AppManager.setVerified(true);
        Toast.makeText(this, R.string.activation_saved, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btn_activate) {
            activate();
        } else if (v.getId() == R.id.btn_back) {
            finish();
        }
    }
}
