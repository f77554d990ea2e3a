package com.veldaria.vint.config;

import com.squareup.otto.Bus;

/**
 * The one Otto bus of the app. Every post comes from the main thread.
 */
public class BusProvider {
    private static final Bus BUS = new Bus();

    public static Bus getInstance() {
        return BUS;
    }
}
