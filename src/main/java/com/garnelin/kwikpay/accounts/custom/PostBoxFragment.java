/*
 * Turns the pay-bill screen into a post box screen with its own layout and a radio group that
 * chooses between a payment and a balance query. Each selection looks up a named product, POSTPAY
 * or POSTBOXBALANCE, and sets the screen up with it, or shows an error toast when the lookup gives
 * no valid product.
 */
package com.garnelin.kwikpay.accounts.custom;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.accounts.shared.PayBillFragment;
import com.garnelin.kwikpay.models.Product;
import com.garnelin.kwikpay.models.ProductFilter;

import java.util.ArrayList;

public class PostBoxFragment extends PayBillFragment implements RadioGroup.OnCheckedChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set in onCreate, so it is already in place when the inherited onCreateView runs.
        layout = R.layout.custom_postbox_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mainView = super.onCreateView(inflater, container, savedInstanceState);

        TextView mainTitle = mainView.findViewById(R.id.title);

        // Unlike the airtime and electricity screens, the title is left as the layout provides it.
        mConfirmation.setTitle(mainTitle.getText().toString());
        mConfirmation.setIcon(R.drawable.ac_postbox);

        RadioGroup transaction_type = mainView.findViewById(R.id.tx_type_select);
        transaction_type.setOnCheckedChangeListener(this);

        // Applies the button checked at start once, since the listener fires only on later
        // changes. With nothing checked the id is -1, which selects the balance product.
        HandleTypeSelect(transaction_type.getCheckedRadioButtonId());

        return mainView;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        HandleTypeSelect(checkedId);
    }

    private void HandleTypeSelect(int type_id) {
        Product mProduct;

        // Only type_payment picks POSTPAY, and every other id falls through to POSTBOXBALANCE.
        if (type_id == R.id.type_payment)
            mProduct = mFragmentActivityListener.getProductByName(CustomProducts.POSTPAY.toString());
        else
            mProduct = mFragmentActivityListener.getProductByName(CustomProducts.POSTBOXBALANCE.toString());

        // An ID of zero or below counts as not found, so SetupProduct is skipped.
        if (mProduct.ID > 0) {
            SetupProduct(mProduct);
        } else {
            Toast.makeText(mContext, R.string.error_invalid_product, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected ArrayList<Product> getProductsList() {
        // Nothing is added to this filter, unlike the airtime and electricity screens.
        ProductFilter filter = new ProductFilter();
        return mFragmentActivityListener.getBillProductList("BILLPAY", currentAccount.Type, filter);
    }

    public static enum CustomProducts {
        POSTPAY, POSTBOXBALANCE
    }

}
