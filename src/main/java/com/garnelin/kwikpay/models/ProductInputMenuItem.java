/*
 * One selectable menu entry for a product input, keyed by an Index fixed at construction, whose
 * Price is turned into text by a given Currency.
 */
package com.garnelin.kwikpay.models;

public class ProductInputMenuItem
{

    public ProductInputMenuItem(String Index)
    {
        super();
        this.Index=Index;
    }
    public String getIndex()
    {
        return Index;
    }

    private final String Index;
    public String Text;
    public long Price;
    public boolean Fixed;
    public String Currency;

    public String getAmountTxt(Currency cur)
    {
        return cur.FormatCurrency(Price, true);
    }
}
