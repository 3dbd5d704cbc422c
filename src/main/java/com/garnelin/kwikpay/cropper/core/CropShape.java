package com.garnelin.kwikpay.cropper.core;

/**
 * Shapes the crop area can take.
 */
public enum CropShape
{
    Circle,
    /** A square shape with no cutoffs. **/
    Square,
    Rectangle
}
