/*
 * Describes a photo for an activity: its server id, position and image addresses in three sizes,
 * plus a local file to upload. Serializable, so it can travel in a Bundle or Intent. upload sends
 * the local file as a JPEG for a given activity id, so setFile must come first.
 */
package com.veldaria.vint.model;

import com.google.gson.annotations.Expose;
import com.veldaria.vint.api.ApiCallbackWrapper;
import com.veldaria.vint.api.ApiClient;

import java.io.File;
import java.io.Serializable;

import retrofit.mime.TypedFile;

public class Photo implements Serializable {
    @Expose
    private String thumbnail;
    @Expose
    private int id;
    @Expose
    private String full;
    @Expose
    private File file;
    @Expose
    private String square;
    @Expose
    private int position;

    /**
     * Not annotated, so it stays on the device and is never sent or parsed.
     */
    private ActivityType activityType;

    public Photo() {
    }

    public int getId() {
        return id;
    }

    public int getPosition() {
        return position;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getFull() {
        return full;
    }

    public File getFile() {
        return file;
    }

    public void upload(int activityId, ApiCallback<Photo> callback) {
        // Sent with the "image/jpeg" type whatever the file's actual format; file must not be
        // null.
        TypedFile photo = new TypedFile("image/jpeg", file);
        ApiClient.getVintApiClient().uploadPhoto(photo, activityId, new ApiCallbackWrapper<Photo>(callback));
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getSquare() {
        return square;
    }

    public void setActivityType(ActivityType activityType) {
        this.activityType = activityType;
    }

    public ActivityType getActivityType() {
        return activityType;
    }
}
