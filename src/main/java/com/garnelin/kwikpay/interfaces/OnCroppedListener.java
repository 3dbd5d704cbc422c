/*
 * Reports a cropped image as FileData, or that cropping was cancelled.
 */
package com.garnelin.kwikpay.interfaces;

import com.garnelin.kwikpay.models.FileData;

public interface OnCroppedListener
{
    void ImageCropped(FileData data);
    void CancelCrop();
}
