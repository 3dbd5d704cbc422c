/*
 * Single callback with no payload, signalling that a push message arrived.
 */
package com.garnelin.kwikpay.interfaces;

public interface OnPushReceivedListener
{
    void PushMessageReceived();
}
