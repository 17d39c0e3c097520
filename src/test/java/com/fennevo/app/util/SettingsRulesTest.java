/*
 * Checks the settings helpers against fixed inputs: the min/max filter for typed numbers, rounding
 * to a multiple and its label, distance text in metric, imperial and country-chosen units, and the
 * currency taken from a saved code. Each test first saves the preference it needs through the
 * app's preference editor, and after each later change of distance unit it calls invalidate on
 * DistanceManager before formatting again.
 */
package com.fennevo.app.util;

import android.text.SpannedString;

import com.fennevo.app.AppTestBase;
import com.fennevo.app.controllers.CurrencyManager;
import com.fennevo.app.controllers.DistanceManager;

import org.junit.Test;

import java.util.Currency;
import java.util.Locale;

import static com.fennevo.app.util.DistanceUnitConvertor.UNIT_KILOMETERS;
import static com.fennevo.app.util.DistanceUnitConvertor.UNIT_METERS;
import static com.fennevo.app.util.DistanceUnitConvertor.UNIT_MILES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class SettingsRulesTest extends AppTestBase {

    /** What the filter leaves of typing text at the end of dest: null keeps it, "" drops it. */
    private static CharSequence typed(InputFilterMinMax filter, String dest, String text) {
        // The replaced range starts and ends at dest.length(), so this is an insert at the end of
        // dest with all of text as the source.
        return filter.filter(text, 0, text.length(), new SpannedString(dest), dest.length(), dest.length());
    }

    @Test
    public void inputFilterKeepsRangeNoLeadingZeroAndDecimals() {
        // Range 0 to 999 with a third argument that caps the decimals at three: "1.255" is kept,
        // while "1.2555" is dropped.
        InputFilterMinMax rate = new InputFilterMinMax(0d, 999d, 3);
        assertNull(typed(rate, "99", "9"));
        // "9990" is above 999.
        assertEquals("", typed(rate, "999", "0"));
        // "05" is dropped even though 5 is in range, but "0." is kept, so only a digit after a
        // lone zero is refused.
        assertEquals("", typed(rate, "0", "5"));
        assertNull(typed(rate, "0", "."));
        assertNull(typed(rate, "1.25", "5"));
        assertEquals("", typed(rate, "1.255", "5"));
        // The bounds are passed high first, yet "1441" is still refused. With no decimals
        // argument, a fourth decimal is accepted.
        InputFilterMinMax minutes = new InputFilterMinMax(1440d, 0d);
        assertNull(typed(minutes, "1.255", "5"));
        assertEquals("", typed(minutes, "144", "1"));
        // An edit inside the text is judged by the text it leaves.
        assertEquals("", rate.filter("9", 0, 1, new SpannedString("99.5"), 0, 0));
        // Replacing the first "9" of "999" with "1" gives "199".
        assertNull(rate.filter("1", 0, 1, new SpannedString("999"), 0, 1));
        // "51.255" still has three decimals and is below 999.
        assertNull(rate.filter("5", 0, 1, new SpannedString("1.255"), 0, 0));
    }

    @Test
    public void roundingEachModeAndUnknownMode() {
        // 125 to a multiple of 60 goes up to 180 or down to 120.
        assertEquals(180, NumberRoundingUtil.roundToMultipleOf(125, 60, NumberRoundingUtil.ROUND_UP));
        assertEquals(120, NumberRoundingUtil.roundToMultipleOf(125, 60, NumberRoundingUtil.ROUND_DOWN));
        // 150 lies halfway between 120 and 180 and goes to 180.
        assertEquals(180, NumberRoundingUtil.roundToMultipleOf(150, 60, NumberRoundingUtil.ROUND_NEAREST));
        // Mode 7 is no known mode, and the result is 0.
        assertEquals(0, NumberRoundingUtil.roundToMultipleOf(125, 60, 7));
        // Label modes 0 to 3 give none, up, down and nearest. A step of 1 uses the singular
        // "minute", and an unknown mode gives an empty string.
        assertEquals("No rounding", NumberRoundingUtil.getRoundingString(app, 0, 15));
        assertEquals("Round up to 1 minute", NumberRoundingUtil.getRoundingString(app, 1, 1));
        assertEquals("Round down to 15 minutes", NumberRoundingUtil.getRoundingString(app, 2, 15));
        assertEquals("Round to nearest 30 minutes", NumberRoundingUtil.getRoundingString(app, 3, 30));
        assertEquals("", NumberRoundingUtil.getRoundingString(app, 7, 15));
    }

    @Test
    public void distancesInMetricAndImperial() {
        app.getPreferenceEditor().saveDistanceUnitLocale("km");
        // 999.9 m shows as "999 m", so metres are cut, not rounded. From 1000 m on, whole
        // kilometres show with no decimals and others with one.
        assertEquals("999 m", DistanceFormatUtil.formatDist(999.9f));
        assertEquals("1 km", DistanceFormatUtil.formatDist(1000f));
        assertEquals("12.3 km", DistanceFormatUtil.formatDist(12345f));
        assertEquals("km", DistanceFormatUtil.getSingleDistanceUnit());

        app.getPreferenceEditor().saveDistanceUnitLocale("miles");
        DistanceManager.getInstance().invalidate();
        // 500 m is about 0.311 miles. 1700 m is about 1.056 miles but shows as 1.05, so digits
        // past the second decimal are cut.
        assertEquals("0.31 miles", DistanceFormatUtil.formatDist(500f));
        assertEquals("1.05 miles", DistanceFormatUtil.formatDist(1700f));
        assertEquals("mile", DistanceFormatUtil.getSingleDistanceUnit());

        // No unit chosen: the phone's country decides, and the United Kingdom's code is GB.
        app.getPreferenceEditor().saveDistanceUnitLocale(null);
        DistanceManager.getInstance().invalidate();
        // The default locale is saved so that it can be set back after the check.
        Locale phone = Locale.getDefault();
        Locale.setDefault(Locale.UK);
        // 8046.72 m is five miles, and the two decimals stay even when they are zero.
        assertEquals("5.00 miles", DistanceFormatUtil.formatDist(8046.72f));
        Locale.setDefault(phone);

        assertEquals(5f, DistanceUnitConvertor.convert(5000, UNIT_METERS, UNIT_KILOMETERS), 1e-4);
        assertEquals(1609.34f, DistanceUnitConvertor.convert(1, UNIT_MILES, UNIT_METERS), 1e-2);
        // An unknown source unit, 99, returns the value unchanged.
        assertEquals(7f, DistanceUnitConvertor.convert(7, 99, UNIT_MILES), 0);
    }

    @Test
    public void currencyFromSavedOrUnknownCode() {
        app.getPreferenceEditor().saveCurrencyLocale("XYZ");
        // An unknown code gives no Currency, and the amount is then formatted as a bare number.
        assertNull(CurrencyManager.getInstance().getCurrency());
        assertEquals("12.5", MoneyFormattingUtil.formatCurrency(12.5));

        app.getPreferenceEditor().saveCurrencyLocale("CHF");
        assertEquals(Currency.getInstance("CHF"), CurrencyManager.getInstance().getCurrency());
        // setCurrency also writes the code back to the preferences, as the next line reads it.
        CurrencyManager.getInstance().setCurrency(Currency.getInstance("EUR"));
        assertEquals("EUR", app.getPreferenceEditor().loadCurrencyLocale());
        assertEquals("€", CurrencyManager.getInstance().getSymbol());
    }
}
