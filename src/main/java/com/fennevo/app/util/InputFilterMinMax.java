/*
 * An Android input filter that keeps an edit only if the resulting text parses as a number within
 * the bounds. The text must also have no leading zero before another digit and, when a decimal
 * limit is set, no more decimal digits than allowed. filter returns null to keep the edit and an
 * empty string to drop it.
 */
package com.fennevo.app.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class InputFilterMinMax implements InputFilter {

    private double min;
    private double max;
    private Pattern mNoLeadingZeroPattern;
    private Pattern mDecimalPattern;

    public InputFilterMinMax(double min, double max) {
        this.min = min;
        this.max = max;
        // Rejects text that starts with 0 followed by a digit, such as "05", but allows "0" and
        // "0.5".
        mNoLeadingZeroPattern = Pattern.compile("^(?!(0[0-9])).*$"); //Regex to exclude leading zeros
    }

    public InputFilterMinMax(double min, double max, int decimalDigits) {
        this(min, max);
        if (decimalDigits > 0) {
            // The check runs on the text as this edit leaves it. With 3, up to three digits may
            // follow the point, such as "12.345".
            mDecimalPattern = Pattern.compile("\\d+(\\.[0-9]{0," + decimalDigits + "})?||(\\.)?");
        }
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // The candidate text is the existing text with the replaced range swapped for source.
            String inputString = dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
                    + dest.subSequence(dend, dest.length());
            // Text that doesn't parse, such as an empty field or a lone ".", throws here and the
            // edit is refused.
            double input = Double.parseDouble(inputString);

            boolean validDecimalValue = true;
            if (mDecimalPattern != null) {
                Matcher decimalMatcher = mDecimalPattern.matcher(inputString);
                validDecimalValue = decimalMatcher.matches();
            }

            Matcher noLeadingZeroMatcher = mNoLeadingZeroPattern.matcher(inputString);

            // With bounds 0 and 100, appending 5 to "9" gives "95", which passes. Appending 0 to
            // "95" gives "950", which is dropped.
            if (isInRange(min, max, input)
                    && noLeadingZeroMatcher.matches()
                    && validDecimalValue) {
                return null;
            }
        } catch (NumberFormatException nfe) {
            Timber.d("Invalid number format");
        }
        return "";
    }

    /**
     * The bounds may be given in either order, and both ends are inclusive.
     */
    private boolean isInRange(double a, double b, double c) {
        boolean inRange = true;
        if (b > a) {
            inRange = c >= a && c <= b;
        } else {
            inRange = c >= b && c <= a;
        }
        return inRange;
    }
}
