/*
 * Holds the name of one role read from the API. Serializable, so it can be placed in a Bundle or
 * Intent.
 */
package com.veldaria.vint.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Role implements VintModel, Serializable {
    @Expose
    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }

    @Override
    public String getRootName() {
        return "role";
    }
}
