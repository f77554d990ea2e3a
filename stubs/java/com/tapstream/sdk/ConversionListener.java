// Stand-in for Tapstream's ConversionListener (an install attribution service).
package com.tapstream.sdk;

public interface ConversionListener {
    void conversionData(String data);
}
