package com.garnelin.kwikpay.models;

import java.text.NumberFormat;
import java.util.Locale;

@SuppressWarnings("ALL")
public class Currency {
    //region Properties
    public long _recordID;
    public String Symbol = "£";
    public String IsoCode = "GBP";
    public String Separator = ".";
    public int MinorUnits = 2;
    public boolean CanHold;
    public boolean CanTransact;
    public boolean Enabled;
    public boolean IsDefault = false;
    //endregion

    //region Methods

    /**
     * Format the amount for data entry so the amount will display at the correct length
     * e.g. £0.00 or £123.45
     * Do not display a currency symbol
     *
     * @param amount to format
     * @return Formatted amount as String
     */
    public String FormatCurrency(Long amount, boolean grouping){
        // amount must be non-null because it is unboxed here. Grouping of the major part follows
        // the device locale, while the decimal point comes from Separator.
        String INMINORPREFIX = "";
        if (amount < 0) INMINORPREFIX = "-";
        StringBuilder currency = new StringBuilder();
        String inMinor = "" + Math.abs(amount);

        // With no minor units there is no separator, e.g. 1234 gives "1234".
        if (MinorUnits == 0){
            if (grouping) {
                NumberFormat groupingFormatter = NumberFormat.getNumberInstance(Locale.getDefault());
                return INMINORPREFIX + groupingFormatter.format(Math.abs(amount));
            }else {
                return INMINORPREFIX + inMinor;
            }
        }

        // With MinorUnits 2 this is 100. Smaller magnitudes have no major digits, so splitting
        // them would give a negative substring index.
        int outerCount = (int) Math.pow(10, MinorUnits);

        if (Math.abs(amount) >= outerCount) { // Make sure we do not overshoot outer zero

            // e.g. 12345 splits into "123" and "45", giving "123.45".
            int length = inMinor.length() - MinorUnits;
            String major = inMinor.substring(0, length);
            String minor = inMinor.substring(length);
            if (grouping) {
                NumberFormat groupingFormatter = NumberFormat.getNumberInstance(Locale.getDefault());
                major = groupingFormatter.format(Long.parseLong(major));
            }

            currency.append(INMINORPREFIX).append(major).append(Separator).append(minor);

        } else { // Just output the sub-minor units with leading zeros

            currency.append(INMINORPREFIX).append("0").append(Separator);
            // Emits MinorUnits digits, most significant first. With 2 units, 5 gives "0.05".
            int div = outerCount / 10;

            while (div > 0) {
                currency.append((int) Math.floor(Math.abs(amount) / div) % 10);
                div = div / 10;
            }
        }

        return currency.toString();
    }
    //endregion
}
