/*
 * Array adapter that renders ExternalVoucher rows: the voucher code, a translated product name, a
 * UTC timestamp, the amount with its currency symbol, and the internal and external references.
 * Currency and product labels come from the local configuration databases. Each field is filled
 * only when its view exists in the inflated layout.
 */
package com.garnelin.kwikpay.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.classes.AppManager;
import com.garnelin.kwikpay.data.configuration.CurrenciesDB;
import com.garnelin.kwikpay.data.configuration.TranslationsDB;
import com.garnelin.kwikpay.models.Currency;
import com.garnelin.kwikpay.models.ExternalVoucher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class VoucherListAdapter extends ArrayAdapter<ExternalVoucher> {
    private final CurrenciesDB _currDB;
    private final TranslationsDB _transDB;
    /**
     * Second-precision pattern, set to UTC in the constructor so that times are not shifted by the
     * device's time zone.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());


    public VoucherListAdapter(Context context, ArrayList<ExternalVoucher> objects) {
        // The layout id passed here is the same row layout that getView inflates itself.
        super(context, R.layout.dropdown_voucher_item, objects);
        _currDB = new CurrenciesDB(context, null);
        _transDB = new TranslationsDB(context, null);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Per-call holder of the row's views; getView builds a new one each time.
     */
    private static class ViewHolder {
        TextView txtDate;
        TextView txtRef;
        TextView externalRef;
        TextView txtName;
        TextView txtSymbol;
        TextView txtAmount;
        TextView narration;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are refilled in place; each field found in the layout is overwritten for
        // every voucher.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.dropdown_voucher_item, parent, false);
        }
        final ExternalVoucher item = getItem(position);
        if (item != null) {
            ViewHolder holder = new ViewHolder();
            holder.txtName = convertView.findViewById(R.id.tx_description);
            holder.txtRef = convertView.findViewById(R.id.tx_reference);
            holder.externalRef = convertView.findViewById(R.id.ext_reference);
            holder.narration = convertView.findViewById(R.id.tx_narration);
            holder.txtSymbol = convertView.findViewById(R.id.tx_symbol);
            holder.txtDate = convertView.findViewById(R.id.tx_date);
            holder.txtAmount = convertView.findViewById(R.id.tx_amount);

            if (holder.txtName != null) {
                // The description view shows the voucher code, while the product name goes into
                // the narration view.
                holder.txtName.setText(item.getVoucherCode());
            }
            if (holder.narration != null) {
                // The product label comes from the "Product" group of the translation table, in
                // the current display language.
                String translation = _transDB.getKeyedTranslation("Product", item.getProductCode(), AppManager.getInstance().DisplayLanguage);
                holder.narration.setText(translation);
            }

            if (holder.txtDate != null) {
                holder.txtDate.setText(item.getTransactionDate(sdf));
            }
            // The currency record supplies both the symbol and the formatting of the amount.
            Currency cur = _currDB.get(item.getCurrency());
            if (holder.txtSymbol != null) {
                holder.txtSymbol.setText(cur.Symbol);
            }
            if (holder.txtAmount != null) {
                holder.txtAmount.setText(item.getAmountTxt(cur));
                // Voucher amounts always use the credit colour, with no direction or sign check.
                holder.txtAmount.setTextColor(getContext().getResources().getColor(R.color.credit_balance));
            }
            if (holder.txtRef != null) {
                holder.txtRef.setText(item.getTransactionReference());
            }
            if (holder.externalRef != null) {
                holder.externalRef.setText(item.getExternalTransactionReference());
            }

        }
        return convertView;
    }

}
