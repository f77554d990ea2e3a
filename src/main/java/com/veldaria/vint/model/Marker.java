/*
 * Reads integer markers from the app's shared preferences.
 */
package com.veldaria.vint.model;

import com.google.gson.annotations.Expose;
import com.veldaria.vint.VintApplication;

public class Marker {

    @Expose
    private String name;

    @Expose
    private int value;

    public String getName() {
        return name;
    }

    public int getValue() { return value; }

    public static int get(String markerName) {
        // Keys are prefixed, so get("intro") reads "marker:intro", and an unset key gives 0; the
        // name and value fields play no part here.
        return VintApplication.getPrefs().getInt("marker:" + markerName, 0);
    }
}
