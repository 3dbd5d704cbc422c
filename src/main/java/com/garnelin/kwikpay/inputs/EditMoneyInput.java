/*
 * Amount field that reformats its own text with MoneyValidator.FormatAmountInput for the current
 * currency after each edit. It rejects an empty field or one whose RemoveNonNumber result is
 * exactly "0".
 */
package com.garnelin.kwikpay.inputs;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.widget.EditText;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.models.Currency;
import com.garnelin.kwikpay.validators.MoneyValidator;

import java.util.Locale;

public class EditMoneyInput extends BaseRightErrorInput {
    public static final String TAG = "EditMoneyInput";

    private Currency currency;

    public EditMoneyInput(Context context, EditText textBox, Currency currency) {
        super(context, textBox);
        this.currency = currency;
        editText.setOnFocusChangeListener(this);
        editText.addTextChangedListener(this);
    }

    /**
     * Only later formatting uses the new currency; the text already shown stays as it is until the
     * next edit.
     */
    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    @Override
    public boolean IsValid() {
        invalidated = TextUtils.isEmpty(getText());
        if (!invalidated) {
            invalidated = GetParameterVersion().contentEquals("0");
        }
        return !invalidated;
    }

    public String GetParameterVersion() {
        String val = getText();
        val = MoneyValidator.RemoveNonNumber(val);
        return  val;
    }

    public String GetFormattedAmount() {
        return ctx.getString(R.string.output_balance_symbol,
                currency.Symbol,
                MoneyValidator.FormatAmountInput(currency, getText()));
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String source = getText().toLowerCase(Locale.getDefault());

        // The watcher is removed while the text is replaced, because setText would otherwise call
        // back into this method and loop. The caret is then moved to the end, since replacing the
        // text moves it.
        editText.removeTextChangedListener(this);
        if (source.length() > 0) {
            editText.setText(MoneyValidator.FormatAmountInput(currency, source));
        }
        IsValid();
        UpdateInput();
        editText.setSelection(editText.getText().length());
        editText.addTextChangedListener(this);
    }
}
