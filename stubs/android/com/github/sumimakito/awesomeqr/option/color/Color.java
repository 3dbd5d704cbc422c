// Stand-in for the AwesomeQR renderer's colour option (that library is not served): the QR's colours as ARGB ints.
package com.github.sumimakito.awesomeqr.option.color;

public class Color {
    private int light = 0xFFFFFFFF;
    private int dark = 0xFF000000;
    private int background = 0xFFFFFFFF;

    public int getLight() {
        return light;
    }

    public void setLight(int light) {
        this.light = light;
    }

    public int getDark() {
        return dark;
    }

    public void setDark(int dark) {
        this.dark = dark;
    }

    public int getBackground() {
        return background;
    }

    public void setBackground(int background) {
        this.background = background;
    }

    /**
     * Picking colours from a background picture; this stand-in takes no background picture, so the
     * colours set are always used.
     */
    public void setAuto(boolean auto) {
    }
}
