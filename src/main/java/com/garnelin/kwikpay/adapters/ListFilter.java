/*
 * Filter base that keeps the full, unfiltered list and the adapter that should receive filtered
 * results.
 */
package com.garnelin.kwikpay.adapters;

import android.widget.Filter;

import java.util.List;

public abstract class ListFilter <T> extends Filter {

    protected  ListAdapter<?> adapter;
    protected List<T> _origData;

    public void setAdapter(ListAdapter<?> adapter) {
        this.adapter = adapter;
    }

    public void setData(List<T> data)
    {
        _origData = data;
    }
}
