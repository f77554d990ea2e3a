/*
 * Holds a category's id, name and icon URL as read from JSON. getAll fetches the full list through
 * the shared API client and wraps the caller's callback before handing it over.
 */
package com.veldaria.vint.model;

import com.google.gson.annotations.Expose;
import com.veldaria.vint.api.ApiCallbackWrapper;
import com.veldaria.vint.api.ApiClient;

import java.util.ArrayList;

public class Category implements VintModel {
    @Expose
    private int id;
    @Expose
    private String name;
    @Expose
    private String icon;

    public static void getAll(ApiCallback<ArrayList<Category>> callback) {
        ApiClient.getVintApiClient().getCategories(new ApiCallbackWrapper<>(callback));
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The icon's image URL.
     */
    public String getIcon() {
        return icon;
    }

    @Override
    public String getRootName() {
        return "category";
    }
}
