/*
 * Holds the app's currency as a lazily resolved, cached value backed by a saved currency code,
 * plus a list of the currencies offered. getCurrency reads the saved code on first use and falls
 * back to the default locale's currency; the value stays cached until setCurrency or invalidate
 * clears it. Codes are matched by scanning the currencies of every available locale.
 */
package com.fennevo.app.controllers;

import android.text.TextUtils;

import com.fennevo.app.SamApplication;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class CurrencyManager {
    private List<Currency> availableCurrencies;
    private static CurrencyManager ourInstance = new CurrencyManager();

    private Currency mCurrency;

    public static CurrencyManager getInstance() {
        return ourInstance;
    }

    private CurrencyManager() {
    }

    /**
     * Codes that match no available locale's currency are dropped without notice, and each call
     * replaces the earlier list.
     */
    public void setAvailableCurrencyCodes(String[] availableCurrencyCodes) {
        availableCurrencies = new ArrayList<Currency>();
        for(String currencyCode: availableCurrencyCodes) {
            Currency currency = fromCurrencyCode(currencyCode);
            if(currency != null) {
                availableCurrencies.add(currency);
            }
        }
    }

    /**
     * Fails with NullPointerException whenever getCurrency yields null, such as for a saved code
     * that no available locale uses.
     */
    public String getSymbol() {
        return getCurrency().getSymbol();
    }

    /**
     * A null result is not cached, so each later call reads preferences and scans the locales
     * again.
     */
    public Currency getCurrency() {
        if(mCurrency == null) {
            String localeStr = SamApplication.getInstance().getPreferenceEditor().loadCurrencyLocale();

            if(TextUtils.isEmpty(localeStr)) {
                mCurrency = Currency.getInstance(Locale.getDefault());
            } else {
                mCurrency = fromCurrencyCode(localeStr);
            }
        }

        return mCurrency;
    }

    public void setCurrency(Currency currency) {
        // Only the currency code is saved; clearing the cache makes the next getCurrency rebuild
        // the Currency from it.
        SamApplication.getInstance().getPreferenceEditor().saveCurrencyLocale(currency.getCurrencyCode());
        invalidate();
    }

    public void invalidate() {
        mCurrency = null;
    }

    /**
     * Currency.getInstance(Locale) throws for locales without a supported country, so those are
     * skipped. Currency keeps one instance per code, so which matching locale comes first does not
     * change the result.
     */
    private Currency fromCurrencyCode(String currencyCode) {
        Locale[] locales = Locale.getAvailableLocales();
        for (Locale l : locales) {
            try {
                Currency currency = Currency.getInstance(l);
                if(currency.getCurrencyCode().equals(currencyCode)) {
                    return currency;
                }
            } catch (Exception ex) {
                //throwaway
            }
        }
        return null;
    }

    public List<Currency> getAvailableCurrencies() {
        return availableCurrencies;
    }
}
