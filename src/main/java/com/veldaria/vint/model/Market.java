/*
 * Holds a market's name in a public field.
 */
package com.veldaria.vint.model;

import com.google.gson.annotations.Expose;

public class Market implements VintModel {
    @Expose
    public String name;

    @Override
    public String getRootName() {
        return "market";
    }
}
