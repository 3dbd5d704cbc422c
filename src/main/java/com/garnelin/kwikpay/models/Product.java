/*
 * Plain data holder for one product's pricing, type and inputs, with no logic; its strings and
 * both lists start empty rather than null, so readers can use them without checks.
 */
package com.garnelin.kwikpay.models;

import java.util.ArrayList;

public class Product
{
    public long _recordID;

    public String Currency = "";
    public String CostPrice = "";
    public boolean Active;
    public String ProductIdentifier = "";
    public String RateType = "";
    public String Description = "";
    public String TargetType = "";
    public String ProductType = "";
    public long ID = 0;
    public long Cost = 0;

    public boolean TmpUnavailable;

    public ArrayList<String> InputParameters = new ArrayList<>();

    public ArrayList<String> ValidAmounts = new ArrayList<>();
}
