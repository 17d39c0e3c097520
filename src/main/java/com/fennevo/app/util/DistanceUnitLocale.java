/*
 * Picks imperial or metric units from a locale's country code and exposes two shared instances
 * that callers compare by reference.
 */
package com.fennevo.app.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DistanceUnitLocale {

    public static DistanceUnitLocale IMPERIAL = new DistanceUnitLocale();
    public static DistanceUnitLocale METRIC = new DistanceUnitLocale();

    private static final List<String> imperialCountryCodes = new ArrayList<String>(){
        {add("US"); add("LR"); add("MM"); add("GB");}
    };

    public DistanceUnitLocale() {}

    public static DistanceUnitLocale getFrom(Locale locale) {
        String countryCode = locale.getCountry();
        // Any country not in the list maps to METRIC, an empty country code included.
        return imperialCountryCodes.contains(countryCode) ? IMPERIAL : METRIC;
    }

    public static DistanceUnitLocale getDefault() {
        return getFrom(Locale.getDefault());
    }
}
