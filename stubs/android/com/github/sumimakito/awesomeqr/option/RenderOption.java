// Stand-in for the AwesomeQR renderer's options (that library is not served): what to encode and how to draw it.
package com.github.sumimakito.awesomeqr.option;

import com.github.sumimakito.awesomeqr.option.color.Color;
import com.github.sumimakito.awesomeqr.option.logo.Logo;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

public class RenderOption {
    private String content = "";
    private int size = 800;
    private int borderWidth = 20;
    private ErrorCorrectionLevel ecl = ErrorCorrectionLevel.M;
    private float patternScale = 1.0f;
    private boolean roundedPatterns;
    private Color color = new Color();
    private Logo logo;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getSize() {
        return size;
    }

    /**
     * Side of the square image, in pixels.
     */
    public void setSize(int size) {
        this.size = size;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    /**
     * Margin in the background colour around the code, in pixels.
     */
    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    public ErrorCorrectionLevel getEcl() {
        return ecl;
    }

    public void setEcl(ErrorCorrectionLevel ecl) {
        this.ecl = ecl;
    }

    public float getPatternScale() {
        return patternScale;
    }

    /**
     * Side of each dark dot as a share of its cell.
     */
    public void setPatternScale(float patternScale) {
        this.patternScale = patternScale;
    }

    public boolean getRoundedPatterns() {
        return roundedPatterns;
    }

    /**
     * Round dots instead of square ones.
     */
    public void setRoundedPatterns(boolean roundedPatterns) {
        this.roundedPatterns = roundedPatterns;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Logo getLogo() {
        return logo;
    }

    public void setLogo(Logo logo) {
        this.logo = logo;
    }
}
