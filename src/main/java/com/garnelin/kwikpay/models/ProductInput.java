/*
 * Plain data holder for one input a product needs, with its validation pattern, type and any menu
 * choices; both lists start empty.
 */
package com.garnelin.kwikpay.models;

import java.util.ArrayList;

public class ProductInput
{
    public long _recordID;

    public boolean AllowEmpty;
    public long ID;
    public String RegEx = "";
    public String InputType = "";
    public String RawName = "";
    public ArrayList<ProductInputMenuItem> SubMenuItems = new ArrayList<>();
    public ArrayList<String> ExtraData = new ArrayList<>();
}
