package com.renmelia.utils;

import android.graphics.Color;

public class ColorUtils {

    /**
     * How much of the brightness a darker shade keeps.
     */
    private static final float DARKER_FACTOR = 0.8f;

    /**
     * Returns the same hue and alpha with the brightness lowered to 80%, for example for a status
     * bar above a background of the given colour.
     */
    public static int darker(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= DARKER_FACTOR;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
