/*
 * Shared base for text-field wrappers. Subclasses supply IsValid, which sets the invalidated flag,
 * and UpdateInput then swaps the field background to the normal or error drawable based on that
 * flag, so validation must run before the repaint. Typing revalidates on every change, and losing
 * focus revalidates only a non-empty field, but each subclass decides whether to register these
 * listeners.
 */
package com.garnelin.kwikpay.inputs;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.garnelin.kwikpay.R;

abstract class BaseInput implements TextWatcher, View.OnFocusChangeListener {
    public static final String TAG = "BaseInput";

    protected EditText editText;
    protected Context ctx;
    protected boolean invalidated = false;

    public BaseInput(Context context, EditText textBox) {
        editText = textBox;
        ctx = context;
    }

    public String getText() {
        return editText.getText().toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        IsValid();
        UpdateInput();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }



    public abstract boolean IsValid();
    public abstract String GetParameterVersion();

    /**
     * Repaints from the last validation result without revalidating, then moves focus to the
     * field.
     */
    public void requestFocus() {
        UpdateInput();
        editText.requestFocus();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            if (!TextUtils.isEmpty(getText())) {
                IsValid();
                UpdateInput();
            }
        }
    }

    protected void UpdateInput() {
        if (!invalidated) {
            editText.setBackgroundResource(R.drawable.input_edit);
        } else {
            editText.setBackgroundResource(R.drawable.input_edit_error);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
