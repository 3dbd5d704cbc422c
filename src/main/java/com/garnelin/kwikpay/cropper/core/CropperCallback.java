package com.garnelin.kwikpay.cropper.core;

import android.graphics.Bitmap;

/**
 * Only onCropped must be implemented; the other hooks do nothing unless overridden.
 */
public abstract class CropperCallback
{
    /**
     * Chamado com a {@link Bitmap} cortada.
     */
    public abstract void onCropped(final Bitmap bitmap);

    /**
     * Quando o crop inicia
     */
    public void onStarted() {}
    /**
     * Quando ocorre um erro no crop
     */
    public void onError() {}
    /**
     * Quando a imagem é muito grande e deu problema de Out Of Memory
     */
    public void onOutOfMemoryError() {}
}
