/*
 * Lets the user pick a bill-payment product, fill in the inputs that product defines, choose or
 * enter an amount, and build the confirmation items the transaction needs. Products arrive through
 * OnProductListLoad, which refills the product spinner. Picking a product calls SetupProduct,
 * which builds a text field or dropdown for each input parameter and sets which amount section is
 * shown. CheckReady later reads those same inputs, validates them and writes the confirmation
 * items, so SetupProduct must have run first. The product list, cost list and input maps are
 * created in onCreate, because onCreateView wraps the two lists in adapters.
 */
package com.garnelin.kwikpay.accounts.shared;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garnelin.kwikpay.R;
import com.garnelin.kwikpay.adapters.BillPayAdapter;
import com.garnelin.kwikpay.fragments.BaseTransactionalFragment;
import com.garnelin.kwikpay.inputs.EditMoneyInput;
import com.garnelin.kwikpay.inputs.EditSpinner;
import com.garnelin.kwikpay.inputs.EditStandardInput;
import com.garnelin.kwikpay.interfaces.API;
import com.garnelin.kwikpay.models.ConfirmList;
import com.garnelin.kwikpay.models.Currency;
import com.garnelin.kwikpay.models.Product;
import com.garnelin.kwikpay.models.ProductFilter;
import com.garnelin.kwikpay.models.ProductInput;
import com.garnelin.kwikpay.models.ProductInputMenuItem;
import com.garnelin.kwikpay.validators.GeneralValidator;

import java.util.ArrayList;
import java.util.HashMap;

public class PayBillFragment extends BaseTransactionalFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, API.OnProductLoadListener, EditSpinner.OnSubItemSelectedListener {

    /**
     * Text-field inputs for the selected product, keyed by input parameter name; CheckReady looks
     * each parameter up here by the same name.
     */
    private HashMap<String, EditStandardInput> inputs;
    /**
     * Dropdown inputs keyed by input parameter name; filled by SetupProduct for "list" inputs that
     * have sub-menu items.
     */
    private HashMap<String, EditSpinner> lists;
    private EditMoneyInput txAmount;
    /**
     * Backing list of the product spinner's adapter; InitList changes it in place so the adapter
     * keeps pointing at it.
     */
    private ArrayList<Product> mProductList;
    private BillPayAdapter mAdapter;
    /**
     * Stays null until a product is selected in the spinner; while it is null CheckReady returns
     * false without a message.
     */
    private Product currentProduct;

    /**
     * Protected, so a subclass can assign a different layout before onCreateView inflates it.
     */
    protected int layout = R.layout.tx_fragment_pay_bill;
    private LinearLayout mAmountText;
    private LinearLayout mAmountList;
    private LinearLayout mBillReferences;
    private ArrayAdapter<String> mCostAdapter;
    /**
     * Backing list of mCostSpinner's adapter, holding formatted amount labels; SetupProduct
     * replaces its contents in place and then notifies the adapter.
     */
    private ArrayList<String> mCostList;
    private Spinner mCostSpinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProductList = new ArrayList<>();
        mCostList = new ArrayList<>();
        inputs = new HashMap<>();
        lists = new HashMap<>();
        // Sets the transaction command and a starting currency from the account; CheckReady and
        // SetupProduct later overwrite the currency with the product's or price's currency.
        mConfirmation.setCommand(currentAccount, "BP");
        mConfirmation.setCurrency(currentAccount.Currency);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout resource that'll be returned
        View rootView = inflater.inflate(layout, container, false);
        TextView title = rootView.findViewById(R.id.title);
        // The confirmation title is copied from the layout's title text, so changing that text
        // also changes the confirmation heading.
        mConfirmation.setTitle(title.getText().toString());
        mConfirmation.setIcon(R.drawable.ac_bill_payment);

        tvAccountBalance = rootView.findViewById(R.id.txt_amount_balance);
        tvCurrencySymbol = rootView.findViewById(R.id.txt_amount_symbol);
        tvAccountReference = rootView.findViewById(R.id.txt_account_reference);

        Button btnBack = rootView.findViewById(R.id.btn_back);
        Button btnNext = rootView.findViewById(R.id.tx_next);
        btnBack.setOnClickListener(this);
        btnNext.setOnClickListener(this);

        mAmountText = rootView.findViewById(R.id.bill_amount_edittext);
        mAmountList = rootView.findViewById(R.id.bill_amount_dropdown);
        mBillReferences = rootView.findViewById(R.id.bill_references);
        TextView tvSymbol = rootView.findViewById(R.id.tx_symbol);
        tvSymbol.setText(vCurrency.Symbol);
        // Free-entry amount field, used only for VARIABLE products that have no list of valid
        // amounts.
        txAmount = new EditMoneyInput(mContext, rootView.findViewById(R.id.tx_amount), vCurrency);

        mCostSpinner = rootView.findViewById(R.id.amount_list);
        // The adapter is bound to mCostList itself; putting a new list object in that field
        // instead of editing it would leave the spinner showing old data.
        mCostAdapter = new ArrayAdapter<>(requireActivity(), R.layout.dropdown_bill_amount, mCostList);
        mCostAdapter.setDropDownViewResource(R.layout.dropdown_bill_amount);
        mCostSpinner.setAdapter(mCostAdapter);

        Spinner spinner = rootView.findViewById(R.id.product_list);
        // The product spinner is optional in the layout; without it there is no adapter and no
        // selection callback, so no product is ever set up.
        if (spinner != null) {
            mAdapter = new BillPayAdapter(mContext, mProductList);
            spinner.setAdapter(mAdapter);
            spinner.setOnItemSelectedListener(this);
        }
        // Both amount sections stay hidden until a product is chosen and ShowHideAmount decides
        // which one applies.
        mAmountText.setVisibility(View.GONE);
        mAmountList.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onResume() {
        // Asks the activity to refresh products and input definitions; the product spinner is
        // rebuilt later in InitList.
        mFragmentActivityListener.RefreshProductList(false);
        mFragmentActivityListener.RefreshProductInputDefinitionsList(false);
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // All buttons, including back and next, are forwarded to the activity by view ID.
        mFragmentActivityListener.onButton(v.getId());
    }

    /**
     * Validates the current product and every input, then rebuilds the confirmation items; returns
     * false at the first problem, usually after a toast and focusing the field at fault.
     */
    @Override
    public boolean CheckReady() {
        if (currentProduct == null)
            return false;
        if (currentProduct.ID < 1) {
            Toast.makeText(mContext, R.string.error_invalid_product, Toast.LENGTH_LONG).show();
            return false;
        }
        if (!currentProduct.Active) {
            Toast.makeText(mContext, R.string.error_product_inactive, Toast.LENGTH_LONG).show();
            return false;
        }

        // Clears items from any earlier attempt so that only the current product's values are
        // confirmed.
        mConfirmation.clearInputs();

        mConfirmation.addConfirmListItem("TxAccountFrom", new ConfirmList(getResources().getString(R.string.label_acc_from), currentAccount.AccountReference, "", true));
        mConfirmation.addConfirmListItem("TxProductCode", new ConfirmList(getString(R.string.label_product_code), mFragmentActivityListener.getTranslation("Product", currentProduct.ProductIdentifier), currentProduct.ProductIdentifier));
        boolean fixedPrice = false;

        if (!currentProduct.InputParameters.isEmpty()) {
            for (String input : currentProduct.InputParameters) {
                if (inputs.containsKey(input)) {
                    EditStandardInput currentInput = inputs.get(input);
                    // An invalid optional field still stops the check, but only with focus and no
                    // toast; a pattern failure shows the expected regular expression.
                    if (!currentInput.IsValid()) {
                        if (currentInput.hasPatternFailed()) {
                            Toast.makeText(mContext, getString(R.string.error_invalid_format, currentInput.getRegEx()), Toast.LENGTH_LONG).show();
                        } else {
                            if (!currentInput.isOptional())
                                Toast.makeText(mContext, R.string.error_required_field, Toast.LENGTH_LONG).show();
                        }
                        currentInput.requestFocus();
                        return false;
                    }
                    // Each input is confirmed under "TxInput_" plus its name, with the translated
                    // label, the shown text and the parameter value.
                    mConfirmation.addConfirmListItem("TxInput_" + input, new ConfirmList(mFragmentActivityListener.getTranslation("Input.Definition", input), currentInput.getText(), currentInput.GetParameterVersion()));
                }
                if (lists.containsKey(input)) {
                    EditSpinner currentList = lists.get(input);
                    if (!currentList.IsValid()) {
                        if (!currentList.isOptional())
                            Toast.makeText(mContext, R.string.error_required_field, Toast.LENGTH_LONG).show();
                        currentList.requestFocus();
                        return false;
                    }
                    mConfirmation.addConfirmListItem("TxInput_" + input, new ConfirmList(mFragmentActivityListener.getTranslation("Input.Definition", input), currentList.GetDisplayText(), currentList.GetParameterVersion()));
                    // When there is a fixed price from the input, overwrite the amount
                    if (currentList.hasFixedPrice()) {
                        // A fixed price takes its currency from the chosen list item rather than
                        // from the product, and marks the amount as settled so the amount checks
                        // below are skipped.
                        Currency c = mFragmentActivityListener.getCurrency(currentList.getCurrency());
                        mConfirmation.setCurrency(c.IsoCode);
                        mConfirmation.addConfirmListItem("TxAmount", new ConfirmList(getString(R.string.label_amount_to), getString(R.string.output_balance_symbol, c.Symbol, c.FormatCurrency(currentList.getPrice(), true)), String.valueOf(currentList.getPrice())));
                        fixedPrice = true;
                    }
                }
            }
        }
        // The product currency is used for every amount item below unless a fixed list price was
        // found above.
        Currency c = mFragmentActivityListener.getCurrency(currentProduct.Currency);
        // When there is a fixed price, no need to ask for the amount
        if (currentProduct.RateType.contentEquals("VARIABLE") && !fixedPrice) {
            // With no listed amounts the free-entry field must hold a valid amount; otherwise the
            // amount comes from the cost dropdown.
            if (currentProduct.ValidAmounts.isEmpty()) {
                if (!txAmount.IsValid()) {
                    Toast.makeText(mContext, R.string.error_invalid_amount, Toast.LENGTH_LONG).show();
                    txAmount.requestFocus();
                    return false;
                }
                String amountStr = txAmount.GetFormattedAmount();

                mConfirmation.setCurrency(c.IsoCode);
                mConfirmation.addConfirmListItem("TxAmount", new ConfirmList(getString(R.string.label_amount_to), amountStr, txAmount.GetParameterVersion()));
            } else {
                // The selected item is a display label such as symbol plus formatted amount, not
                // the raw value.
                String amount = (String) mCostSpinner.getSelectedItem();
                if (TextUtils.isEmpty(amount)) {
                    Toast.makeText(mContext, R.string.error_required_field, Toast.LENGTH_LONG).show();
                    mCostSpinner.requestFocus();
                    return false;
                }
                // Non-number characters are stripped from the label; the digit string is both
                // formatted again for display and sent as the parameter value.
                String cleanAmount = GeneralValidator.RemoveNonNumber(amount);
                mConfirmation.setCurrency(c.IsoCode);
                mConfirmation.addConfirmListItem("TxAmount", new ConfirmList(getString(R.string.label_amount_to), getString(R.string.output_balance_symbol, c.Symbol, c.FormatCurrency(Long.parseLong(cleanAmount), true)), cleanAmount));
            }
        } else if (!fixedPrice) {
            // A fixed-cost product is shown as a read-only amount with an empty parameter value,
            // in the product's currency. When Cost is 0 or less, no amount item is added at all.
            mConfirmation.setCurrency(c.IsoCode);
            if (currentProduct.Cost > 0) {
                mConfirmation.addConfirmListItem("TxAmount", new ConfirmList(getString(R.string.label_amount_to), getString(R.string.output_balance_symbol, c.Symbol, c.FormatCurrency(currentProduct.Cost, true)), "", true));
            }
        }
        // Reaching this point means the account, product, inputs and any amount item are all in
        // the confirmation.
        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Each spinner selection rebuilds the inputs and amount sections for the chosen product.
        SetupProduct((Product) parent.getItemAtPosition(position));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void OnProductListLoad(long rowCount, ArrayList<Product> products) {
        // Skips the refresh while the fragment is being removed or detached, or when there is no
        // activity listener to read products from.
        if (!isRemoving() && !isDetached() && mFragmentActivityListener != null) {
            // The callback's own arguments are not used; the list is read again through
            // getProductsList.
            InitList();
        }
    }

    /**
     * Refills the product list from getProductsList; when it is empty, shows a dialog whose OK
     * button acts like the back button.
     */
    private void InitList() {
        mProductList.clear();
        mProductList.addAll(getProductsList());
        if (mProductList.size() < 1) {
            AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
            alertDialog.setCancelable(true);
            alertDialog.setTitle(R.string.dialog_no_products_title);
            alertDialog.setMessage(getString(R.string.dialog_no_products_prompt));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mFragmentActivityListener.onButton(R.id.btn_back);
                }
            });
            // Check isFinishing before actually showing the dialog
            if (!requireActivity().isFinishing()) {
                // The dialog is cancelable, so dismissing it without OK leaves the user on this
                // screen with an empty product list.
                alertDialog.show();
            }
        }
        // Notifies the product spinner even when the list is empty, so items from an earlier load
        // disappear.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the input views for a product and sets up the amount choices; protected so a subclass
     * can call or override it.
     */
    protected void SetupProduct(Product product) {
        currentProduct = product;
        // The text-input map and all dynamic input views are reset before the new product's inputs
        // are added.
        inputs.clear();
        mBillReferences.removeAllViews();
        boolean amountIsFixed = false;

        if (!currentProduct.InputParameters.isEmpty()) {
            for (String input : product.InputParameters) {
                // A parameter with no matching input definition gets no field, so CheckReady finds
                // it in neither map and adds no item for it.
                ProductInput pi = mFragmentActivityListener.getProductInputByName(input);
                if (pi != null) {
                    // If the item is a list/menu of any items
                    if (pi.InputType.equals("list") && pi.SubMenuItems.size() > 0) {
                        View currentView = getLayoutInflater().inflate(R.layout.partial_layout_bill_lister, null);
                        TextView billText = currentView.findViewById(R.id.bill_text);
                        String piName = mFragmentActivityListener.getTranslation("Input.Definition", pi.RawName);
                        billText.setText(piName);
                        if (pi.AllowEmpty) billText.setText(getString(R.string.output_optional_label, piName));
                        Spinner billSubList = currentView.findViewById(R.id.bill_sub_list);
                        EditSpinner currentList = new EditSpinner(mContext, billSubList, pi.SubMenuItems);
                        currentList.setOnSubItemSelected(this);
                        lists.put(input, currentList);
                        mBillReferences.addView(currentView);
                        // The first sub-menu item decides whether the amount starts hidden; later
                        // picks update this through onSubItemSelected.
                        if (pi.SubMenuItems.get(0).Fixed)
                            amountIsFixed = true;
                    } else {
                        View currentView = getLayoutInflater().inflate(R.layout.partial_layout_bill_input, null);
                        TextView billText = currentView.findViewById(R.id.bill_text);
                        String piName = mFragmentActivityListener.getTranslation("Input.Definition", pi.RawName);
                        billText.setText(piName);
                        EditText billInput = currentView.findViewById(R.id.bill_input);
                        EditStandardInput currentInput = new EditStandardInput(mContext, billInput);
                        if (pi.AllowEmpty) {
                            currentInput.setOptional(true);
                            billText.setText(getString(R.string.output_optional_label, piName));
                        }
                        // An empty pattern means no format check; otherwise the pattern is both
                        // enforced and shown as the hint.
                        if (pi.RegEx.length() > 0) {
                            currentInput.setRegEx(pi.RegEx);
                            currentInput.setHint(getString(R.string.hint_regex, pi.RegEx));
                        }
                        inputs.put(input, currentInput);
                        mBillReferences.addView(currentView);
                    }
                }
            }
        }

        Currency tCurrency = mFragmentActivityListener.getCurrency(currentProduct.Currency);
        if (currentProduct.RateType.contentEquals("VARIABLE")) {
            // A VARIABLE product either takes a typed amount in the product currency or offers its
            // ValidAmounts as formatted labels.
            if (currentProduct.ValidAmounts.isEmpty()) {
                txAmount.setCurrency(tCurrency);
            } else {
                ArrayList<String> list = new ArrayList<>();
                for (String newAmount : product.ValidAmounts) {
                    // Each valid amount string is parsed as a long and formatted with the currency
                    // symbol; CheckReady strips the label back to digits.
                    String tItem = getString(R.string.output_balance_symbol, tCurrency.Symbol, tCurrency.FormatCurrency(Long.parseLong(newAmount), true));
                    list.add(tItem);
                }
                mCostList.clear();
                mCostList.addAll(list);
                mCostAdapter.notifyDataSetChanged();
            }
        } else {
            // A fixed-rate product with a positive cost shows that one cost in the dropdown; with
            // Cost 0 or less the list keeps its old contents but ShowHideAmount hides it.
            if (currentProduct.Cost > 0) {
                ArrayList<String> list = new ArrayList<>();
                String tItem = getString(R.string.output_balance_symbol, tCurrency.Symbol, tCurrency.FormatCurrency(currentProduct.Cost, true));
                list.add(tItem);
                mCostList.clear();
                mCostList.addAll(list);
                mCostAdapter.notifyDataSetChanged();
            }
        }

        // Visibility is set after the cost list is filled so it matches the product just chosen.
        ShowHideAmount(amountIsFixed);

        // Sets the product currency early; CheckReady sets it again when building the amount item.
        mConfirmation.setCurrency(currentProduct.Currency);
    }

    @NonNull
    protected ArrayList<Product> getProductsList() {
        ProductFilter pf = new ProductFilter();
        pf.addExclude("ELECTRICITY");
        pf.addExclude("AIRTIME");
        return mFragmentActivityListener.getBillProductList("BILLPAY", currentAccount.Type, pf);
    }

    /**
     * Hides both amount sections for a fixed price; otherwise VARIABLE shows the text field when
     * there are no listed amounts and the dropdown when there are, and other rate types show the
     * dropdown only when Cost is above 0.
     */
    private void ShowHideAmount(boolean amountFixed) {
        if (amountFixed) {
            mAmountText.setVisibility(View.GONE);
            mAmountList.setVisibility(View.GONE);
        } else {
            if (currentProduct.RateType.contentEquals("VARIABLE")) {
                if (currentProduct.ValidAmounts.isEmpty()) {
                    mAmountText.setVisibility(View.VISIBLE);
                    mAmountList.setVisibility(View.GONE);
                } else {
                    mAmountText.setVisibility(View.GONE);
                    mAmountList.setVisibility(View.VISIBLE);
                }
            } else {
                mAmountText.setVisibility(View.GONE);
                if (currentProduct.Cost > 0)
                    mAmountList.setVisibility(View.VISIBLE);
                else
                    mAmountList.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onSubItemSelected(ProductInputMenuItem item) {
        ShowHideAmount(item.Fixed);
    }
}
