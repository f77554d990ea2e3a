/*
 * Holds one activity offering as read from the Vint API and turns its raw fields into display
 * strings for location, spot count, duration, subtitle and distance from the device. The static
 * getBy methods only hand a wrapped callback to the shared API client, so their results arrive
 * later through ApiCallback. getCurrentDistanceFormatted combines this object's coordinates with
 * the last position held by LocationManager. setLocation changes the coordinates and address but
 * leaves locationName alone, so an existing name still prefixes the new address in
 * getLocationFormatted.
 */
package com.veldaria.vint.model;

import android.location.Location;

import com.google.gson.annotations.Expose;
import com.veldaria.vint.api.ApiCallbackWrapper;
import com.veldaria.vint.api.ApiClient;
import com.veldaria.vint.util.DistanceFormatter;
import com.veldaria.vint.util.LocationManager;

import java.util.ArrayList;
import java.util.Locale;

public class ActivityType implements VintModel {

    @Expose
    private String cover;

    @Expose
    private User instructor;

    @Expose
    private String title;

    @Expose
    private String description;

    @Expose
    private Category category;

    @Expose
    private int id;

    /**
     * Starts as an empty list, so getPhotos returns an empty list rather than null when the JSON
     * has no photos field.
     */
    @Expose
    private ArrayList<Photo> photos = new ArrayList<Photo>();

    @Expose
    private int maxUsers;

    @Expose
    private double locationLongitude;

    @Expose
    private double locationLatitude;

    @Expose
    private String locationName;

    @Expose
    private String locationAddress;

    @Expose
    private int duration;

    @Expose
    private String priceFormatted;

    @Expose
    private String timeZone;

    @Expose
    private String webUrl;

    @Expose
    private boolean priceHidden;

    @Expose
    private boolean publiclyListed;

    public int getId() {
        return id;
    }

    public String getTitle() { return title; }

    public String getDescription() { return description; }

    public String getCover() { return cover; }

    public void setLocation(double latitude, double longitude, String address) {
        this.locationLatitude = latitude;
        this.locationLongitude = longitude;
        this.locationAddress = address;
    }

    public String getLocationFormatted() {
        String locationFormatted;
        // With a name the result is "name, address", e.g. "Hall, 5 Oak St"; without one it is just
        // the address, which may itself be null.
        if (locationName != null) {
            locationFormatted = locationName + ", " + locationAddress;
        } else {
            locationFormatted = locationAddress;
        }
        return locationFormatted;
    }

    public Category getCategory() {
        return category;
    }

    public User getInstructor() { return instructor; }

    public ArrayList<Photo> getPhotos() { return photos; }

    public String getTimeZone() { return timeZone; }

    public double getLocationLongitude() { return locationLongitude; }

    public double getLocationLatitude() { return locationLatitude; }

    public int getMaxUsers() { return maxUsers; }

    public String getMaxUsersFormatted() {
        // Only a count of one gives the singular "1 spot"; any other count, including 0, gives
        // e.g. "3 spots" or "0 spots".
        return maxUsers == 1 ? "1 spot" : maxUsers + " spots";
    }

    public String getPriceFormatted() { return priceFormatted; }

    /**
     * Duration is treated as minutes, e.g. 45 becomes "45 min".
     */
    public String getDurationFormatted() { return Integer.toString(duration) + " min"; }

    public String getWebUrl() {
        return webUrl;
    }

    public boolean isPriceHidden() {
        return priceHidden;
    }

    /**
     * Private means the activity type is not publicly listed.
     */
    public boolean isPrivate() {
        return !publiclyListed;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Builds a Location holding only this activity's coordinates and measures to it from the given
     * position; Android's distanceTo returns meters.
     */
    private float getDistance(Location curLocation) {
        Location actLocation = new Location("");

        actLocation.setLatitude(locationLatitude);
        actLocation.setLongitude(locationLongitude);
        return curLocation.distanceTo(actLocation);
    }

    public String getCurrentDistanceFormatted() {
        // With no last known location the method returns an empty string instead of a distance.
        Location curLocation = LocationManager.getInstance().getLastLocation();

        String distanceString = "";
        if (curLocation != null) {
            float distance = getDistance(curLocation);
            // The boolean passed is true only when the default locale's country has the same ISO3
            // code as the United States.
            distanceString = DistanceFormatter.formatDistance(distance, Locale.getDefault().getISO3Country().equals(Locale.US.getISO3Country()));
        }
        return distanceString;
    }

    @Override
    public String getRootName() {
        return "activity_type";
    }

    public String getSubtitle() {
        // One user gives "<category> for 1 person", otherwise e.g. 4 gives "<category> for 4
        // people"; category must be non-null here.
        return maxUsers == 1 ? category.getName() + " for 1 person" : category.getName() + " for " + maxUsers + " people";
    }

    /**
     * The result or the error arrives later through the callback, not as a return value.
     */
    public static void getById(int id, final ApiCallback<ActivityType> callback) {
        ApiClient.getVintApiClient().getActivityType(id, new ApiCallbackWrapper<ActivityType>(callback));
    }

    public static void getByQuery(String query, final ApiCallback<ArrayList<ActivityType>> callback) {
        ApiClient.getVintApiClient().getActivityTypesFromSearch(query, new ApiCallbackWrapper<ArrayList<ActivityType>>(callback));
    }

    public static void getByCategoryId(int id, final ApiCallback<ArrayList<ActivityType>> callback) {
        ApiClient.getVintApiClient().getActivityTypesFromCategory(id, new ApiCallbackWrapper<ArrayList<ActivityType>>(callback));
    }

    public static void getByInstructorId(int id, final ApiCallback<ArrayList<ActivityType>> callback) {
        ApiClient.getVintApiClient().getActivityTypesFromInstructor(id, new ApiCallbackWrapper<ArrayList<ActivityType>>(callback));
    }

    /**
     * includePrivate is passed through to the server; the shorter overload leaves that choice to
     * the API client.
     */
    public static void getByInstructorId(int id, boolean includePrivate, final ApiCallback<ArrayList<ActivityType>> callback) {
        ApiClient.getVintApiClient().getActivityTypesFromInstructor(id, includePrivate, new ApiCallbackWrapper<ArrayList<ActivityType>>(callback));
    }
}
