/*
 * Text input base that keeps BaseInput's validation flow but paints the field with the left-side
 * variants of the normal and error backgrounds.
 */
package com.garnelin.kwikpay.inputs;

import android.content.Context;
import android.widget.EditText;

import com.garnelin.kwikpay.R;

public abstract class BaseRightErrorInput extends BaseInput {
    public static final String TAG = "BaseRightErrorInput";

    public BaseRightErrorInput(Context context, EditText textBox) {
        super(context, textBox);
    }

    @Override
    protected void UpdateInput() {
        if (!invalidated) {
            editText.setBackgroundResource(R.drawable.input_edit_left);
        } else {
            editText.setBackgroundResource(R.drawable.input_edit_left_error);
        }
    }
}
