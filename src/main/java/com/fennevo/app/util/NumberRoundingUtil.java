/*
 * Rounds a value to a multiple of a step, and builds the text that describes a rounding preference
 * from plural resources.
 */
package com.fennevo.app.util;

import android.content.Context;

import com.fennevo.app.R;

public class NumberRoundingUtil {

    public final static int ROUND_UP = 1;
    public final static int ROUND_DOWN = 2;
    public final static int ROUND_NEAREST = 3;

    public static long roundToMultipleOf(long a, long seconds, int type) {
        long val = 0;
        // The sign is dropped here, so results are never negative. With a = 125 and step 60, f ≈
        // 2.083: up gives 180, while down and nearest give 120.
        float f = Math.abs( (float) a / seconds);
        switch (type) {
            case ROUND_UP:
                val = (int) Math.ceil(f);
                break;
            case ROUND_DOWN:
                val = (int) Math.floor(f);
                break;
            case ROUND_NEAREST:
                val = Math.round(f);
                break;
        }
        // An unknown type leaves val at 0, so the result is 0.
        return val*seconds;
    }

    public static String getRoundingString(Context context, int roundingMode, int roundTo) {
        String roundText;
        switch (roundingMode){
            case PreferenceEditor.ROUNDING_MODE_NONE:
                roundText = context.getString(R.string.no_rounding);
                break;
            case PreferenceEditor.ROUNDING_MODE_UP:
                // roundTo both picks the plural form and fills the number in the format.
                roundText = String.format(context.getResources().getQuantityString(R.plurals.round_up_to_minutes, roundTo), roundTo);
                break;
            case PreferenceEditor.ROUNDING_MODE_DOWN:
                roundText = String.format(context.getResources().getQuantityString(R.plurals.round_down_to_minutes, roundTo), roundTo);
                break;
            case PreferenceEditor.ROUNDING_MODE_NEAREST:
                roundText = String.format(context.getResources().getQuantityString(R.plurals.round_to_nearest_minutes, roundTo), roundTo);
                break;
            default:
                // Any mode outside the four PreferenceEditor constants gives an empty string.
                roundText = "";
                break;
        }

        return roundText;
    }
}
