/*
 * Formats an amount with the default locale's currency layout but the currency chosen in
 * CurrencyManager. When no currency is set it falls back to Double.toString, so 12.5 becomes
 * "12.5".
 */
package com.fennevo.app.util;

import com.fennevo.app.controllers.CurrencyManager;

import java.text.NumberFormat;
import java.util.Currency;

public class MoneyFormattingUtil {

    public static String formatCurrency(double money) {
        String formattedMoney;
        Currency currency = CurrencyManager.getInstance().getCurrency();
        if (currency != null) {
            NumberFormat currencyNumberFormatter = NumberFormat.getCurrencyInstance();
            currencyNumberFormatter.setCurrency(currency);
            formattedMoney = currencyNumberFormatter.format(money);
        } else {
            formattedMoney = Double.toString(money);
        }
        return formattedMoney;
    }
}
