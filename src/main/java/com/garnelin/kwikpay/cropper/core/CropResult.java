/*
 * Carries the outcome of a crop task as a fixed pair of a CropState and an optional CropInfo.
 * Instances come only from the three static factories, because the constructor is private.
 */
package com.garnelin.kwikpay.cropper.core;

/**
 * The Crop Task completion result.
 */
public class CropResult
{
    private final CropState state;
    private final CropInfo cropInfo;

    private CropResult(CropInfo cropInfo, CropState state)
    {
        this.cropInfo = cropInfo;
        this.state = state;
    }

    public CropInfo getCropInfo() {
        return cropInfo;
    }

    public CropState getState() {
        return state;
    }

    /**
     * Both failure factories leave the CropInfo null, so callers must check getState before
     * reading getCropInfo.
     */
    public static CropResult GestureFailure()
    {
        return new CropResult(null, CropState.FAILURE_GESTURE_IN_PROCESS);
    }

    public static CropResult success(CropInfo cropInfo)
    {
        return new CropResult(cropInfo, CropState.SUCCESS);
    }

    public static CropResult error()
    {
        return new CropResult(null, CropState.ERROR);
    }
}
