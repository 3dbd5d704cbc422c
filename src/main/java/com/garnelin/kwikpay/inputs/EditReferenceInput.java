/*
 * Free-text account reference field that is invalid when empty or when
 * AccountValidator.IsValidAccount rejects the text.
 */
package com.garnelin.kwikpay.inputs;

import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;

import com.garnelin.kwikpay.validators.AccountValidator;

public class EditReferenceInput extends BaseRightErrorInput  {
    public static final String TAG = "EditReferenceInput";

    public EditReferenceInput(Context context, EditText textBox) {
        super(context, textBox);
        editText.setOnFocusChangeListener(this);
        editText.addTextChangedListener(this);
    }

    public void setText(String text) {
        editText.setText(text);
    }

    @Override
    public boolean IsValid() {
        invalidated = TextUtils.isEmpty(getText());
        if (!invalidated) {
            invalidated = !AccountValidator.IsValidAccount(getText());
        }
        return !invalidated;
    }

    /**
     * Trimmed for sending, while IsValid checks the untrimmed text, so surrounding spaces still
     * reach AccountValidator.
     */
    public String GetParameterVersion() {
        return getText().trim();
    }
}
