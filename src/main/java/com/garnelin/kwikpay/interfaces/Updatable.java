/*
 * Single no-argument Refresh method that implementers run to update themselves on request.
 */
package com.garnelin.kwikpay.interfaces;

public interface Updatable
{
    void Refresh();
}
