// Stand-in for Tapstream (an install attribution service): the conversion data is what a run set
// with setConversionData, or null.
package com.tapstream.sdk;

import android.app.Application;

public class Tapstream {
    private static Tapstream instance;
    private static String conversionData;

    public static void setConversionData(String data) {
        conversionData = data;
    }

    public static void create(Application application, String accountName, String developerSecret, Config config) {
        instance = new Tapstream();
    }

    public static Tapstream getInstance() {
        return instance;
    }

    public void getConversionData(ConversionListener listener) {
        listener.conversionData(conversionData);
    }
}
