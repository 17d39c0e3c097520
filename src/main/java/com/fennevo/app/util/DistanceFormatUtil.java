/*
 * Turns a distance in meters into display text in the unit system that DistanceManager reports for
 * the application context. Imperial gives miles with two decimals. Metric gives whole meters below
 * 1000 and kilometers from there up. Unit labels come from string and plural resources, and
 * formatDec truncates the decimals rather than rounding them.
 */
package com.fennevo.app.util;

import android.content.Context;

import com.fennevo.app.R;
import com.fennevo.app.SamApplication;
import com.fennevo.app.controllers.DistanceManager;

public class DistanceFormatUtil {

    public static String formatDist(float dist) {
        Context context = SamApplication.getInstance().getBaseContext();
        String distanceStr;
        DistanceUnitLocale distanceUnitLocale = DistanceManager.getInstance().getDistanceUnitLocale(context);
        if (distanceUnitLocale == DistanceUnitLocale.IMPERIAL) {
            float miles = DistanceUnitConvertor.convert(dist,
                    DistanceUnitConvertor.UNIT_METERS,
                    DistanceUnitConvertor.UNIT_MILES);
            // The plural quantity is 1 only for exactly one mile; any other value, 0.5 included,
            // takes the quantity-2 form.
            int quantity = (miles == 1) ? 1 : 2;
            distanceStr = formatDec(miles, 2) + " "
                    + context.getResources().getQuantityString(R.plurals.miles, quantity);
        } else if (distanceUnitLocale == DistanceUnitLocale.METRIC){
            if (dist < 1000) {
                distanceStr = (int) dist + " m";
            } else {
                // Exactly 1000 m falls to the else branch and prints "1 km". Above that, one
                // decimal is kept, so 2500 m becomes 2.5 km and formatDec gives "2.5 km".
                if (dist > 1000) {
                    float km = DistanceUnitConvertor.convert(dist,
                            DistanceUnitConvertor.UNIT_METERS,
                            DistanceUnitConvertor.UNIT_KILOMETERS);
                    distanceStr = formatDec(km, 1) + " " + context.getString(R.string.km);
                } else {
                    float km = DistanceUnitConvertor.convert(dist,
                            DistanceUnitConvertor.UNIT_METERS,
                            DistanceUnitConvertor.UNIT_KILOMETERS);
                    distanceStr =  (int) km + " " + context.getString(R.string.km);
                }
            }
        } else {
            // The two constants are compared by reference, so any other instance returned by the
            // manager lands here and prints the raw meter value with no unit.
            distanceStr = String.valueOf(dist);
        }
        return distanceStr;
    }

    /**
     * Returns the singular unit label; anything not IMPERIAL gets the km string.
     */
    public static String getSingleDistanceUnit() {
        Context context = SamApplication.getInstance().getBaseContext();
        DistanceUnitLocale distanceUnitLocale = DistanceManager.getInstance().getDistanceUnitLocale(context);
        if (distanceUnitLocale == DistanceUnitLocale.IMPERIAL) {
            return context.getResources().getQuantityString(R.plurals.miles, 1);
        } else {
            return context.getString(R.string.km);
        }
    }

    private static String formatDec(float val, int prec) {
        int scale = (int) Math.pow(10, prec);
        int front = (int) val;
        // With 2.5 and precision 1: scale 10, front 2, back 25 % 10 = 5, giving "2.5".
        int back = (int) Math.abs(val * scale) % scale;
        // scale + back keeps the leading zeros of the decimals: 5 hundredths give "05".
        return front + "." + String.valueOf(scale + back).substring(1);
    }
}
