/*
 * Resolves and caches the user's distance unit from a string key saved in preferences. An empty
 * key gives DistanceUnitLocale's default, the key_km and key_miles strings map to METRIC and
 * IMPERIAL, and any other key throws. invalidate clears the cache so the next call reads
 * preferences again.
 */
package com.fennevo.app.controllers;

import android.content.Context;
import android.text.TextUtils;

import com.fennevo.app.R;
import com.fennevo.app.SamApplication;
import com.fennevo.app.util.DistanceUnitLocale;

public class DistanceManager {
    private static DistanceManager ourInstance = new DistanceManager();

    private DistanceUnitLocale mDistanceUnit;

    public static DistanceManager getInstance() {
        return ourInstance;
    }

    private DistanceManager() {
    }

    /**
     * The context is used only to read the key strings. An unknown saved key throws on every call,
     * since the null result is never cached.
     */
    public DistanceUnitLocale getDistanceUnitLocale(Context context) {
        if(mDistanceUnit == null) {
            String localeStr = SamApplication.getInstance().getPreferenceEditor().loadDistanceUnitLocale();

            if(TextUtils.isEmpty(localeStr)) {
                mDistanceUnit = DistanceUnitLocale.getDefault();
            } else {
                mDistanceUnit = fromDistanceUnitLocaleId(context, localeStr);
            }

            if(mDistanceUnit == null) {
                throw new RuntimeException("Can't find distance unit based on key: " + localeStr);
            }
        }

        return mDistanceUnit;
    }

    public void invalidate() {
        mDistanceUnit = null;
    }

    private DistanceUnitLocale fromDistanceUnitLocaleId(Context context, String id) {
        if(id.equals(context.getString(R.string.key_km))) {
            return DistanceUnitLocale.METRIC;
        } else if(id.equals(context.getString(R.string.key_miles))) {
            return DistanceUnitLocale.IMPERIAL;
        } else {
            return null;
        }
    }
}
