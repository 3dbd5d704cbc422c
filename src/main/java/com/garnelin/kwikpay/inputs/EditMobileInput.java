/*
 * Phone-number field whose text is cleaned by MobileNumberValidator using the ValidNumberSettings.
 * It must be non-empty without the country code and, when FixedLength is set, exactly ValidLength
 * characters long with it.
 */
package com.garnelin.kwikpay.inputs;

import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;

import com.garnelin.kwikpay.models.ValidNumberSettings;
import com.garnelin.kwikpay.validators.MobileNumberValidator;

public class EditMobileInput extends BaseRightErrorInput {

    public static final String TAG = "EditMobileInput";

    private final ValidNumberSettings vns;

    public EditMobileInput(Context context, EditText textBox, ValidNumberSettings vns) {
        super(context, textBox);
        editText.setOnFocusChangeListener(this);
        editText.addTextChangedListener(this);
        this.vns = vns;
    }

    public void setNumber(String msisdn) {
        // The field shows the number without the country code, while both getters include it.
        editText.setText(MobileNumberValidator.GetCleanMobileNumber(msisdn, vns, false));
    }

    /**
     * Because the result always starts with "+", the inherited focus-loss check never sees it as
     * empty and revalidates even a blank field.
     */
    public String getText() {
        String number = editText.getText().toString();
        return "+" + MobileNumberValidator.GetCleanMobileNumber(number, vns, true);
    }

    @Override
    public boolean IsValid() {
        invalidated = TextUtils.isEmpty(MobileNumberValidator.GetCleanMobileNumber(editText.getText().toString(), vns, false));
        if (!invalidated) {
            if (vns.FixedLength) {
                invalidated = MobileNumberValidator.GetCleanMobileNumber(editText.getText().toString(), vns, true).length() != vns.ValidLength;
            }
        }
        return !invalidated;
    }

    /**
     * The same cleaned number as getText, without the leading "+".
     */
    public String GetParameterVersion() {
        String number = editText.getText().toString();
        return MobileNumberValidator.GetCleanMobileNumber(number, vns, true);
    }
}
