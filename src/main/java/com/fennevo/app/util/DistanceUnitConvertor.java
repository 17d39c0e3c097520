/*
 * Converts distances between meters, kilometers and miles by multiplying by a factor from one of
 * three tables. The source unit chooses the table and the target unit is the key.
 */
package com.fennevo.app.util;

import android.util.SparseArray;

public class DistanceUnitConvertor {

    public static final int UNIT_METERS = 1;
    public static final int UNIT_KILOMETERS = 2;
    public static final int UNIT_MILES = 3;

    /**
     * Factors from meters; for example, 1500 m times 0.001 gives 1.5 km.
     */
    private static final SparseArray<Float> fromMetersMultiplier = new SparseArray<Float>() {
        {put(UNIT_METERS, 1.0f);}
        {put(UNIT_KILOMETERS, 0.001f); }
        {put(UNIT_MILES, 0.0006213712f);}
    };

    private static final SparseArray<Float> fromKmMultiplier = new SparseArray<Float>() {
        {put(UNIT_METERS, 1000f);}
        {put(UNIT_KILOMETERS, 1f);}
        {put(UNIT_MILES, 0.6213712f);}
    };

    private static final SparseArray<Float> fromMilesMultiplier = new SparseArray<Float>() {
        {put(UNIT_METERS, 1609.34f);}
        {put(UNIT_KILOMETERS, 1.60934f);}
        {put(UNIT_MILES, 1f);}
    };

    /**
     * A source unit outside the three constants returns the value unchanged. A target outside them
     * makes get return null, and unboxing that throws NullPointerException. For example, 5 km to
     * miles is 5 × 0.6213712 ≈ 3.107.
     */
    public static float convert(float value, int fromUnit, int toUnit) {
        switch (fromUnit) {
            case UNIT_METERS:
                value *= fromMetersMultiplier.get(toUnit);
                break;
            case UNIT_KILOMETERS:
                value *= fromKmMultiplier.get(toUnit);
                break;
            case UNIT_MILES:
                value *= fromMilesMultiplier.get(toUnit);
                break;
        }
        return value;
    }
}
