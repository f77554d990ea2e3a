/*
 * Pairs a map Marker with the id of the activity type it shows, and defines equality only by that
 * id so a marker can be found by type.
 */
package com.veldaria.vint.views;

import com.google.android.gms.maps.model.Marker;
import com.veldaria.vint.model.Suggestion;

public class ActivityMarker {
    private Marker marker;
    private int activityTypeId;

    public ActivityMarker(int activityTypeId, Marker marker) {
        this.activityTypeId = activityTypeId;
        this.marker = marker;
    }

    public Marker getMarker() {
        return marker;
    }

    public int getActivityTypeId() {
        return activityTypeId;
    }

    /**
     * Two ActivityMarkers are equal when their type ids match, whichever Marker each holds; a
     * Suggestion whose type is any other string never matches.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) {
            // A marker also matches an activity suggestion of the same activity type
            if (o instanceof Suggestion) {
                if (((Suggestion) o).getType().equals("activity_suggestion"))
                    return activityTypeId == ((Suggestion) o).getActivityType().getId();
            }
            return false;
        }
        return activityTypeId == ((ActivityMarker) o).activityTypeId;
    }
}
