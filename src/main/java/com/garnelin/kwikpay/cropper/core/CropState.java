package com.garnelin.kwikpay.cropper.core;

/*
 * The state of the crop
 */
public enum CropState
{
    /** The crop task has started **/
    STARTED,
    /** The crop task has successfully returned the cropped bitmap **/
    SUCCESS,
    /** An error has occurred while cropping **/
    ERROR,
    /** Some gesture is in process **/
    FAILURE_GESTURE_IN_PROCESS;
}
