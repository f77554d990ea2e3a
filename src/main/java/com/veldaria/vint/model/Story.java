/*
 * Holds one story from the API and the calls made on it: listing, fetching by id, liking,
 * unliking, deleting and loading its likes. Each call goes through the shared API client. Like
 * changes are applied to the local fields at once, without waiting for the server's reply.
 */
package com.veldaria.vint.model;

import com.google.gson.annotations.Expose;
import com.veldaria.vint.api.ApiCallbackWrapper;
import com.veldaria.vint.api.ApiClient;
import com.veldaria.vint.util.TimeFormatter;

import java.util.ArrayList;
import java.util.Date;

public class Story implements VintModel {

    // ---------
    // Members
    // ---------

    @Expose int id;
    @Expose String description;
    @Expose String target;
    @Expose int likeCount;
    @Expose boolean isLikedByMe;
    @Expose boolean isLikable;
    @Expose String layout;
    @Expose User user;
    @Expose ArrayList<Photo> photos = new ArrayList<>();
    @Expose Date createdAt;

    // ---------
    // Factories
    // ---------

    public static void getStories(ApiCallback<ArrayList<Story>> callback) {
        ApiClient.getVintApiClient().getStories(new ApiCallbackWrapper<>(callback));
    }

    // ---------
    // Actions
    // ---------

    public void createLike() {
        // No callback is given, so the flag and count below are set right away and never checked
        // against the server's answer; each call adds one, so two calls raise 4 to 6.
        ApiClient.getVintApiClient().createLike(id, new ApiCallbackWrapper<>(null));
        this.isLikedByMe = true;
        this.likeCount += 1;
    }

    public void deleteLike() {
        ApiClient.getVintApiClient().deleteLike(id, new ApiCallbackWrapper<>(null));
        this.isLikedByMe = false;
        this.likeCount -= 1;
    }

    // ---------
    // Getters/Setters
    // ---------

    public int getId() { return id; }

    public String getDescription() { return description; }

    public String getTarget() { return target; }

    public int getLikeCount() { return likeCount; }

    public boolean isLikedByMe() { return isLikedByMe; }

    public boolean isLikable() { return isLikable; }

    public String getLayout() { return layout; }

    public User getUser() { return user; }

    /**
     * Only the first photo is returned; an empty list yields null rather than an exception.
     */
    public Photo getPhoto() { return photos.size() == 0 ? null : photos.get(0); }

    public String getRootName() { return "story"; }

    // ---------
    // Display Getters
    // ---------

    public String getCreatedAtFormatted() {
        // createdAt must be set; its millisecond timestamp is turned into relative text by
        // TimeFormatter.
        return TimeFormatter.getTimeAgo(createdAt.getTime());
    }

    // ---------
    // Factories
    // ---------

    public static void getById(int id, ApiCallback<Story> callback) {
        ApiClient.getVintApiClient().getStory(id, new ApiCallbackWrapper<>(callback));
    }

    // ---------
    // Actions
    // ---------

    public void delete() {
        // The request has no callback and no local field changes, so the caller learns nothing of
        // the result.
        ApiClient.getVintApiClient().deleteStory(id, new ApiCallbackWrapper<>(null));
    }

    public void getLikes(ApiCallback<ArrayList<Like>> callback) {
        ApiClient.getVintApiClient().getStoryLikes(id, new ApiCallbackWrapper<>(callback));
    }

}
