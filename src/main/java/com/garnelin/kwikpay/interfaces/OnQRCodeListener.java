/*
 * Delivers scanned QR content as a raw String, or signals cancellation.
 */
package com.garnelin.kwikpay.interfaces;

public interface OnQRCodeListener
{
    void ReceiveQRData(String data);
    void CancelQRData();
}
