/*
 * General text field with an optional flag and an optional regular expression. IsValid fails a
 * required empty field, or any non-empty text that doesn't fully match the pattern, and records
 * the pattern case separately in patternFailed.
 */
package com.garnelin.kwikpay.inputs;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

public class EditStandardInput extends BaseInput {
    public static final String TAG = "EditStandardInput";

    private boolean optional = false;
    private String regEx = "";
    private boolean patternFailed = false;

    public EditStandardInput(Context context, EditText textBox) {
        super(context, textBox);
        editText.setOnFocusChangeListener(this);
        editText.addTextChangedListener(this);
    }

    public EditStandardInput(Context context, EditText textBox, String pattern) {
        this(context, textBox);
        regEx = pattern;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public String getRegEx() {
        return regEx;
    }

    public void setRegEx(String regEx) {
        this.regEx = regEx;
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public void setHint(String tip) {
        editText.setHint(tip);
    }

    public boolean hasPatternFailed() { return patternFailed; }

    public void setSelection(int position) { editText.setSelection(position);}

    @Override
    public boolean IsValid() {
        invalidated = false;
        if (!optional) {
            invalidated = TextUtils.isEmpty(getText());
        }
        // String.matches needs the whole text to match, so pattern \d{4} rejects "12345"; an empty
        // pattern or empty text skips the test.
        if (!invalidated && regEx.length() > 0 && getText().length() > 0) {
            invalidated = !getText().matches(regEx);
            patternFailed = invalidated;
        } else {
            patternFailed = false;
        }
        return !invalidated;
    }

    /**
     * Trimmed for sending, but the pattern is tested on the untrimmed text, so " 1234" fails
     * \d{4}.
     */
    public String GetParameterVersion() {
        return getText().trim();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Unlike the base class, optional fields aren't revalidated on focus loss, though typing
        // still revalidates them through onTextChanged.
        if (!hasFocus) {
            if (!TextUtils.isEmpty(getText())) {
                if (!optional) {
                    IsValid();
                    UpdateInput();
                }
            }
        }
    }
}
