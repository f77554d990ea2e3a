/*
 * Finds the first takeover from the API that this device has not marked as seen, storing seen ids
 * as boolean preference keys. markAsSeen writes the flag that getPendingTakeover checks, so a
 * takeover keeps being offered until it is marked.
 */
package com.veldaria.vint.model;

import android.content.SharedPreferences;

import com.google.gson.annotations.Expose;
import com.veldaria.vint.VintApplication;
import com.veldaria.vint.api.ApiClient;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Takeover implements VintModel {
    @Expose private String body;
    @Expose private String title;
    @Expose private String cta;
    @Expose private String imageUrl;
    @Expose private int id;
    @Expose private String ctaUrl;

    public String getRootName() { return "takeover"; }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getCta() {
        return cta;
    }

    public int getId() {
        return id;
    }

    public String getCtaUrl() {
        return ctaUrl;
    }

    public void markAsSeen() {
        SharedPreferences prefs = VintApplication.getPrefs();
        // The key is "takeover-seen:" plus the id, e.g. "takeover-seen:7".
        prefs.edit().putBoolean("takeover-seen:" + id, true).apply();
    }

    public static void getPendingTakeover(final ApiCallback<Takeover> callback) {
        final SharedPreferences prefs = VintApplication.getPrefs();
        ApiClient.getVintApiClient().getTakeovers(new Callback<ArrayList<Takeover>>() {
            @Override
            public void success(ArrayList<Takeover> takeovers,
                                Response response) {
                // Server order decides priority: the first unseen takeover wins, and later ones
                // wait for a later call.
                for(Takeover takeover: takeovers) {
                    if (!prefs.getBoolean("takeover-seen:" +
                            takeover.getId(), false)) {
                        callback.complete(takeover, null);
                        return;
                    }
                }
                // No unseen takeover gives null with no error, which callers must tell apart from
                // a failed request.
                callback.complete(null, null);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.complete(null, error);
            }
        });
    }
}
