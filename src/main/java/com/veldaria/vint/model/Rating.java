/*
 * Posts ratings for a booking and loads paged reviews for an activity type. getReviews either
 * hands back a fresh page or merges it into an existing PagedList, updating ratings already
 * present and appending new ones, then copies over the page cursors. Ratings count as equal when
 * their ids match, which is what the merge relies on.
 */
package com.veldaria.vint.model;

import com.google.gson.annotations.Expose;
import com.veldaria.vint.api.ApiCallbackWrapper;
import com.veldaria.vint.api.ApiClient;
import com.veldaria.vint.util.TimeFormatter;

import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Rating implements VintModel {
    @Expose(serialize = false)
    private int id;

    @Expose(serialize = false)
    private Date createdAt;

    @Expose(serialize = false)
    private User user;

    @Expose
    private Integer score;

    @Expose
    private String comment;

    /**
     * Sent with a new rating and never read back.
     */
    @Expose(deserialize = false)
    private int bookingId;

    public int getId() {
        return id;
    }

    public Integer getScore() {
        return score;
    }

    public String getComment() {
        return comment;
    }

    public User getUser() {
        return user;
    }

    public String getTimeFormatted() {
        // createdAt comes only from the response, so this must not be called on a rating built
        // locally.
        return TimeFormatter.getTimeAgo(createdAt.getTime());
    }

    public Rating(int bookingId, Integer score, String comment) {
        this.bookingId = bookingId;
        this.score = score;
        this.comment = comment;
    }

    @Override
    public String getRootName() {
        return "rating";
    }

    public void create(final ApiCallback<Rating> callback) {
        ApiClient.getVintApiClient().createRating(this, new ApiCallbackWrapper<Rating>(callback));
    }

    public static void getReviews(int activityTypeId, String cursor, final PagedList<Rating> currentList, final ApiCallback<PagedList<Rating>> callback) {
        Callback<PagedList<Rating>> apiCallback = new Callback<PagedList<Rating>>() {
            @Override
            public void success(PagedList<Rating> reviews, Response response) {
                // Without a current list, the fetched page is returned as it is.
                if(currentList == null) {
                    callback.complete(reviews, null);
                } else {
                    for(Rating rating : reviews) {
                        // Matching by id through equals, a rating already in the list is replaced
                        // in place, so a refreshed page keeps order and avoids duplicates. For
                        // example, a page holding ids 5 and 9 against a list of 3 and 5 replaces 5
                        // and appends 9.
                        if(currentList.contains(rating)) {
                            currentList.set(currentList.indexOf(rating), rating);
                        } else {
                            currentList.add(rating);
                        }
                    }
                    currentList.setNextCursor(reviews.getNextCursor());
                    currentList.setPreviousCursor(reviews.getPreviousCursor());
                    // The same list instance that was passed in is returned after the merge.
                    callback.complete(currentList, null);
                }
            }
            @Override
            public void failure(RetrofitError error) {
                // On failure the current list is handed back unchanged, possibly null, with the
                // error.
                callback.complete(currentList, error);
            }
        };
        ApiClient.getVintApiClient().getReviews(activityTypeId, cursor, apiCallback);
    }

    @Override
    public boolean equals(Object o) {
        // Compares only ids, so two ratings with the same id but different scores are equal.
        return  (o instanceof Rating) && (((Rating) o).getId() == id);
    }
}
