/*
 * Loads the user's relations from the API, each wrapping one user, and gives them to the callback
 * as a List. Each relation also carries a selection flag kept only on the device.
 */
package com.veldaria.vint.model;

import com.google.gson.annotations.Expose;
import com.veldaria.vint.api.ApiClient;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Relation implements VintModel {
    @Expose
    private User user;

    /**
     * Not annotated, so it is local selection state only.
     */
    private boolean isSelected;

    public User getUser() {
        return user;
    }

    public boolean getIsSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    @Override
    public String getRootName() {
        return "relation";
    }

    public static void getAll(final ApiCallback<List<Relation>> callback) {
        // Uses a plain Retrofit callback so the ArrayList result can be passed on as a List.
        ApiClient.getVintApiClient().getRelations(new Callback<ArrayList<Relation>>() {
            @Override
            public void success(ArrayList<Relation> relations, Response response) {
                callback.complete(relations, null);
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the callback gets a null list with the error.
                callback.complete(null, error);
            }
        });
    }
}
