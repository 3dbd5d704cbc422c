/*
 * Delivers a chosen Contact, or signals that choosing was cancelled.
 */
package com.garnelin.kwikpay.interfaces;

import com.garnelin.kwikpay.models.Contact;

public interface OnContactListener
{
    void ReceiveContactData(Contact data);
    void CancelContactData();
}
