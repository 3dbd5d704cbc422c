/*
 * Spinner wrapper that mirrors the text inputs. Items are shown through a BillSubItemAdapter, and
 * the selected ProductInputMenuItem supplies the price, currency, fixed-price flag, display text
 * and parameter index. IsValid and UpdateInput mark a required spinner red when the selection's
 * index is empty, and each selection is forwarded to at most one OnSubItemSelectedListener.
 */
package com.garnelin.kwikpay.inputs;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.adapters.BillSubItemAdapter;
import com.garnelin.kwikpay.models.ProductInputMenuItem;

import java.util.ArrayList;

public class EditSpinner implements AdapterView.OnItemSelectedListener {
    public static final String TAG = "EditSpinner";
    
    protected Spinner spinner;
    protected BillSubItemAdapter adapter;
    protected boolean invalidated = false;
    private boolean optional = false;

    public interface OnSubItemSelectedListener {
        void onSubItemSelected(ProductInputMenuItem selectedItem);
    }

    private OnSubItemSelectedListener listener = null;

    public EditSpinner(Context context, Spinner selector, ArrayList<ProductInputMenuItem> items) {
        adapter = new BillSubItemAdapter(context, items);
        spinner = selector;
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public void setSelection(int position) { spinner.setSelection(position); }

    /**
     * This only sets the flag; the background changes when UpdateInput runs, which here happens
     * through requestFocus.
     */
    public boolean IsValid() {
        invalidated = false;
        if (!optional) {
            invalidated = getCurrentSelectedItem().getIndex().length() == 0;
        }
        return !invalidated;
    }

    public boolean hasFixedPrice() { return getCurrentSelectedItem().Fixed; }

    public long getPrice() {
        return getCurrentSelectedItem().Price;
    }

    public String getCurrency() { return getCurrentSelectedItem().Currency; }

    /**
     * Assumes the adapter holds ProductInputMenuItem objects and that something is selected; every
     * getter above reads through this call.
     */
    public ProductInputMenuItem getCurrentSelectedItem() {
        return (ProductInputMenuItem)spinner.getSelectedItem();
    }

    public String GetDisplayText() {
        return getCurrentSelectedItem().Text;
    }

    public String GetParameterVersion() {
        return getCurrentSelectedItem().getIndex();
    }

    protected void UpdateInput() {
        if (!invalidated) {
            spinner.setBackgroundResource(R.drawable.input_edit);
        } else {
            spinner.setBackgroundResource(R.drawable.input_edit_error);
        }
    }

    public void requestFocus() {
        UpdateInput();
        spinner.requestFocus();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Spinner also reports its initial selection through this callback, so the listener can
        // fire without a user tap; with no listener set, the selection is ignored.
        ProductInputMenuItem selectedItem = (ProductInputMenuItem)adapterView.getItemAtPosition(i);
        if (listener != null) {
            listener.onSubItemSelected(selectedItem);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * A later call replaces the earlier listener, and passing null stops forwarding.
     */
    public void setOnSubItemSelected(OnSubItemSelectedListener listener) {
        this.listener = listener;
    }

    public OnSubItemSelectedListener getSubItemListener() {
        return listener;
    }
}
