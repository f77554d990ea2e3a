/*
 * Models a suggested activity and loads pages of suggestions into a PagedList held by the caller.
 * getAll asks for the page after the list's next cursor and keeps only entries of type
 * "activity_suggestion". It replaces any entry that equals a new one and appends the rest, then
 * copies the new cursors onto the list and hands back that same list. Equality links a suggestion
 * either to another suggestion by id or to an ActivityMarker by activity type id.
 */
package com.veldaria.vint.model;

import com.google.gson.annotations.Expose;
import com.veldaria.vint.api.ApiClient;
import com.veldaria.vint.views.ActivityMarker;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Suggestion implements VintModel {

    // ---------
    // Members
    // ---------

    @Expose private int id;
    @Expose private String type;
    @Expose private Activity activity;

    public Activity getActivity() {
        return activity;
    }

    public ActivityType getActivityType() {
        return activity.getActivityType();
    }

    public int getId() {
        return id;
    }

    public String getType() { return type; }

    public Suggestion(String type) {
        this.type = type;
    }

    public String getRootName() { return "suggestion"; }

    // ---------
    // Factories
    // ---------

    public static void getAll(final PagedList<Suggestion> existingItems,
                       final HashMap<String, String> filters,
                       final ApiCallback<PagedList<Suggestion>> callback) {
        ApiClient.getVintApiClient().getSuggestions(
                existingItems.getNextCursor(),
                filters,
                new Callback<PagedList<Suggestion>>() {
                    @Override
                    public void success(PagedList<Suggestion> suggestions,
                                        Response response) {
                        // The cursor is not updated until after the merge, so null here means the
                        // first page was fetched and the old items are dropped.
                        if (existingItems.getNextCursor() == null) {
                            existingItems.clear();
                        }
                        for (Suggestion s : suggestions) {
                            if (s.type.equals("activity_suggestion")) {
                                // contains and indexOf use equals below, so a suggestion with the
                                // same id replaces the old one and keeps its position.
                                if (existingItems.contains(s)) {
                                    existingItems.set(existingItems.indexOf(s), s);
                                } else {
                                    existingItems.add(s);
                                }
                            }
                        }
                        existingItems.setNextCursor(suggestions.getNextCursor());
                        existingItems.setPreviousCursor(suggestions.getPreviousCursor());
                        callback.complete(existingItems, null);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // On failure the existing list is left unchanged and the caller gets null.
                        callback.complete(null, error);
                    }
                });
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null) { return false; }
        // An ActivityMarker is let through even though its class differs, so it can be compared by
        // activity type.
        if (getClass() != o.getClass() && !(o instanceof ActivityMarker)) {
            return false;
        }

        if (o instanceof Suggestion) {
            return id == ((Suggestion) o).id;
        } else if (o instanceof ActivityMarker) {
            return getActivityType().getId() == ((ActivityMarker) o).getActivityTypeId();
        } else {
            return false;
        }

    }

    @Override
    public String toString() {
        return Integer.toString(getActivityType().getId());
    }

}
