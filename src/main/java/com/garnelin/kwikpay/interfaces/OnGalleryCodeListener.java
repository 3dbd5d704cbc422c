/*
 * Reports a FileData picked from the gallery, or that picking was cancelled.
 */
package com.garnelin.kwikpay.interfaces;

import com.garnelin.kwikpay.models.FileData;

public interface OnGalleryCodeListener
{
    void ChosenAssetFromGallery(FileData imageFile);
    void CancelAssetFromGallery();
}
