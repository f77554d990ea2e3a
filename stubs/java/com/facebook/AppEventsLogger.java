// Stand-in for the Facebook SDK 3's AppEventsLogger (an analytics service): logs what it would send.
package com.facebook;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void activateApp(Context context) {
        Log.d("Vint", "App events: app activated");
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Log.d("Vint", "App events: purchase " + purchaseAmount + " " + currency.getCurrencyCode());
    }
}
