/*
 * Array adapter that renders TransactionHistory rows: icon, translated type and channel, a UTC
 * timestamp with milliseconds, amount and running balance in the target currency, references and a
 * counterparty narration. Currency data comes from CurrenciesDB, and labels come from
 * TranslationsDB keyed by the app's current display language. Each view is filled only if the
 * inflated layout contains it, so a layout lacking some ids still binds the rest.
 */
package com.garnelin.kwikpay.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.classes.AppManager;
import com.garnelin.kwikpay.data.configuration.CurrenciesDB;
import com.garnelin.kwikpay.data.configuration.TranslationsDB;
import com.garnelin.kwikpay.models.Currency;
import com.garnelin.kwikpay.models.TransactionHistory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class TransactionListAdapter extends ArrayAdapter<TransactionHistory> {

    /**
     * Currency lookup used on each row for the symbol and for formatting both the amount and the
     * balance.
     */
    private final CurrenciesDB _currDB;
    /**
     * Translation lookup; rows query it with a key group such as "Type.Tx" or "Channel" together
     * with the item's raw code.
     */
    private final TranslationsDB _transDB;
    /**
     * Millisecond-precision timestamp pattern, set to UTC in the constructor.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS", Locale.getDefault());

    public TransactionListAdapter(Context context, ArrayList<TransactionHistory> objects) {
        super(context, R.layout.dropdown_transaction_item2, objects);
        _currDB = new CurrenciesDB(context, null);
        _transDB = new TranslationsDB(context, null);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Holds the row's views for a single getView call; a fresh holder is built on each call.
     */
    private static class ViewHolder {
        TextView txtDate;
        TextView txtProduct;
        TextView txtChannel;
        TextView txtSymbol;
        TextView txtAmount;
        TextView txtBalanceSymbol;
        TextView txtBalanceAmount;
        ImageView txDirIcon;
        ImageView icon;
        LinearLayout segmentNarration;
        LinearLayout segmentParent;
        LinearLayout segmentExternal;
        TextView txtTxType;
        TextView txtDirectionText;
        TextView txtTxRef;
        TextView txtParentRef;
        TextView txtExternalRef;
        TextView txtPayIWAN;
        TextView txtPayCLI;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are refilled in place, so the branches below set visibility both ways to
        // clear what a previous item left behind.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.dropdown_transaction_item2, parent, false);
        }
        final TransactionHistory item = getItem(position);
        // A null item leaves the recycled or newly inflated view unchanged.
        if (item != null) {
            ViewHolder holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.tx_icon);
            holder.txDirIcon = convertView.findViewById(R.id.tx_dir_icon);
            holder.txtDate = convertView.findViewById(R.id.tx_date);
            holder.txtProduct = convertView.findViewById(R.id.product_reference);
            holder.txtChannel = convertView.findViewById(R.id.channel_reference);

            holder.txtTxType = convertView.findViewById(R.id.tx_type_txt);
            holder.txtTxRef = convertView.findViewById(R.id.tx_reference);
            holder.txtParentRef = convertView.findViewById(R.id.parent_reference);
            holder.txtExternalRef = convertView.findViewById(R.id.ext_reference);
            holder.txtPayIWAN = convertView.findViewById(R.id.tx_account_reference);
            holder.txtPayCLI = convertView.findViewById(R.id.tx_msisdn);
            holder.txtSymbol = convertView.findViewById(R.id.tx_symbol);
            holder.txtAmount = convertView.findViewById(R.id.tx_amount);

            holder.txtBalanceSymbol = convertView.findViewById(R.id.tx_balance_symbol);
            holder.txtBalanceAmount = convertView.findViewById(R.id.tx_balance_amount);

            holder.txtDirectionText = convertView.findViewById(R.id.tx_direction_txt);

            holder.segmentNarration = convertView.findViewById(R.id.segment_narration);
            holder.segmentParent = convertView.findViewById(R.id.segment_parent_ref);
            holder.segmentExternal = convertView.findViewById(R.id.segment_ext_ref);

            if (holder.icon != null) {
                holder.icon.setImageResource(item.getMainIcon());
            }
            if (holder.txtTxType != null) {
                // The type label is looked up under the "Type.Tx" group in the display language
                // current at bind time, so a language change shows on the next bind.
                String translation = _transDB.getKeyedTranslation("Type.Tx", item.getType(), AppManager.getInstance().DisplayLanguage);
                holder.txtTxType.setText(translation);
            }

            if (holder.txtDate != null) {
                holder.txtDate.setText(item.getTransactionDate(sdf));
            }
            if (holder.txtChannel != null) {
                String translation = _transDB.getKeyedTranslation("Channel", item.getChannel(), AppManager.getInstance().DisplayLanguage);
                holder.txtChannel.setText(translation);
            }
            if (holder.txtProduct != null) {
                holder.txtProduct.setText(item.getName());
            }

            // One currency record serves both the amount and the balance, so both show the
            // destination currency's symbol and format.
            Currency cur =_currDB.get(item.getToCurrency());
            if (holder.txtSymbol != null) {
                holder.txtSymbol.setText(cur.Symbol);
            }
            if (holder.txtAmount != null) {
                holder.txtAmount.setText(item.getToAmountTxt(cur));
                // Colour follows the direction string: exactly "DEBIT" gives the debit colour,
                // while "CREDIT" or any other value gives the credit colour.
                if (item.getDirection().contentEquals("DEBIT")) {
                    holder.txtAmount.setTextColor(getContext().getResources().getColor(R.color.debit_balance_tx));
                } else {
                    holder.txtAmount.setTextColor(getContext().getResources().getColor(R.color.credit_balance_tx));
                }
            }

            if (holder.txtBalanceSymbol != null) {
                holder.txtBalanceSymbol.setText(cur.Symbol);
            }
            if (holder.txtBalanceAmount != null) {
                holder.txtBalanceAmount.setText(item.getBalanceTxt(cur));
                // Balance colour depends on the sign alone: for example -5 shows in the debit
                // colour, while 0 and above get the credit colour.
                if (item.getBalance()<0) {
                    holder.txtBalanceAmount.setTextColor(getContext().getResources().getColor(R.color.debit_balance));
                } else {
                    holder.txtBalanceAmount.setTextColor(getContext().getResources().getColor(R.color.credit_balance));
                }
            }
            if (holder.txtTxRef != null) {
                holder.txtTxRef.setText(item.getTxReference());
            }
            if (holder.segmentParent != null) {
                // The parent and external reference segments are hidden when the item has no such
                // reference, and their text is written only when shown.
                holder.segmentParent.setVisibility(item.hasParentTxReference() ? View.VISIBLE : View.GONE);
                if (holder.txtParentRef != null && item.hasParentTxReference()) {
                    holder.txtParentRef.setText(item.getParentTxReference());
                }
            }
            if (holder.segmentExternal != null) {
                holder.segmentExternal.setVisibility(item.hasExternalTxReference() ? View.VISIBLE : View.GONE);
                if (holder.txtExternalRef != null && item.hasExternalTxReference()) {
                    holder.txtExternalRef.setText(item.getExternalTxReference());
                }
            }

            if (holder.segmentNarration != null) {
                // The narration block appears only for primary transactions for which hasPayWAN is
                // true; other transactions hide it entirely.
                if (!item.isPrimaryTx()) {
                    holder.segmentNarration.setVisibility(View.GONE);
                } else {
                    holder.segmentNarration.setVisibility(item.hasPayWAN() ? View.VISIBLE : View.GONE);
                    if (holder.txtDirectionText != null) {
                        // A credit shows the "from" label with an up arrow; any non-credit shows
                        // "to" with a down arrow.
                        holder.txtDirectionText.setText(item.isCredit() ? R.string.label_from : R.string.label_to);
                    }
                    if (holder.txDirIcon != null) {
                        holder.txDirIcon.setImageResource(item.isCredit() ? R.drawable.ic_arrow_up_font_awesome : R.drawable.ic_arrow_down_font_awesome);
                    }
                    if (holder.txtPayIWAN != null && item.hasPayWAN()) {
                        holder.txtPayIWAN.setText(item.getPayWAN());
                    }
                    if (holder.txtPayCLI != null) {
                        // The phone line's visibility follows hasPayMobile, and its text is
                        // formatted through the output_phone_number string resource.
                        holder.txtPayCLI.setVisibility(item.hasPayMobile() ? View.VISIBLE : View.GONE);
                        holder.txtPayCLI.setText(getContext().getString(R.string.output_phone_number, item.getPayMobile()));
                    }
                }
            }
        }
        return convertView;
    }


}
