/*
 * Reuses the pay-bill screen for prepaid electricity. It relabels the inherited view with the
 * electricity heading and icon, copies them onto the confirmation, and narrows the product list to
 * the ELECTRICITY category.
 */
package com.garnelin.kwikpay.accounts.custom;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.accounts.shared.PayBillFragment;
import com.garnelin.kwikpay.models.Product;
import com.garnelin.kwikpay.models.ProductFilter;

import java.util.ArrayList;

public class PrePaidElectricityFragment extends PayBillFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mainView = super.onCreateView(inflater, container, savedInstanceState);

        TextView mainTitle = mainView.findViewById(R.id.title);
        mainTitle.setText(R.string.heading_prepaid_electricity);

        ImageView mainIcon = mainView.findViewById(R.id.icon);
        mainIcon.setImageResource(R.drawable.ac_prepaid_elec);

        // The title is read back after setText, so the confirmation shows the electricity heading
        // rather than the layout's own text.
        mConfirmation.setTitle(mainTitle.getText().toString());
        mConfirmation.setIcon(R.drawable.ac_prepaid_elec);

        return mainView;
    }

    @Override
    protected ArrayList<Product> getProductsList() {
        // A new filter is built on each call and holds only the ELECTRICITY include, the same
        // value AgentFragment uses to decide whether the prepaid tile is shown.
        ProductFilter filter = new ProductFilter();
        filter.addInclude("ELECTRICITY");
        return mFragmentActivityListener.getBillProductList("BILLPAY", currentAccount.Type, filter);
    }

}
