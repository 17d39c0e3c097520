/*
 * Static color helpers: one hands a string to a new ColorProvider on each call to pick a color,
 * and the other builds a vertical gradient from a single color.
 */
package com.fennevo.app.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import com.fennevo.app.ColorProvider;

public class ColorProviderUtil {
    
    public static int pickColor (Context context, String str) {
        return new ColorProvider(context).pickColor(str);
    }
    
    // Vertical gradient from a translucent version of the color to the opaque color
    public static GradientDrawable createGradientDrawable(int baseColor){
        // An alpha of 80 out of 255 keeps the same red, green and blue at about 31% opacity. The
        // input color's own alpha is dropped.
        int baseStartColor = Color.argb(80, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{baseStartColor,
                        baseColor});
    }
}
