/*
 * Delivers a captured photo as FileData, or signals the capture was cancelled.
 */
package com.garnelin.kwikpay.interfaces;

import com.garnelin.kwikpay.models.FileData;

public interface OnPhotoTakenListener
{
    void PhotoTaken(FileData data);
    void CancelPhoto();
}
